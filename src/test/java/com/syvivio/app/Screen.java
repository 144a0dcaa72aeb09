package com.syvivio.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers that drive the app's pages as a user does: by the texts on screen. */
final class Screen {
    private Screen() {}

    /**
     * MainActivity on a page as open/customerPage start it, behind an accepted licence, as admin
     * unless the test has opened the shop as staff.
     */
    static MainActivity open(String page, long customer) {
        AppTest.licensed();
        if (!Session.unlocked()) AppTest.admin();
        Intent intent = new Intent(AppTest.app(), MainActivity.class).putExtra("page", page);
        if (customer > 0) intent.putExtra("customer", customer);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static View root(MainActivity a) { return a.getWindow().getDecorView(); }

    /** The window of the dialog shown last. */
    static View dialog() { return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(); }

    /** The text views under root whose text, or an empty field's hint, is exactly text. */
    static List<TextView> views(View root, String text) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView) {
            TextView v = (TextView) root;
            if (text.equals(v.getText().toString()) || v.length() == 0 && v.getHint() != null && text.equals(v.getHint().toString()))
                found.add(v);
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), text));
        return found;
    }

    /** All texts under root, one a line. */
    static String text(View root) {
        StringBuilder all = new StringBuilder(root instanceof TextView ? ((TextView) root).getText() + "\n" : "");
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.append(text(((ViewGroup) root).getChildAt(i)));
        return all.toString();
    }

    static TextView view(View root, String text) {
        List<TextView> found = views(root, text);
        if (found.isEmpty()) throw new AssertionError("not on screen: " + text);
        return found.get(0);
    }

    static void click(View root, String text) {
        view(root, text).performClick();
        AppTest.idle();
    }

    /** Clicks the button with this text inside the card whose title is card. */
    static void click(View root, String card, String text) {
        click((View) view(root, card).getParent(), text);
    }

    /** The field that follows the label with this text, as Ui.input lays them out, or the field with this hint. */
    static EditText input(View root, String label) {
        View l = view(root, label);
        if (l instanceof EditText) return (EditText) l;
        ViewGroup parent = (ViewGroup) l.getParent();
        return (EditText) parent.getChildAt(parent.indexOfChild(l) + 1);
    }

    static void fill(View root, String label, String value) { input(root, label).setText(value); }

    static Spinner spinner(View root, String label) {
        View l = view(root, label);
        ViewGroup parent = (ViewGroup) l.getParent();
        return (Spinner) ((ViewGroup) parent.getChildAt(parent.indexOfChild(l) + 1)).getChildAt(0);
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog shown last. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppTest.idle();
    }

    static void save() { press(AlertDialog.BUTTON_POSITIVE); }

    /** The page the activity started last, or null. */
    static Intent started(MainActivity a) { return Shadows.shadowOf(a).getNextStartedActivity(); }
}
