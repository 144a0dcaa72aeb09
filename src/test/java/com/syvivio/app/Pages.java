package com.syvivio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the pages as a user does: opens MainActivity's page, finds views by their text, presses them. */
final class Pages {
    private Pages() {}

    /** MainActivity on this page, licensed and unlocked as admin; extras go in name/value pairs. */
    static MainActivity open(String page, Object... extras) {
        AppTest.licensed();
        AppTest.admin();
        Intent intent = new Intent(AppTest.app(), MainActivity.class).putExtra("page", page);
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Long) intent.putExtra((String) extras[i], (long) (Long) value);
            else if (value instanceof Boolean) intent.putExtra((String) extras[i], (boolean) (Boolean) value);
            else intent.putExtra((String) extras[i], (String) value);
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppTest.idle();
        return a;
    }

    /** Starts the MainActivity page the activity asked for, as Android would. */
    static MainActivity follow(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppTest.idle();
        return a;
    }

    /** The window on top: the latest dialog still showing, else the activity. */
    static View top(Activity a) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        return a.getWindow().getDecorView();
    }

    static List<TextView> views(View root, String text) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) found.add((TextView) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), text));
        return found;
    }

    /** Every text shown under root, joined by new lines. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        if (root.getVisibility() != View.VISIBLE) return "";
        if (root instanceof TextView) out.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.append(texts(((ViewGroup) root).getChildAt(i)));
        return out.toString();
    }

    static void click(Activity a, String text) {
        List<TextView> found = views(top(a), text);
        if (found.isEmpty()) throw new AssertionError("no view \"" + text + "\" in:\n" + texts(top(a)));
        tap(found.get(0));
    }

    static void tap(View view) {
        view.performClick();
        AppTest.idle();
    }

    /** The field that follows the label with this text, in the top window. */
    @SuppressWarnings("unchecked")
    static <T extends View> T field(Activity a, String label) {
        View l = views(top(a), label).get(0);
        ViewGroup parent = (ViewGroup) l.getParent();
        return (T) parent.getChildAt(parent.indexOfChild(l) + 1);
    }

    /** The first view of this type under root whose hint is this text (null hint: any). */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type, String hint) {
        if (type.isInstance(root) && (hint == null || hint.equals(String.valueOf(((TextView) root).getHint())))) return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, hint);
                if (found != null) return found;
            }
        return null;
    }

    static void type(Activity a, String label, String value) {
        Pages.<TextView>field(a, label).setText(value);
    }

    /** Presses a button (AlertDialog.BUTTON_*) of the dialog on top. */
    static void press(int which) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) {
                ((AlertDialog) shown.get(i)).getButton(which).performClick();
                AppTest.idle();
                return;
            }
        throw new AssertionError("no dialog");
    }

    /** Picks an item of the latest list dialog. */
    static void pick(int item) {
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        AppTest.idle();
    }

    /** The intent a chooser wraps, or the started intent itself. */
    static Intent started(Activity a) {
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing started; shown:\n" + texts(top(a)));
        Intent inner = next.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner != null ? inner : next;
    }

    /** Idles the main looper until the condition holds, for work done on the app's own threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    static byte[] read(Uri uri) throws Exception {
        try (InputStream in = AppTest.app().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
