package com.syvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.util.Calendar;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class JobsTest extends AppTest {

    private static ActivityController<MainActivity> jobsPage() {
        licensed();
        admin();
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("page", "jobs")).setup();
    }

    private static TransferDraft draft() {
        TransferDraft draft = new TransferDraft();
        draft.profileId = 4;
        draft.phone = "0944123456";
        draft.quantity = "100";
        draft.price = "1000";
        return draft;
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test public void aScheduledDraftIsStoredPendingArmedAndListed() {
        MainActivity a = jobsPage().get();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 1);
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        JobsScreen.schedule(a, draft());
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        day.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        click(day);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        click(time);

        JSONObject job = a.db.one("SELECT * FROM jobs");
        assertEquals("pending", job.optString("status"));
        assertEquals(at.getTimeInMillis(), job.optLong("due"));
        assertEquals(at.getTimeInMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);
        a.render();
        assertTrue(find(a.body, job.optString("note")) != null);
        assertTrue(find(a.body, "موعده") != null);
    }

    @Test public void anOpenedJobIsDoneOnceSentEvenAfterAFailedTry() throws Exception {
        licensed();
        admin();
        DataStore db = DataStore.get(app());
        TransferDraft failed = draft();
        db.settle(db.record(failed, db.profile(4)), 0);
        failed.recordOnly = true;
        long id = db.insert("jobs", DataStore.object("kind", "transfer", "payload",
                failed.json().toString(), "due", 1L, "status", "due", "note", "retry"));

        MainActivity a = jobsPage().get();
        find(a.body, "فتح").performClick();
        Intent form = shadowOf(a).getNextStartedActivity();
        assertEquals("transfer", form.getStringExtra("page"));
        TransferDraft draft = TransferDraft.from(new JSONObject(form.getStringExtra("draft")));
        assertNotEquals(failed.requestId, draft.requestId);
        // Sent as the transfer form sends it.
        assertTrue(TransferEngine.execute(a, draft, (event, reply) -> { }) > 0);
        assertEquals("done", db.one("SELECT status FROM jobs WHERE id=?", "" + id).optString("status"));
    }

    @Test public void aJobWhoseTimeHasComeIsToldAndTheNextOneArmed() {
        DataStore db = DataStore.get(app());
        long next = System.currentTimeMillis() + 3_600_000;
        db.insert("jobs", DataStore.object("kind", "transfer", "payload", "{}",
                "due", 1L, "status", "pending", "note", "now"));
        db.insert("jobs", DataStore.object("kind", "transfer", "payload", "{}",
                "due", next, "status", "pending", "note", "later"));
        new JobsScreen().onReceive(app(), new Intent(app(), JobsScreen.class));
        assertEquals("now", shadowOf((NotificationManager) app().getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0)
                .extras.getString("android.text"));
        assertEquals(next, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    private static void backupDone() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if ("daily-backup".equals(thread.getName())) thread.join(10_000);
    }

    @Test public void todaysDailyBackupIsWrittenOnce() throws Exception {
        ShadowEnvironment.addExternalDir("shared");
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app().getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        ActivityController<MainActivity> page = jobsPage();
        backupDone();
        String name = "Syvivio-" + DataStore.date() + ".db";
        assertTrue(new File(new File(DataStore.root(app()), "backups"), name).exists());
        page.pause().resume();
        backupDone();
        assertEquals(name, String.join(",", StorageAccess.folder().list()));
        assertEquals("", MaintenanceService.folderIssue(app()));
    }

    @Test public void aFolderWithoutItsGrantKeepsTheInAppCopyAndIsReported() throws Exception {
        app().getSharedPreferences("backup_destination", Context.MODE_PRIVATE).edit().putString("tree",
                "content://com.android.externalstorage.documents/tree/primary%3ABackups").commit();
        jobsPage();
        backupDone();
        assertTrue(new File(new File(DataStore.root(app()), "backups"),
                "Syvivio-" + DataStore.date() + ".db").exists());
        assertFalse(MaintenanceService.folderIssue(app()).isEmpty());
    }

    @Test public void theDailyRunIsScheduledAndCancelledWhenTurnedOff() {
        MainActivity a = jobsPage().get();
        JobScheduler jobs = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobs.getAllPendingJobs().size());
        a.db.putSetting("daily_backup", "0");
        BackupActivity.schedule(a);
        assertEquals(0, jobs.getAllPendingJobs().size());
    }
}
