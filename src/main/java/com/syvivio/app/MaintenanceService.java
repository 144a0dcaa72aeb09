package com.syvivio.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * The daily backup, run once a day by JobScheduler while the "daily_backup" setting is on, and
 * taken on resume when today's copy is missing. Each run also carries the background licence
 * check.
 */
public final class MaintenanceService extends JobService {
    private static final int DAILY = 1;

    /** Sets up or cancels the daily run. A run already scheduled is kept so its period holds. */
    static void schedule(Context context) {
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (!DataStore.get(context).enabled("daily_backup", true)) {
            jobs.cancel(DAILY);
            return;
        }
        for (JobInfo job : jobs.getAllPendingJobs()) if (job.getId() == DAILY) return;
        // Persisted, so the run survives a reboot (RECEIVE_BOOT_COMPLETED).
        jobs.schedule(new JobInfo.Builder(DAILY, new ComponentName(context, MaintenanceService.class))
                .setPeriodic(24 * 60 * 60 * 1000L).setPersisted(true).build());
    }

    /**
     * Runs on the UI thread, so only today's file is looked for here. The setting is read on the
     * worker, because the store's lock may be held by a copy in progress.
     */
    static void backupSoon(Context context) {
        if (copy(context).exists()) return;
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try { daily(app); } catch (RuntimeException ignored) { }
        }, "daily-backup").start();
    }

    /** A chosen folder whose grant is gone, or the failure of the last daily backup; "" if none. */
    static String folderIssue(Context context) {
        Uri folder = BackupDestination.selected(context);
        if (folder != null) {
            boolean granted = false;
            for (UriPermission grant : context.getContentResolver().getPersistedUriPermissions()) {
                granted |= folder.equals(grant.getUri()) && grant.isReadPermission()
                        && grant.isWritePermission();
            }
            if (!granted) return "لم يعد التطبيق يملك إذن الكتابة في مجلد الحفظ المختار. "
                    + "اختر المجلد من جديد لتستمر النسخ اليومية.";
        }
        String failure = state(context).getString("failure", "");
        return failure.isEmpty() ? "" : "تعذّر حفظ آخر نسخة يومية: " + failure;
    }

    @Override public boolean onStartJob(JobParameters params) {
        Context app = getApplicationContext();
        new Thread(() -> {
            try { daily(app); } catch (RuntimeException ignored) { }
            // The job ends once the licence check has answered.
            LicenseManager.backgroundCheck(() -> jobFinished(params, false));
        }, "daily-backup").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) { return false; }

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("daily_backup", Context.MODE_PRIVATE);
    }

    private static File copy(Context context) {
        return new File(new File(DataStore.root(context), "backups"),
                "Syvivio-" + DataStore.date() + ".db");
    }

    /**
     * Synchronized and checked again, so a second caller waits and then finds today's copy. The
     * in-app copy is written first and kept even when the destination refuses the file.
     */
    private static synchronized void daily(Context context) {
        File target = copy(context), directory = target.getParentFile();
        // Due while the setting is on and today's in-app copy is missing.
        if (!DataStore.get(context).enabled("daily_backup", true) || target.exists()) return;
        String failure = null;
        try {
            File snapshot = DataStore.get(context).snapshot();
            // Written under a hidden name and renamed, so a broken copy never counts as today's.
            File pending = new File(directory, "." + target.getName() + ".tmp");
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("تعذّر إنشاء مجلد النسخ داخل التطبيق.");
                }
                DataStore.copy(snapshot, pending);
                if (!pending.renameTo(target)) throw new IOException("تعذّر حفظ النسخة داخل التطبيق.");
                BackupDestination.save(context, BackupDestination.selected(context), snapshot,
                        target.getName());
            } finally {
                pending.delete();
                snapshot.delete();
            }
        } catch (IOException | RuntimeException error) {
            failure = error.getMessage() == null ? error.toString() : error.getMessage();
        }
        // A null value removes the key, so a good run clears the last failure.
        state(context).edit().putString("failure", failure).commit();
    }
}
