/*
 * Builds a right-to-left side panel. A top bar holds a home button showing the app icon, plus a
 * title and the caller's balance subtitle. Below it, a scrolling column places each section header
 * above its item rows. Two fields track the single expanded header and list pair, and setExpanded
 * keeps them in sync while restyling headers. Header clicks collapse the tracked pair before
 * deciding whether to expand the clicked one, item rows hand their Item to the OnSelect callback,
 * and the home button runs the home Runnable.
 */
package com.syvivio.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * لوحة رصيدك: أقسام قابلة للطي، ويُفتح قسم واحد فقط في كل مرة.
 */
final class DrawerPanel extends LinearLayout {

    /**
     * Receives the Item whose row was tapped; addItem wires it to each row's click listener.
     */
    interface OnSelect { void open(Item item); }

    /**
     * Entry shown as one row: label is the row text and icon is a drawable resource id, displayed
     * tinted inside a small rounded box.
     */
    static final class Item {
        final String label;
        final int icon;
        final Runnable action;

        Item(String label, int icon, Runnable action) {
            this.label = label;
            this.icon = icon;
            this.action = action;
        }
    }

    /**
     * Becomes one clickable header followed by one row per item, in array order.
     */
    static final class Section {
        final String title;
        final Item[] items;

        Section(String title, Item... items) {
            this.title = title;
            this.items = items;
        }
    }

    /**
     * The currently open header and its list, both null when every section is collapsed; only
     * setExpanded assigns or clears them.
     */
    private Button expandedHeader;
    private LinearLayout expandedList;

    /**
     * An empty sections array leaves the scroll area empty without error, because sections[0] is
     * read only inside the loop.
     */
    DrawerPanel(
            Context context,
            String balanceSubtitle,
            Section[] sections,
            Runnable home,
            OnSelect select) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setBackgroundColor(Color.WHITE);
        setElevation(dp(12));
        // Being clickable makes the panel consume taps on its empty areas, so they do not fall
        // through to views underneath.
        setClickable(true);

        LinearLayout top = Ui.row(this);
        top.setBackground(Ui.header());
        top.setPadding(dp(18), dp(12), dp(18), dp(12));

        Button homeButton = new Button(context);
        homeButton.setText("الرئيسية");
        homeButton.setTypeface(Ui.font(context, true));
        homeButton.setTextSize(13);
        homeButton.setTextColor(Color.WHITE);
        homeButton.setGravity(Gravity.CENTER);
        homeButton.setIncludeFontPadding(false);
        homeButton.setStateListAnimator(null);
        homeButton.setBackground(Ui.ripple(context, Ui.bg(context,
                0xFF254D59, 14)));
        homeButton.setPadding(dp(10), dp(6), dp(10), dp(6));
        homeButton.setMinWidth(dp(64));
        homeButton.setMinimumWidth(dp(64));

        // mutate() gives the button its own drawable state, and bounds are set explicitly because
        // setCompoundDrawables draws with the drawable's existing bounds.
        Drawable icon = context.getApplicationInfo()
                .loadIcon(context.getPackageManager()).mutate();
        icon.setBounds(0, 0, dp(36), dp(36));
        homeButton.setCompoundDrawables(null, icon, null, null);
        homeButton.setCompoundDrawablePadding(dp(2));
        homeButton.setOnClickListener(v -> home.run());
        top.addView(homeButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        LinearLayout columns = Ui.column(context);
        columns.setPaddingRelative(dp(12), 0, 0, 0);
        // Zero width with weight 1 lets the title column take all width left after the home
        // button.
        top.addView(columns, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TextView title = Ui.text(context, "رصيدك", 21, Color.WHITE);
        title.setTypeface(Ui.font(context, true));
        title.setPadding(0, 0, 0, 0);
        columns.addView(title);

        TextView subtitle = Ui.text(context, balanceSubtitle, 12, 0xFFC2DFE3);
        subtitle.setPadding(0, 0, 0, 0);
        columns.addView(subtitle);

        ScrollView scroll = new ScrollView(context);
        LinearLayout middle = Ui.column(context);
        middle.setPadding(dp(12), dp(4), dp(12), dp(12));
        scroll.addView(middle);
        // Zero height with weight 1 makes the scroll area fill the space under the top bar.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        for (Section section : sections) {
            Button header = new Button(context);
            header.setText(section.title);
            header.setTextSize(15);
            header.setTypeface(Ui.font(context, true));
            header.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            header.setStateListAnimator(null);
            header.setPaddingRelative(dp(12), dp(4), dp(12), dp(4));
            header.setMinimumHeight(dp(48));
            // setAccessibilityHeading exists only from API 28.
            if (Build.VERSION.SDK_INT >= 28) {
                header.setAccessibilityHeading(true);
            }

            LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            headerParams.topMargin = dp(5);
            middle.addView(header, headerParams);

            LinearLayout itemList = Ui.column(context);
            middle.addView(itemList);
            for (Item item : section.items) {
                addItem(itemList, item, select);
            }

            // Reference comparison, so the first section starts expanded and every other section
            // starts collapsed.
            setExpanded(header, itemList, section == sections[0]);
            header.setOnClickListener(v -> {
                // Read before collapsing, since the tracked pair may be this very list. Tapping
                // open A gives open=false, so A collapses and nothing opens; tapping B while A is
                // open gives open=true, so A collapses and B expands.
                boolean open = itemList.getVisibility() != VISIBLE;
                if (expandedHeader != null) {
                    setExpanded(expandedHeader, expandedList, false);
                }
                if (open) {
                    setExpanded(header, itemList, true);
                }
            });
        }
    }

    private int dp(int value) {
        return Ui.dp(getContext(), value);
    }

    /**
     * Applies visibility, colours, arrow and accessibility state for one header. Collapsing a
     * header that is not the tracked one leaves the tracked fields untouched.
     */
    private void setExpanded(Button header, LinearLayout section, boolean expanded) {
        Context context = getContext();
        section.setVisibility(expanded ? VISIBLE : GONE);
        if (expanded) {
            expandedHeader = header;
            expandedList = section;
        } else if (expandedHeader == header) {
            expandedHeader = null;
            expandedList = null;
        }

        header.setTextColor(expanded ? Color.WHITE : Ui.NAVY);
        header.setBackground(Ui.ripple(context, Ui.bg(context,
                expanded ? Ui.NAVY : Ui.BG, 10)));

        // The system arrow drawable is mutated before tinting so the tint stays on this copy.
        Drawable disclosure = context.getDrawable(expanded
                ? android.R.drawable.arrow_up_float
                : android.R.drawable.arrow_down_float).mutate();
        disclosure.setTint(expanded ? Color.WHITE : Ui.TEAL);
        disclosure.setBounds(0, 0, dp(16), dp(16));
        header.setCompoundDrawablesRelative(null, null, disclosure, null);

        String state = expanded ? "مفتوح" : "مطوي";
        // API 30 and later announce the state separately; older versions fold it into the content
        // description after the title.
        if (Build.VERSION.SDK_INT >= 30) {
            header.setStateDescription(state);
        } else {
            header.setContentDescription(header.getText() + "، " + state);
        }
    }

    private void addItem(LinearLayout parent, Item item, OnSelect select) {
        Context context = getContext();
        LinearLayout row = Ui.row(parent);
        row.setMinimumHeight(dp(48));
        row.setPaddingRelative(dp(12), dp(2), dp(8), dp(2));
        row.setBackground(Ui.ripple(context, Ui.bg(context, Color.WHITE,
                8)));
        row.setFocusable(true);
        // The row is focusable and clickable as a whole, so keyboard and accessibility users
        // select it like a tap.
        row.setOnClickListener(v -> select.open(item));

        ImageView icon = new ImageView(context);
        icon.setImageResource(item.icon);
        icon.setColorFilter(Ui.TEAL);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setPadding(dp(5), dp(5), dp(5), dp(5));
        icon.setBackground(Ui.bg(context, 0xFFE8F4F5, 8));
        // The icon is decorative; the label carries the row's spoken text.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LayoutParams(dp(30), dp(30)));

        TextView label = Ui.text(context, item.label, 15, Ui.NAVY);
        label.setPaddingRelative(dp(12), dp(4), 0, dp(4));
        row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
}
