/*
 * Builds and styles the app's Android interface in code: right-to-left page shells, cards, rows,
 * fields, spinners, buttons and AlertDialogs, all set in the Cairo typeface. Each builder creates
 * a view, adds it to the parent LinearLayout it is given and returns it, so callers assemble
 * screens by calling builders in display order. Click handlers run through try/catch wrappers that
 * pass any exception to error(), which shows a styled failure dialog or an ActionError dialog
 * whose button calls open(). Dialogs made with the nested Dialog builder are styled by styleDialog
 * when shown, and styleDialog also installs fitToKeyboard text scaling on dialogs that contain
 * fields. Static state shared across calls: the cached fonts, the weak map of fitted windows, the
 * most recent action and calendar dialogs, and the optional errorLog.
 */
package com.syvivio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

/** Centralized visual system for the native Android interface. */
public final class Ui {

    /** Rows painted per step in long lists. */
    public static final int PAGE = 30;

    /**
     * NAVY colors the status and navigation bars, titles and body text; TEAL marks primary
     * buttons, the focused field stroke and tool glyphs; MUTED is used for labels, hints and the
     * negative dialog button.
     */
    public static final int NAVY = 0xFF102B3B;
    public static final int TEAL = 0xFF087F8C;
    public static final int MUTED = 0xFF677F8C;
    /** Page background — a barely-there cool tint so white cards lift off it. */
    public static final int BG = 0xFFF3F7F9;
    /** Hairline divider color. */
    public static final int LINE = 0xFFDBE7EB;
    /**
     * When non-null, error() appends each exception's message here, with a null message stored as
     * the string "null". Null turns logging off. error() reads the field once into a local, so a
     * reassignment during the call does not split the check from the add.
     */
    static volatile List<String> errorLog;
    /**
     * A dialog with any view whose tag equals this string is skipped by fitToKeyboard, which
     * leaves such dialogs to size themselves.
     */
    static final String SELF_FIT = "syvivio:self-fit";
    /**
     * Set by error() to the ActionError dialog it last showed; each new action error overwrites
     * it.
     */
    static AlertDialog lastActionDialog;
    /**
     * Set by calendarField to the date picker it last opened; each tap replaces it.
     */
    static DatePickerDialog lastCalendar;
    /** Cached at first use so the Cairo assets are parsed only once. */
    private static Typeface mediumFont, boldFont;
    /** Dialog windows whose keyboard fitting is already installed. */
    private static final WeakHashMap<View, Boolean> fitted = new WeakHashMap<>();

    /**
     * Both faces are loaded on the first call whatever weight is asked for, and the context is
     * used only then to reach the assets. The method is synchronized so concurrent first calls
     * cannot parse the font files twice.
     */
    public static synchronized Typeface font(Context ctx, boolean bold) {
        if (mediumFont == null) mediumFont = Typeface.createFromAsset(
                ctx.getAssets(), "fonts/Cairo-Medium.ttf");
        if (boldFont == null) boldFont = Typeface.createFromAsset(
                ctx.getAssets(), "fonts/Cairo-Bold.ttf");
        return bold ? boldFont : mediumFont;
    }

    /** Walks an existing tree and swaps its family to this app's Cairo,
     *  preserving each text view's bold/normal decision. */
    public static void applyFonts(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            Typeface old = text.getTypeface();
            // A view counts as bold if its face is the cached bold Cairo or reports itself bold; a
            // null face falls back to medium. This keeps a second pass over an already converted
            // tree from losing bold text.
            boolean bold = old != null && (old == boldFont || old.isBold());
            text.setTypeface(font(view.getContext(), bold));
            // Turning off font padding trims the extra ascent and descent space, so Cairo text
            // does not sit taller than the layout expects.
            text.setIncludeFontPadding(false);
        }
        // Descends depth first so every TextView nested at any level gets the same treatment,
        // including buttons and fields, which are TextView subclasses.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                applyFonts(group.getChildAt(index));
            }
        }
    }

    /**
     * Callback used by paged: it is called once per item and is expected to add that item's row.
     */
    public interface Each<T> { void add(T item); }

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private Ui() {}

    /**
     * Styles a dialog as an ordinary, non-error panel.
     */
    public static void styleDialog(AlertDialog dialog) {
        styleDialog(dialog, false);
    }

    /**
     * Expects a dialog that has already been shown, because its window views, buttons and list
     * exist only then. Calling it again reapplies the same styles, and fitToKeyboard installs its
     * listener only once per window.
     */
    private static void styleDialog(AlertDialog dialog, boolean error) {
        Window window = dialog.getWindow();
        // A dialog without a window has nothing to style, so the method returns early.
        if (window == null) return;

        Context context = dialog.getContext();
        fitToKeyboard(dialog);
        // The panel is white with 22dp corners, or a pale tint with a 2dp red stroke when error is
        // true.
        GradientDrawable panel = bg(context, error ? 0xFFFFF2F3 : Color.WHITE, 22);
        if (error) panel.setStroke(dp(context, 2), ShopTools.RED);
        // The 18dp inset leaves a transparent margin inside the window, so the rounded panel
        // floats rather than filling the window edge to edge.
        window.setBackgroundDrawable(new InsetDrawable(panel, dp(context, 18)));
        applyFonts(window.getDecorView());

        // The title view is looked up by its resource name because it is not a public android.R
        // id. The null check below covers a platform where it cannot be found.
        int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = (TextView) window.findViewById(titleId);
        if (title != null) {
            title.setTypeface(font(context, true));
            title.setTextColor(error ? ShopTools.RED : NAVY);
            title.setTextSize(18);
        }
        TextView message = (TextView) window.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextColor(error ? ShopTools.RED : 0xFF344854);
            message.setTextSize(15);
            message.setLineSpacing(dp(context, 3), 1f);
        }

        // All three standard button slots are checked; slots the dialog does not use return null
        // and are skipped.
        int[] buttonIds = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL};
        for (int id : buttonIds) {
            Button button = dialog.getButton(id);
            if (button == null) continue;
            button.setTypeface(font(context, true));
            button.setAllCaps(false);
            button.setTextSize(15);
            // Buttons whose text is one of the dismiss labels get the red filled style. Otherwise
            // positive becomes TEAL, negative MUTED and neutral NAVY.
            if (isDismissLabel(button.getText())) styleDismissButton(button);
            else button.setTextColor(id == AlertDialog.BUTTON_POSITIVE ? TEAL
                    : id == AlertDialog.BUTTON_NEGATIVE ? MUTED : NAVY);
        }

        // AlertDialog returns a list view only for dialogs built with items, so message and form
        // dialogs skip this block.
        ListView list = dialog.getListView();
        if (list != null) {
            list.setDivider(new ColorDrawable(LINE));
            // The divider is half a dp but never below one pixel. At density 2 it is 2/2 = 1px; at
            // density 1 it is 1/2 = 0, which rounds up to 1.
            list.setDividerHeight(Math.max(1, dp(context, 1) / 2));
            list.setPadding(0, 0, 0, dp(context, 14));
            // With clipping off, rows scroll into the 14dp bottom padding instead of being cut off
            // at its edge.
            list.setClipToPadding(false);
            // rows inflate lazily as the list scrolls; style each as it appears
            list.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override public void onChildViewAdded(View parent, View child) {
                    styleListRow(child);
                }
                @Override public void onChildViewRemoved(View parent, View child) { }
            });
            // Rows already attached before the listener was set are styled here.
            for (int index = 0; index < list.getChildCount(); index++) {
                styleListRow(list.getChildAt(index));
            }
        }
    }

    /**
     * Matches the button text exactly against a fixed set of Arabic labels, including two
     * spellings of one word. A label outside the set keeps the positive, negative or neutral color
     * instead of the red style.
     */
    private static boolean isDismissLabel(CharSequence text) {
        switch (text.toString()) {
            case "إغلاق":
            case "إلغاء": case "الغاء":
            case "لاحقاً":
            case "ليس الآن":
            case "حسناً":
            case "خروج دون حفظ": return true;
            default: return false;
        }
    }

    /**
     * The padding is saved first and restored after setBackground, since a new background can
     * replace a view's padding with the drawable's own.
     */
    private static void styleDismissButton(Button button) {
        Context context = button.getContext();
        int offset = dp(context, 2);
        int left = button.getPaddingLeft(), right = button.getPaddingRight();
        int top = button.getPaddingTop(), bottom = button.getPaddingBottom();
        RippleDrawable fill = new RippleDrawable(ColorStateList.valueOf(0x2AFFFFFF),
                bg(context, ShopTools.RED, 10), null);
        // Clearing the tint list stops a theme tint from coloring over the red fill.
        button.setBackgroundTintList(null);
        // The 2dp horizontal inset leaves a gap between the red fill and any neighboring button.
        button.setBackground(new InsetDrawable(fill, offset, 0, offset, 0));
        button.setPadding(left, top, right, bottom);
        button.setTextColor(Color.WHITE);
    }

    /**
     * The picker must be shown first, because an AlertDialog creates its buttons only when shown
     * and getButton returns null before that.
     */
    static void showPicker(AlertDialog picker) {
        picker.show();
        Button cancel = picker.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancel != null) styleDismissButton(cancel);
    }

    /**
     * Every row gets the Cairo fonts, but only plain TextView rows get NAVY 16sp text and the 48dp
     * minimum touch height.
     */
    private static void styleListRow(View row) {
        applyFonts(row);
        if (row instanceof TextView) {
            TextView text = (TextView) row;
            text.setTextColor(NAVY);
            text.setTextSize(16);
            text.setMinHeight(dp(row.getContext(), 48));
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 18dp at density 2.625 is
     * 47.25, which rounds to 47px.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Resize mode shrinks the activity layout above the soft keyboard instead of letting the
     * keyboard cover it.
     */
    public static void window(Activity activity) {
        activity.getWindow().setStatusBarColor(NAVY);
        activity.getWindow().setNavigationBarColor(NAVY);
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * With no mask drawable, the ripple is drawn inside the bounds of the content drawable.
     */
    public static Drawable ripple(Context context, Drawable content) {
        return new RippleDrawable(ColorStateList.valueOf(0x2E087F8C), content, null);
    }

    /**
     * A three-stop diagonal gradient running from the top left to the bottom right, with NAVY in
     * the middle. page() and screen() use it for their header bars.
     */
    public static GradientDrawable header() {
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF143447, NAVY, 0xFF0A5F6B});
    }

    /**
     * A 1dp LINE border when the field is idle and a 2dp TEAL border when it has focus.
     */
    public static Drawable fieldFrame(Context context) {
        GradientDrawable normal = bg(context, Color.WHITE, 12);
        GradientDrawable focused = bg(context, Color.WHITE, 12);
        normal.setStroke(dp(context, 1), LINE);
        focused.setStroke(dp(context, 2), TEAL);
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching state, so the focused entry must come first.
        // The empty state set matches every state, so it must be added last.
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{}, normal);
        return states;
    }

    public static GradientDrawable bg(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * All column and row builders set RTL direction explicitly, so start and end map to right and
     * left whatever the device locale.
     */
    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return layout;
    }

    public static LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Baseline alignment is turned off so children of different heights are not shifted to
        // line up their text.
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The row spans the parent's width (-1 is match_parent) and wraps its height (-2 is
        // wrap_content).
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    /** One equal-width cell of a row. */
    public static LinearLayout cell(LinearLayout row) {
        // A zero width with weight 1 splits the row's width evenly among all cells; for example,
        // three cells each get a third minus their 3dp side margins.
        LinearLayout cell = column(row.getContext());
        LinearLayout.LayoutParams params
                = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMargins(dp(row.getContext(), 3), 0, dp(row.getContext(), 3), 0);
        row.addView(cell, params);
        return cell;
    }

    /** Creates the page shell and returns its scrollable content container. */
    public static LinearLayout page(Activity activity, String title, String subtitle) {
        // Calls setContentView, so it replaces whatever the activity showed before. Its header,
        // scroll view and returned content column form the tree that stickyBar depends on. The
        // subtitle must not be null, because isEmpty is called on it.
        window(activity);
        LinearLayout root = column(activity);
        root.setBackgroundColor(BG);
        // Lets the root take insets so its content stays clear of the system bars.
        root.setFitsSystemWindows(true);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackground(header());
        header.setElevation(dp(activity, 4));
        header.setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 10));

        TextView back = text(activity, "‹", 28, Color.WHITE);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("رجوع");
        // A MainActivity is asked to leave and is handed finish to call when leaving is done; any
        // other activity finishes at once.
        back.setOnClickListener(view -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).leave(activity::finish);
            } else { activity.finish(); }
        });
        header.addView(back, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 48)));

        LinearLayout titles = column(activity);
        titles.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
        TextView titleText = text(activity, title, 20, Color.WHITE);
        titleText.setTypeface(font(activity, true));
        titles.addView(titleText);
        // An empty subtitle adds no second line, so the title sits alone and centered in the
        // header.
        if (!subtitle.isEmpty()) titles.addView(text(activity, subtitle, 12, 0xFFA9CAD7));
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));

        ImageView mark = new ImageView(activity);
        // Shows the app's launcher icon, read from the application info, so no separate drawable
        // is needed.
        mark.setImageResource(activity.getApplicationInfo().icon);
        mark.setContentDescription("رصيدك");
        header.addView(mark, new LinearLayout.LayoutParams(dp(activity, 40), dp(activity, 40)));
        root.addView(header);

        ScrollView scroll = new ScrollView(activity);
        // fillViewport stretches short content to the full scroll height, so backgrounds and
        // weighted children still fill the screen.
        scroll.setFillViewport(true);
        LinearLayout content = column(activity);
        content.setPadding(dp(activity, 18), dp(activity, 16), dp(activity, 18), dp(activity, 28));
        scroll.addView(content);
        // Zero height with weight 1 gives the scroll view all the space left after the header and
        // any bar that stickyBar adds later.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.setContentView(root);
        return content;
    }

    /** Bottom action bar outside the page's scrolling content: it is added to
     *  the page shell by walking {@code content → scroll → root}. */
    public static LinearLayout stickyBar(Activity activity,
                                         LinearLayout content) {
        // Works only on the content column returned by page(): its parent is the ScrollView and
        // that view's parent is the root LinearLayout. Any other tree fails the cast. The bar is
        // added after the scroll view, so it sits below it.
        LinearLayout root = (LinearLayout) ((View) content.getParent())
                .getParent();
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        bar.setBaselineAligned(false);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        bar.setElevation(dp(activity, 8));
        bar.setPadding(dp(activity, 12), dp(activity, 6), dp(activity, 12),
                dp(activity, 8));
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        return bar;
    }

    /**
     * The base text builder: medium Cairo, start gravity and 6dp of vertical padding. Most other
     * builders start from it and then adjust.
     */
    public static TextView text(Context context, String value, int sp, int color) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(color);
        text.setTypeface(font(context, false));
        text.setIncludeFontPadding(false);
        text.setGravity(Gravity.START);
        text.setPadding(0, dp(context, 6), 0, dp(context, 6));
        return text;
    }

    /**
     * A 14sp MUTED caption added directly to the parent; input() and spinner() place one above
     * their control.
     */
    public static TextView label(LinearLayout parent, String value) {
        TextView label = text(parent.getContext(), value, 14, MUTED);
        parent.addView(label);
        return label;
    }

    /**
     * A white card with 18dp corners and 1dp elevation, followed by a 14dp gap. An empty title
     * adds no heading, and the returned card is the container for its rows.
     */
    public static LinearLayout card(LinearLayout parent, String title) {
        Context context = parent.getContext();
        LinearLayout card = column(context);
        card.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 16));
        card.setBackground(bg(context, Color.WHITE, 18));
        card.setElevation(dp(context, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(context, 14);
        parent.addView(card, params);
        if (!title.isEmpty()) {
            TextView cardTitle = text(context, title, 19, NAVY);
            cardTitle.setTypeface(font(context, true));
            card.addView(cardTitle);
        }
        return card;
    }

    /** Builds the first {@link #PAGE} rows and offers a button that builds the
     *  next page on request. */
    public static <T> void paged(final LinearLayout parent,
                                 java.util.List<T> rows, Each<T> build) {
        // Starts paging at the first item.
        pagedFrom(parent, rows, build, 0);
    }

    private static <T> void pagedFrom(final LinearLayout parent,
                                      final java.util.List<T> rows,
                                      Each<T> build, int start) {
        // Builds one page of at most PAGE items. With 75 items, the first call builds items 0 to
        // 29 and adds a button counting 45 more; its click builds 30 to 59 with a button counting
        // 15; the third page builds 60 to 74 and adds no button.
        int end = Math.min(rows.size(), start + PAGE);
        for (int index = start; index < end; index++) {
            build.add(rows.get(index));
        }
        if (end < rows.size()) {
            // A one-element array lets the click lambda refer to the button that the same
            // statement creates.
            final Button[] more = new Button[1];
            more[0] = button(parent,
                    "عرض المزيد (" + (rows.size() - end) + ")",
                    () -> {
                        // The button is removed before the next page is built, so the new rows and
                        // any new button follow the rows already shown.
                        parent.removeView(more[0]);
                        pagedFrom(parent, rows, build, end);
                    });
        }
    }

    /**
     * Builds a secondary button: pale fill with TEAL text.
     */
    public static Button button(LinearLayout parent, String label, Runnable action) {
        return button(parent, label, false, action);
    }

    /** A cancel button in the app's dismiss style. */
    static Button cancelButton(LinearLayout panel, Runnable close) {
        // Builds a normal button and then gives it the red dismiss style, keeping its padding.
        Button cancel = button(panel, "إلغاء", close);
        styleDismissButton(cancel);
        return cancel;
    }

    /**
     * A full-width button at least 50dp tall with an 8dp top margin. Any exception thrown by
     * action is shown through error() instead of reaching the click dispatcher.
     */
    public static Button button(LinearLayout parent, String label, boolean primary,
                                Runnable action) {
        Context context = parent.getContext();
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(15);
        button.setTypeface(font(context, false));
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : TEAL);
        // Primary buttons are TEAL with white text; other buttons use a pale fill with TEAL text.
        button.setBackground(ripple(context, bg(context, primary ? TEAL : 0xFFE7F4F5, 12)));
        // Removing the state list animator drops the default press elevation animation, so the
        // flat ripple is the only press feedback.
        button.setStateListAnimator(null);
        button.setMinHeight(dp(context, 50));
        button.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(context, 8);
        parent.addView(button, params);
        button.setOnClickListener(view -> {
            try { action.run(); } catch (Exception exception) { error(context, exception); }
        });
        return button;
    }

    /**
     * Adds a caption and then a full-width framed field. Only an input type exactly equal to
     * TYPE_CLASS_PHONE creates an AutoCompleteTextView, which callers can cast to attach
     * suggestions; a phone type combined with any flag gets a plain EditText.
     */
    public static EditText input(LinearLayout parent, String labelText, String value, int inputType) {
        label(parent, labelText);
        Context context = parent.getContext();
        EditText field =
                inputType == InputType.TYPE_CLASS_PHONE
                        ? new AutoCompleteTextView(context)
                        : new EditText(context);
        field.setTextSize(17);
        field.setTextColor(NAVY);
        field.setHintTextColor(MUTED);
        field.setInputType(inputType);
        field.setTypeface(font(context, false));
        field.setText(value);
        // Focusing the field selects all its text, so typing replaces the whole prefilled value.
        field.setSelectAllOnFocus(true);
        field.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        field.setBackground(fieldFrame(context));
        field.setMinHeight(dp(context, 50));
        parent.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }

    /** Decimal number entry, always laid out left-to-right. */
    public static EditText number(LinearLayout parent, String labelText, String value) {
        EditText field = input(parent, labelText, value,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setTextDirection(View.TEXT_DIRECTION_LTR);
        return field;
    }

    public static EditText words(LinearLayout parent, String labelText, String value) {
        return input(parent, labelText, value, InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Full-width check box at least 48dp tall, using the medium font and NAVY text.
     */
    public static CheckBox check(LinearLayout parent, String labelText, boolean checked) {
        CheckBox box = new CheckBox(parent.getContext());
        box.setTypeface(font(parent.getContext(), false));
        box.setText(labelText);
        box.setTextColor(NAVY);
        box.setChecked(checked);
        box.setMinHeight(dp(parent.getContext(), 48));
        parent.addView(box);
        return box;
    }

    /**
     * An empty label adds no caption. The spinner is placed in a bordered 52dp frame with a TEAL
     * arrow drawn over it, and the spinner itself is returned so callers can read the selection.
     */
    public static Spinner spinner(LinearLayout parent, final String labelText, String[] values, int selected) {
        if (!labelText.isEmpty()) label(parent, labelText);
        final Context context = parent.getContext();
        Spinner spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, values) {
            // Styles both the closed field and each dropdown row. The closed field stays on one
            // line with an ellipsis; dropdown rows may wrap, get 12dp vertical padding and are at
            // least 48dp tall.
            private View style(View view, boolean dropdown) {
                applyFonts(view);
                view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                if (view instanceof TextView) {
                    TextView item = (TextView) view;
                    item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    item.setTextColor(NAVY);
                    item.setTextSize(dropdown ? 16 : 17);
                    item.setSingleLine(!dropdown);
                    item.setEllipsize(TextUtils.TruncateAt.END);
                    item.setPaddingRelative(dp(context, 14), dp(context, dropdown ? 12 : 0),
                            dp(context, dropdown ? 14 : 4),
                            dp(context, dropdown ? 12 : 0));
                    item.setMinHeight(dp(context, dropdown ? 48 : 50));
                }
                return view;
            }
            @Override public View getView(int p, View v, ViewGroup parent) {
                return style(super.getView(p, v, parent), false);
            }
            @Override public View getDropDownView(int p, View v, ViewGroup parent) {
                return style(super.getDropDownView(p, v, parent), true);
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Clamps the requested index to the list. With 3 values, 7 becomes 2 and -1 becomes 0.
        spinner.setSelection(Math.max(0, Math.min(selected, values.length - 1)));
        // Removing the background drops the default arrow. The 40dp end padding keeps the text
        // clear of the custom arrow drawn in that space.
        spinner.setBackground(null);
        spinner.setPaddingRelative(0, 0, dp(context, 40), 0);
        // open the dropdown beneath the whole field instead of covering it
        spinner.setPopupBackgroundDrawable(bg(context, Color.WHITE, 12));
        // A 54dp offset opens the list just below the 52dp control instead of over it.
        spinner.setDropDownVerticalOffset(dp(context, 54));
        FrameLayout control = new FrameLayout(context);
        GradientDrawable frame = bg(context, Color.WHITE, 12);
        frame.setStroke(dp(context, 1), LINE);
        control.setBackground(frame);
        control.addView(spinner, new FrameLayout.LayoutParams(-1, -1));
        TextView arrow = text(context, "▾", 20, TEAL);
        // colored disclosure glyph drawn over the field
        arrow.setGravity(Gravity.CENTER);
        arrow.setPadding(0, 0, 0, 0);
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        control.addView(arrow, new FrameLayout.LayoutParams(
                dp(context, 40), -1, Gravity.START | Gravity.CENTER_VERTICAL));
        // The frame is LTR, so Gravity.START pins the arrow to the left. The spinner is RTL, so
        // its 40dp end padding is also on the left, under the arrow.
        control.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        spinner.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(context, 52));
        params.topMargin = dp(context, 2);
        params.bottomMargin = dp(context, 4);
        parent.addView(control, params);
        return spinner;
    }

    /** A three-region screen: a fixed header, a scrollable center and a fixed
     *  bottom action row outside the scroll. Returns {header, center,
     *  actionRow}; the action row starts hidden. */
    public static LinearLayout[] screen(Activity activity) {
        window(activity);
        LinearLayout root = column(activity);
        root.setBackgroundColor(BG);
        root.setFitsSystemWindows(true);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackground(header());
        header.setElevation(dp(activity, 4));
        header.setPadding(dp(activity, 4), 0, dp(activity, 4), 0);
        header.setBaselineAligned(false);
        // The header has a fixed 48dp height, so its children should fit in it.
        root.addView(header, new LinearLayout.LayoutParams(-1, dp(activity, 48)));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout content = column(activity);
        content.setPadding(dp(activity, 10), dp(activity, 6), dp(activity, 10), dp(activity, 12));
        scroll.addView(content);
        // Zero height with weight 1 gives the scroll area all the space between the header and the
        // action row.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        actions.setBackgroundColor(NAVY);
        actions.setBaselineAligned(false);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setVisibility(View.GONE);
        root.addView(actions, new LinearLayout.LayoutParams(-1, -2));

        activity.setContentView(root);
        return new LinearLayout[]{header, content, actions};
    }

    /** Wraps a click action so a failing run shows an error instead of crashing. */
    private static View.OnClickListener guarded(final Context context,
            final Runnable action) {
        return view -> {
            try {
                action.run();
            } catch (Exception exception) {
                error(context, exception);
            }
        };
    }

    /**
     * A 48dp square TEAL glyph with a ripple and an accessibility description. It is added in
     * order to a tool row.
     */
    public static TextView tool(LinearLayout parent, String value, String description,
                                Runnable action) {
        Context context = parent.getContext();
        TextView button = text(context, value, 12, TEAL);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(context, 2), 0, dp(context, 2), 0);
        button.setMaxLines(1);
        button.setContentDescription(description);
        button.setBackground(ripple(context, bg(context, 0xFFE7F4F5, 12)));
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(guarded(context, action));
        LinearLayout.LayoutParams params
                = new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48));
        params.setMargins(dp(context, 2), dp(context, 3), dp(context, 2), dp(context, 3));
        parent.addView(button, params);
        return button;
    }

    /** Wraps {@code field} in a frame so controls can ride inside it. The frame
     *  takes the field's slot in its parent with the same layout params. */
    public static FrameLayout framed(EditText field) {
        LinearLayout parent = (LinearLayout) field.getParent();
        int slot = parent.indexOfChild(field);
        ViewGroup.LayoutParams params = field.getLayoutParams();
        parent.removeView(field);
        FrameLayout frame = new FrameLayout(parent.getContext());
        parent.addView(frame, slot, params);
        frame.addView(field, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    /** A small inline control anchored to the start or end edge INSIDE
     *  {@code frame}, so it reads against the field. */
    public static TextView chip(FrameLayout frame, String value, String description,
                                boolean starts, int gaps, Runnable action) {
        Context context = frame.getContext();
        TextView chip = text(context, value, 11, TEAL);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(0, 0, 0, 0);
        chip.setMaxLines(1);
        chip.setContentDescription(description);
        chip.setBackground(ripple(context, bg(context, 0xFFE7F4F5, 10)));
        chip.setClickable(true);
        chip.setFocusable(true);
        chip.setOnClickListener(guarded(context, action));
        FrameLayout.LayoutParams params
                = new FrameLayout.LayoutParams(dp(context, 36), dp(context, 36),
                (starts ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
        int inset = dp(context, 6 + gaps * 40);
        if (starts) params.setMarginStart(inset);
        else params.setMarginEnd(inset);
        frame.addView(chip, params);
        return chip;
    }

    /// The versionName up to its first '-'.
    static String version(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName
                    .split("-", 2)[0];
        } catch (Exception e) { return ""; }
    }

    /// Scales the text of a dialog with fields so it fits above the open
    /// keyboard, and grows it back once the keyboard closes.
    static void fitToKeyboard(final AlertDialog dialog) {
        final Window window = dialog.getWindow();
        if (window == null) return;
        final View decor = window.getDecorView();
        if (fitted.containsKey(decor)) return;
        fitted.put(decor, true);
        // dialogs without fields, or that fit themselves, are left alone
        if (!hasField(decor) || hasMark(decor)) return;
        // The state mask keeps the state bits of the current soft-input mode and replaces only the
        // adjust bits with resize.
        window.setSoftInputMode(window.getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final Context context = dialog.getContext();
        final java.util.List<Object[]> sized = new java.util.ArrayList<>();
        final float[] factor = {1f};
        // Runs on every layout pass. The keyboard counts as open when the screen height minus the
        // bottom of the visible frame is 150dp or more. While it is closed at factor 1 there is
        // nothing to undo, so the pass returns at once.
        decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!dialog.isShowing()) return;
            Rect shown = new Rect();
            decor.getWindowVisibleDisplayFrame(shown);
            int inset = context.getResources().getDisplayMetrics().heightPixels
                    - shown.bottom;
            // With the keyboard closed the text grows back to its original size.
            boolean closed = inset < dp(context, 150);
            if (closed && factor[0] == 1f) return;
            View sheet = decor.findViewById(android.R.id.content);
            if (sheet == null || sheet.getWidth() == 0) return;
            // Original sizes are collected once, on the first pass that goes on to scale, which
            // runs at factor 1, so the stored sizes are the unscaled ones.
            if (sized.isEmpty()) collect(decor, sized);
            // natural height of the content at its current width
            sheet.measure(View.MeasureSpec.makeMeasureSpec(sheet.getWidth(),
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));
            // Measured with unlimited height, this is the height the content wants at the current
            // scale.
            int natural = sheet.getMeasuredHeight();
            int[] decorLocation = new int[2];
            decor.getLocationOnScreen(decorLocation);
            int decorHeight = decor.getHeight();
            int chrome = decorHeight - sheet.getHeight();
            // Available height runs from the window's top on screen to the visible bottom, minus
            // the decor space outside the content and an 8dp margin.
            int available = shown.bottom - decorLocation[1] - chrome - dp(context, 8);
            if (!closed && (natural <= 0 || available <= 0)) return;
            // natural was measured at the current factor, so multiplying by factor relates it back
            // to the original sizes. With factor 1, 600px available and 800px natural, the ratio
            // 0.75 clamps up to 0.80. Closing the keyboard returns the factor to 1.
            float next = closed ? 1f : Math.max(0.80f, Math.min(1.25f, factor[0] * available / natural));
            // Changes under 0.04 are ignored, so small measuring differences do not make the text
            // resize back and forth on each pass.
            if (!closed && Math.abs(next - factor[0]) < 0.04f) return; // no flicker
            factor[0] = next;
            for (Object[] entry : sized) {
                TextView text = (TextView) entry[0];
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        (Float) entry[1] * factor[0]);
                ViewGroup.LayoutParams sizes = text.getLayoutParams();
                // Only views that had a fixed positive height get it scaled; a stored 0 means
                // match or wrap, which follows the text on its own.
                if (sizes != null && (Integer) entry[2] > 0) {
                    sizes.height = Math.round((Integer) entry[2] * factor[0]);
                    text.setLayoutParams(sizes);
                }
            }
        });
    }

    /**
     * True if any EditText appears at any depth in the tree; fitToKeyboard scales only dialogs
     * where this holds.
     */
    private static boolean hasField(View view) {
        if (view instanceof android.widget.EditText) return true;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                if (hasField(((ViewGroup) view).getChildAt(index))) return true;
            }
        }
        return false;
    }

    /**
     * Searches the whole tree for the SELF_FIT tag; one tagged view anywhere is enough.
     */
    private static boolean hasMark(View view) {
        if (SELF_FIT.equals(view.getTag())) return true;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                if (hasMark(((ViewGroup) view).getChildAt(index))) return true;
            }
        }
        return false;
    }

    /** Records each text view with its original text size and fixed height,
        so both can be scaled by one factor. */
    private static void collect(View view, java.util.List<Object[]> into) {
        if (view instanceof TextView) {
            ViewGroup.LayoutParams sizes = view.getLayoutParams();
            int height = sizes != null && sizes.height > 0 ? sizes.height : 0;
            into.add(new Object[]{view, ((TextView) view).getTextSize(), height});
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), into);
            }
        }
    }

    /** One equal-width slot of a tool row: centered, ripple, guarded click. */
    public static TextView action(LinearLayout parent, String value,
                int backgroundColor, int textColor, int heightDp, Runnable run) {
        Context context = parent.getContext();
        TextView button = text(context, value, 15, textColor);
        button.setTypeface(font(context, true));
        button.setGravity(Gravity.CENTER);
        button.setMaxLines(2);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setLineSpacing(0, 0.9f);
        button.setPadding(dp(context, 4), 0, dp(context, 4), 0);
        button.setBackground(ripple(context, bg(context,
                backgroundColor, 12)));
        if (backgroundColor != 0xFFE7F4F5 && backgroundColor != Color.WHITE) {
            button.setElevation(dp(context, 2));
        }
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(guarded(context, run));
        LinearLayout.LayoutParams params
                = new LinearLayout.LayoutParams(0, dp(context, heightDp), 1);
        params.setMargins(dp(context, 2), dp(context, 3), dp(context, 2), dp(context, 3));
        parent.addView(button, params);
        return button;
    }

    /** A compact single-line field sharing a row equally with its siblings. */
    public static EditText field(LinearLayout parent, String hint, String value,
                                 int inputType, int sp) {
        Context context = parent.getContext();
        EditText field =
                inputType == InputType.TYPE_CLASS_PHONE
                        ? new AutoCompleteTextView(context)
                        : new EditText(context);
        field.setTextSize(sp);
        field.setTextColor(NAVY);
        field.setHintTextColor(MUTED);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setTypeface(font(context, false));
        field.setText(value);
        field.setSelectAllOnFocus(true);
        field.setSingleLine(true);
        field.setGravity(Gravity.CENTER);
        field.setTextDirection(View.TEXT_DIRECTION_LTR);
        field.setPadding(dp(context, 6), dp(context, 4), dp(context, 6), dp(context, 4));
        field.setBackground(fieldFrame(context));
        LinearLayout.LayoutParams params
                = new LinearLayout.LayoutParams(0, dp(context, 52), 1);
        params.setMargins(dp(context, 2), dp(context, 3), dp(context, 2), dp(context, 3));
        parent.addView(field, params);
        return field;
    }

    /** A check box that takes an equal share of a horizontal row, or the full
     *  width of a vertical one. */
    public static CheckBox box(LinearLayout parent, String labelText, boolean checked) {
        CheckBox box = new CheckBox(parent.getContext());
        box.setTypeface(font(parent.getContext(), false));
        box.setText(labelText);
        box.setTextSize(15);
        box.setTextColor(NAVY);
        box.setChecked(checked);
        box.setMinHeight(dp(parent.getContext(), 44));
        parent.addView(box,
                parent.getOrientation() == LinearLayout.HORIZONTAL
                        ? new LinearLayout.LayoutParams(0, -2, 1)
                        : new LinearLayout.LayoutParams(-1, -2));
        return box;
    }

    /** Turns {@code field} into a date picker: a tap opens a calendar, a long
     *  press clears the date. */
    public static void calendarField(final EditText field) {
        // not a text field: no caret, no focus
        field.setFocusable(false);
        // With focus off, a tap reaches the click listener directly and the keyboard never opens
        // for typing.
        field.setCursorVisible(false);
        field.setOnClickListener(view -> {
            Calendar when = Calendar.getInstance();
            String current = value(field);
            // Only text in year, month, day order with "-" or "/" separators sets the starting
            // date; anything else, including empty text, opens at today.
            if (current.matches("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}")) {
                String[] parts = current.split("[-/]");
                // The text holds a 1-based month while Calendar counts months from 0, hence the
                // minus one here and the plus one when writing back.
                when.set(Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]) - 1,
                        Integer.parseInt(parts[2]));
            }
            lastCalendar = new DatePickerDialog(field.getContext(),
                    // ISO format regardless of device language
                    (picker, year, month, day) -> field.setText(
                            String.format(Locale.US, "%04d-%02d-%02d",
                                    year, month + 1, day)),
                    when.get(Calendar.YEAR), when.get(Calendar.MONTH),
                    when.get(Calendar.DAY_OF_MONTH));
            showPicker(lastCalendar);
        });
        // Returning true consumes the long press, so the click that would open the calendar does
        // not also fire.
        field.setOnLongClickListener(view -> {
            field.setText("");
            return true;
        });
    }

    /** Runs {@code notify} whenever the field's text actually changes. */
    public static void changes(EditText field, Runnable notify) {
        // The text is captured before each edit and compared after it, so setText with the same
        // string does not run notify.
        field.addTextChangedListener(new TextWatcher() {
            String before = "";
            @Override public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) { before = s.toString(); }
            @Override public void onTextChanged(CharSequence s, int start,
                    int count, int after) {
                // identical text re-dispatched is no change
                if (!before.equals(s.toString())) notify.run();
            }
            @Override public void afterTextChanged(Editable s) { }
        });
    }

    /** The trimmed text of a field. */
    public static String value(EditText field) {
        // Leading and trailing spaces are dropped; an empty field yields an empty string.
        return field.getText().toString().trim();
    }

    /** Opens the screen or system settings page named by {@code screen}. */
    static void open(Activity host, String screen) {
        // "split" calls MainActivity.split when the host is on the transfer form, with any
        // exception shown as an error. Otherwise it shows a message that explains where splitting
        // is done.
        if ("split".equals(screen)) {
            boolean onTransferForm = host instanceof MainActivity
                    && ((MainActivity) host).onTransferForm();
            if (onTransferForm) try {
                ((MainActivity) host).split();
            } catch (Exception bad) { error(host, bad); }
            else message(host, "تقسيم المبلغ", "التقسيم يتم من شاشة التحويل: اكتب الرقم والمبلغ هناك واضغط «تقسيم». أو غيّر المبلغ هنا إلى فئة من «فئات».");
            return;
        }
        // Both prefixes, "account:" and "carrier:", are 8 characters long, so substring(8) is the
        // part after the colon. For example, "account:3" asks for account 3.
        if (screen.startsWith("account:")) {
            TransferEngine.askAccount(host,
                    Integer.parseInt(screen.substring(8)));
            return;
        }
        if (screen.startsWith("carrier:")) {
            // A carrier request is acted on only in MainActivity; from other hosts it does
            // nothing.
            if (host instanceof MainActivity)
                ((MainActivity) host).switchToCarrier(
                        screen.substring(8));
            return;
        }
        Intent intent;
        // Known names map to system settings pages or the license screen. Any other name reopens
        // MainActivity with the name as its page extra.
        switch (screen) {
            case "bluetooth":
                intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                break;
            case "app-info":
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", host.getPackageName(), null));
                break;
            case "sim":
                intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS); break;
            case "license": intent = new Intent(host, LicenseActivity.class); break;
            default: intent = new Intent(host, MainActivity.class).putExtra("page", screen);
        }
        // If no installed activity handles the intent, the general settings screen opens instead.
        try { host.startActivity(intent); } catch (ActivityNotFoundException missing) {
            host.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /** Shows a failure; an {@link ActionError} also offers its recovery action. */
    public static void error(Context context, Exception exception) {
        // Logs the message first, so even failures shown as action dialogs are recorded.
        List<String> log = errorLog;
        if (log != null) log.add(String.valueOf(exception.getMessage()));
        // An ActionError offers a dismiss button and an action button that opens its target
        // through open(), but only when the context is an Activity. Every other case shows a plain
        // failure dialog with a fallback text when the message is null.
        if (exception instanceof ActionError && context instanceof Activity) {
            ActionError actionError = (ActionError) exception;
            Activity activity = (Activity) context;
            lastActionDialog = new Dialog(activity).failure().setTitle(actionError.title)
                    .setMessage(actionError.getMessage())
                    .setNegativeButton("لاحقاً", null)
                    .setPositiveButton(actionError.button,
                            (shown, which) -> open(activity, actionError.target))
                    .show();
            // Fonts are applied once more after show, so views the dialog added during show get
            // Cairo too.
            applyFonts(lastActionDialog.getWindow().getDecorView());
            return;
        }
        failure(context, "تعذّر إكمال العملية",
                exception.getMessage() == null
                        ? "راجع البيانات وحاول مجدداً"
                        : exception.getMessage());
    }

    /**
     * An AlertDialog.Builder that styles the dialogs it makes. failure() switches on the red error
     * look.
     */
    public static final class Dialog extends AlertDialog.Builder {
        private boolean errorDialog;

        public Dialog(Context context) { super(context); }

        public Dialog failure() { errorDialog = true; return this; }

        /**
         * The show listener styles dialogs that are created here and shown later with
         * dialog.show().
         */
        @Override public AlertDialog create() {
            final AlertDialog dialog = super.create();
            dialog.setOnShowListener(shown -> styleDialog(dialog, errorDialog));
            return dialog;
        }

        /**
         * Styles right after showing as well, so the look is in place even though the show
         * listener set in create() also runs.
         */
        @Override public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            styleDialog(dialog, errorDialog);
            return dialog;
        }
    }

    /**
     * A red error dialog with one dismiss button that closes it.
     */
    public static AlertDialog failure(Context context, String title, String detail) {
        return new Dialog(context).failure().setTitle(title).setMessage(detail)
                .setPositiveButton("حسناً", null).show();
    }

    /**
     * The same one-button dialog without the error look.
     */
    public static AlertDialog message(Context context, String title, String detail) {
        return new Dialog(context).setTitle(title).setMessage(detail)
                .setPositiveButton("حسناً", null).show();
    }

    /** Asks for confirmation and runs {@code onConfirm} when confirmed. */
    public static void confirm(Context context, String title, String detail, Runnable onConfirm) {
        new Dialog(context).setTitle(title).setMessage(detail)
                .setNegativeButton("إلغاء", null)
                .setPositiveButton("تأكيد", (dialog, which) -> {
                    try {
                        onConfirm.run();
                    } catch (Exception exception) {
                        error(context, exception);
                    }
                }).show();
    }

    /** Shows {@code form} in a modal whose positive button runs {@code onSave}
     *  and closes the modal only if it succeeds. */
    public static AlertDialog dialog(final Activity activity, String title, LinearLayout form,
                                     String action, final Runnable onSave) {
        // The form is placed in a scroll view, so tall forms still fit in the dialog.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        form.setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 20));
        // No negative button is added when the action label is itself the close label, so the
        // dialog never shows two close buttons.
        AlertDialog dialog = new Dialog(activity)
                .setTitle(title)
                .setView(scroll)
                .setNegativeButton("إغلاق".equals(action) ? null : "إغلاق", null)
                .setPositiveButton(action, null).create();
        // The positive button's listener is replaced once the dialog is shown, because a default
        // AlertDialog button closes the dialog on any click. The dialog is dismissed only after
        // onSave returns; if onSave throws, it stays open with the error shown.
        dialog.setOnShowListener(opened -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    try {
                        onSave.run();
                        dialog.dismiss();
                    } catch (Exception exception) {
                        error(activity, exception);
                    }
                }));
        dialog.show();
        // styleDialog runs after show so the buttons and window exist. It also installs keyboard
        // fitting, since most forms contain fields.
        styleDialog(dialog);
        applyFonts(dialog.getWindow().getDecorView());
        return dialog;
    }
}
