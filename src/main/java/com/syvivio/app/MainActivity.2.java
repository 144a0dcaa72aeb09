package com.syvivio.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    DataStore db;

    String page;
    FrameLayout drawer;

    private boolean wholesaleMode;

    private List<JSONObject> profiles;

    private int selectedIndex;
    private WholesaleCustomers wholesaleCustomers;

    private void menu() { openDrawer(); }

    private JSONObject selected() { return profiles.get(selectedIndex); }

    /**
     * A line counts as wholesale when its value contains "c" or its id is 8.
     */
    static boolean wholesale(JSONObject line) { return line.optString("value").contains("c") || line.optLong("id") == 8L; }

    private static boolean syrian(long profile) { return profile == 1L || profile == 6L || profile == 7L || profile == 100001L || profile == 100002L; }

    private final Runnable transferSettings = () -> {
        // open runs only if requireProfiles returns normally. A thrown exception is reported by
        // run.
        Session.requireProfiles(db);
        open("lines");
    };

    /** In the wholesale transfer view, wholesale tools are added to the drawer's sections. */
    DrawerPanel.Section[] drawerSections() {
        // The wholesale extras appear only when both the transfer page is showing and wholesale
        // mode is on.
        boolean wholesale = "transfer".equals(page) && wholesaleMode;
        DrawerPanel.Section[] groups = baseSections(wholesale);
        if (wholesale) {
            // Sections are addressed by index: 0 is the transfers section and 3 is app management.
            // Reordering baseSections moves these insertions.
            groups[0] = withItems(groups[0], true,
                    new DrawerPanel.Item("بحث عن زبون", android.R.drawable.ic_menu_search,
                            () -> { if (wholesaleCustomers != null) wholesaleCustomers.focusSearch(); }),
                    new DrawerPanel.Item("استعلام الرصيد", android.R.drawable.ic_menu_call,
                            () -> balance("")));
            groups[3] = withItems(groups[3], false,
                    new DrawerPanel.Item("إعدادات التطبيق", android.R.drawable.ic_menu_manage,
                            () -> { Session.requireAdmin(); open("settings"); }));
        }
        return groups;
    }

    /** Returns a copy of the section with the extra items placed before or after its own items. */
    private static DrawerPanel.Section withItems(DrawerPanel.Section section,
            boolean before, DrawerPanel.Item... extra) {
        // The input section is left unchanged. For example, 3 own items plus 2 extras with
        // before=true puts the extras at 0–1 and the own items at 2–4.
        DrawerPanel.Item[] items = new DrawerPanel.Item[section.items.length + extra.length];
        System.arraycopy(before ? extra : section.items, 0,
                items, 0, before ? extra.length : section.items.length);
        System.arraycopy(before ? section.items : extra, 0, items,
                before ? extra.length : section.items.length,
                before ? section.items.length : extra.length);
        return new DrawerPanel.Section(section.title, items);
    }

    private DrawerPanel.Section[] baseSections(boolean wholesale) {
        return new DrawerPanel.Section[]{
                new DrawerPanel.Section("التحويلات",
                        new DrawerPanel.Item("سجل التحويلات", android.R.drawable.ic_menu_recent_history,
                                go("history")),
                        new DrawerPanel.Item("آخر تحويلة", android.R.drawable.ic_menu_revert,
                                () -> HistoryScreen.last(this)),
                        new DrawerPanel.Item("تحويلات تحتاج متابعة", android.R.drawable.ic_dialog_alert,
                                go("followup")),
                        new DrawerPanel.Item("تحويل لعدة أرقام", android.R.drawable.ic_menu_add, go("batch")),
                        new DrawerPanel.Item("التحويلات المفضلة", android.R.drawable.btn_star_big_off,
                                go("favorites")),
                        new DrawerPanel.Item("الطلبات والجدولة", android.R.drawable.ic_menu_today,
                                go("jobs")),
                        new DrawerPanel.Item(wholesale ? "الانتقال إلى المفرق" : "الانتقال إلى الجملة",
                                android.R.drawable.ic_menu_rotate,
                                mode(wholesale ? "retail" : "wholesale"))),
                new DrawerPanel.Section("حسابات المحل",
                        new DrawerPanel.Item("إدارة أسماء الزبائن", android.R.drawable.ic_menu_myplaces,
                                go("customers")),
                        new DrawerPanel.Item("الديون والدفعات", android.R.drawable.ic_menu_agenda,
                                go(wholesale ? "wholesaleAccounts" : "accounts")),
                        new DrawerPanel.Item("الموردون والمشتريات", android.R.drawable.ic_menu_upload,
                                wholesale ? () -> startActivity(new Intent(this, MainActivity.class)
                                        .putExtra("page", "suppliers")
                                        .putExtra("wholesaleAccounting", true))
                                        : go("suppliers")),
                        new DrawerPanel.Item("تقارير التحويلات والأرباح", android.R.drawable.ic_menu_sort_by_size,
                                go("reports")),
                        new DrawerPanel.Item("جداول الأسعار", android.R.drawable.ic_menu_edit,
                                () -> { Session.requireAdmin(); open("prices"); }),
                        new DrawerPanel.Item("عدّ النقد", android.R.drawable.ic_menu_add, go("calculator")),
                        new DrawerPanel.Item("إقفال اليومية", android.R.drawable.ic_menu_my_calendar,
                                () -> { Session.requireAdmin(); open("dayclose"); })),
                new DrawerPanel.Section("الشركات والخطوط",
                        new DrawerPanel.Item("إعدادات التحويل والشرائح", android.R.drawable.ic_menu_preferences,
                                transferSettings),
                        new DrawerPanel.Item("استعلامات الشركة", android.R.drawable.ic_menu_call,
                                () -> SettingsScreen.recentCarrier(this, current())),
                        new DrawerPanel.Item("متابعة ردود الشركة", android.R.drawable.ic_menu_view,
                                () -> CarrierResponseService.explain(this)),
                        new DrawerPanel.Item("تغيير أو تجديد رمز سيريتل", android.R.drawable.ic_lock_idle_lock,
                                () -> SettingsScreen.changeCarrierPin(this, db.profile(wholesale
                                        ? 1L : 6L))),
                        new DrawerPanel.Item("التحقق من تصريح جوال", android.R.drawable.ic_menu_search,
                                () -> SettingsScreen.handsetPermit(this))),
                new DrawerPanel.Section("إدارة التطبيق",
                        new DrawerPanel.Item("الاشتراك والتفعيل", android.R.drawable.ic_menu_info_details,
                                start(LicenseActivity.class)),
                        new DrawerPanel.Item("النسخ الاحتياطي وإدارة البيانات", android.R.drawable.ic_menu_save,
                                start(BackupActivity.class)),
                        new DrawerPanel.Item("التحقق من التحديثات", android.R.drawable.ic_popup_sync,
                                () -> Updates.check(this)),
                        new DrawerPanel.Item("قفل المحل", android.R.drawable.ic_lock_lock, this::lockShop)),
                new DrawerPanel.Section("الدليل والدعم",
                        new DrawerPanel.Item("دليل الاستخدام", android.R.drawable.ic_menu_help,
                                go("guide")),
                        new DrawerPanel.Item("مراكز التوزيع", android.R.drawable.ic_menu_mapmode,
                                go("centers")),
                        new DrawerPanel.Item("الشكاوى والاقتراحات", android.R.drawable.ic_dialog_email,
                                start(FeedbackActivity.class)),
                        new DrawerPanel.Item("تواصل مع المطور", android.R.drawable.ic_menu_info_details,
                                start(AboutActivity.class)))};
    }

    /** Runs a drawer action and reports any failure to the user. */
    private void run(Runnable action) {
        // Only Exception is caught, so Errors still propagate.
        try {
            action.run();
        } catch (Exception error) {
            Ui.error(this, error);
        }
    }

    /** Slides the side drawer in from the right over a dimmed scrim. */
    void openDrawer() {
        // Stops a second drawer from being stacked on top while one is open.
        if (drawer != null) return;
        FrameLayout root = (FrameLayout) findViewById(android.R.id.content);
        drawer = new FrameLayout(this);
        View scrim = new View(this);
        scrim.setBackgroundColor(Color.argb(120, 6, 20, 28));
        scrim.setAlpha(0f);
        scrim.setOnClickListener(v -> closeDrawer());
        drawer.addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The width is capped at 320dp or 84% of the screen, whichever is smaller. For example, a
        // 1080px screen at density 3 gives min(960, 907) = 907px.
        int width = Math.min(Ui.dp(this, 320), Math.round(getResources().getDisplayMetrics().widthPixels * .84f));
        String expiry = (LicenseManager.isTrial() ? "تجربة مجانية حتى " : "الاشتراك فعّال حتى ")
                + new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date(LicenseManager.expiry() * 1000L));
        DrawerPanel panel = new DrawerPanel(this, expiry + "\nالإصدار " + Ui.version(this), drawerSections(),
                () -> { closeDrawer(); openShopHome(); }, item -> {
                    // The drawer closes before the action runs, so a failing action is reported
                    // without the drawer staying open.
                    closeDrawer(); run(item.action);
                });
        FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(width,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        drawer.addView(panel, placement);
        root.addView(drawer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The panel starts a full width off to the right, then slides to 0 while the scrim fades
        // in over the same 220ms.
        panel.setTranslationX(width);
        panel.animate().translationX(0).setDuration(220).start();
        scrim.animate().alpha(1).setDuration(220).start();
    }

    void lockShop() {
        // With no admin code set, locking would not prompt on reopening, so the user is sent
        // toward settings instead.
        if (db.setting("adminpass", "").isEmpty()) {
            new Ui.Dialog(this).setTitle("قفل المحل")
                    .setMessage("لم يُضبط رمز دخول بعد، فلن يطلب التطبيق رمزاً عند فتحه. اضبط رمز المدير ورمز الموظف من إعدادات التطبيق.")
                    .setNegativeButton("إغلاق", null)
                    .setPositiveButton("فتح الإعدادات", (dialog, which) -> run(() -> { Session.requireAdmin(); open("settings"); })).show();
            return;
        }
        Session.lock();
        // Finishes every activity in this task, not just this one, after the session is locked.
        finishAffinity();
    }

    void closeDrawer() {
        if (drawer == null) return;
        FrameLayout closing = drawer;
        drawer = null;
        // Child 1 is the panel and child 0 the scrim, matching the order openDrawer adds them.
        View panel = closing.getChildAt(1);
        // Dropping the reference before the animation lets openDrawer build a fresh drawer at
        // once, while this one slides out and detaches itself.
        panel.animate().translationX(panel.getWidth()).setDuration(180).withEndAction(() -> {
            // The parent is checked because the end action runs after the animation and the view
            // may already be detached.
            ViewGroup parent = (ViewGroup) closing.getParent(); if (parent != null) parent.removeView(closing);
        }).start();
        closing.getChildAt(0).animate().alpha(0).setDuration(180).start();
    }

    @Override
    public void onBackPressed() { if (drawer != null) closeDrawer(); else leave(() -> super.onBackPressed()); }
}
