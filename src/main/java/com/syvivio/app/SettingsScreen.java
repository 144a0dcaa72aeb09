/*
 * Builds the admin settings pages on MainActivity's body: general switches and login codes, the
 * service behind each fast retail button, carrier SIM and code setup, custom USSD service
 * templates with their prices, and a few one-off carrier query dialogs. Most entry points first
 * call a Session check (requireAdmin or requireProfiles), then add Ui widgets whose listeners
 * write string settings to a.db, with booleans stored as "1" or "0". The lines page is the
 * exception: its edits are held until one shared save runnable, registered with MainActivity's
 * unsaved-changes tracking, writes them together. Many actions end with a.render() so the current
 * page is rebuilt from stored data.
 */
package com.syvivio.app;

import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder for the settings pages; the private constructor keeps it from being
 * instantiated.
 */
public final class SettingsScreen {
    /**
     * Light background shared by secondary buttons, unselected tabs and keypad keys on these
     * pages.
     */
    private static final int SOFT_PRICE = Color.rgb(231, 244, 245);
    private SettingsScreen() { }

    /**
     * Main settings page, split into four cards: navigation to the other pages, everyday switches,
     * login codes with staff restrictions, and shop extras.
     */
    public static void show(MainActivity a) {
        // The admin check runs before anything is drawn; each switch listener below checks
        // permission again at the moment of change.
        Session.requireAdmin();
        a.page("إعدادات التطبيق", "الخيارات والصلاحيات");
        {
        LinearLayout actions = Ui.card(a.body, "");
        Ui.button(actions, "تخصيص واجهة المفرق السريعة", () -> a.open("fast"));
        Ui.button(actions, "إدارة أسماء الزبائن", () -> a.open("customers"));
        Ui.button(actions, "إعدادات تسعيرات المبيع والشراء", () -> a.open("prices"));
        // Database settings open a separate activity instead of a page switched through a.open.
        Ui.button(actions, "إعدادات قواعد البيانات", () -> a.startActivity(new android.content.Intent(a, BackupActivity.class)));
        Ui.button(actions, "إعدادات التحويل (الشرائح والرموز)", () -> a.open("lines"));
        }

        {
        LinearLayout s = Ui.card(a.body, "");
        // Each toggle saves on its own when tapped; there is no save button for this card.
        toggle(a, s, "enableNofit", "تفعيل الإشعارات", true);
        startChoice(a, s);
        toggle(a, s, "suresend", "عرض رسالة تأكيد قبل التحويل", true);
        // The keys are passed exactly as stored in the settings table, so they must not be
        // respelled.
        toggle(a, s, "defualtpaid", "الدفع بالدين بشكل افتراضي", false);
        toggle(a, s, "play_tone", "إصدار الصوت عند كتابة الأرقام", false);
        toggle(a, s, "show_fast_task", "إظهار شريط المساعدة في واجهة المفرق", true);
        toggle(a, s, "show_price", "إظهار السعر في واجهة التحويل", true);
        toggle(a, s, "show_old_suggestions", "عرض اقتراحات الأرقام القديمة", true);
        toggle(a, s, "show_paste_button", "إظهار زر اللصق بدلاً من زر نطق الرقم", false);
        }

        {
        LinearLayout p = Ui.card(a.body, "");
        toggle(a, p, "enableperm", "تفعيل نظام الصلاحيات والدخول الآمن", false);
        // The password fields start empty on purpose, so leaving one blank means keep the stored
        // code.
        EditText adminPassword = Ui.input(p, "رمز المدير الجديد — اتركه فارغاً لعدم تغييره", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText userPassword = Ui.input(p, "رمز الموظف الجديد", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Ui.button(p, "حفظ رموز الدخول", () -> {
            // Rejects the save only when both fields are blank; one blank field is allowed and
            // keeps its stored value.
            if (Ui.value(adminPassword).isEmpty() && Ui.value(userPassword).isEmpty())
                throw new IllegalArgumentException("اكتب الرمز المطلوب تغييره");
            // Works out the admin and staff codes that will be in force after saving: the typed
            // value, or the stored one when the field is blank. Example: admin left blank with
            // "1234" stored and staff typed as "1234" gives two equal codes, which the next check
            // rejects.
            String finalAdmin = Ui.value(adminPassword).isEmpty() ? a.db.setting("adminpass","") : Ui.value(adminPassword);
            String finalUser = Ui.value(userPassword).isEmpty() ? a.db.setting("userpass","") : Ui.value(userPassword);
            // A staff code without any admin code is refused, whether the admin code would come
            // from the field or from storage.
            if (finalAdmin.isEmpty()) throw new IllegalArgumentException("اكتب رمز المدير أولاً؛ رمز الموظف وحده لا يقفل التطبيق");
            // The equality check only applies when a staff code will exist; an empty staff code
            // never collides with the admin code.
            if (!finalUser.isEmpty() && finalAdmin.equals(finalUser)) throw new IllegalArgumentException("رمز المدير والموظف يجب أن يكونا مختلفين");
            // Only fields that were actually typed are written, so a blank field never overwrites
            // a stored code with an empty one.
            if (!Ui.value(adminPassword).isEmpty()) a.db.putSetting("adminpass", Ui.value(adminPassword));
            if (!Ui.value(userPassword).isEmpty()) a.db.putSetting("userpass", Ui.value(userPassword));
            Ui.message(a, "تم الحفظ", "تُطبق الرموز عند قفل المحل وفتحه.");
        });
        // Each pair is {setting key, label}; all four restriction switches default to off.
        for (String[] t : new String[][]{{"showevnet","عدم عرض سجلات التحويل والمحاسبة"},{"deleteevent","عدم السماح بحذف سجلات التحويل"},{"showtotal","عدم إظهار مجمل التحويلات والأرباح"},{"editprofiles","عدم السماح بتعديل إعدادات التحويل"}})
            toggle(a, p, t[0], t[1], false);
        // Clearing the staff code stores an empty string after confirmation; the save handler
        // above then treats the staff code as absent.
        Ui.button(p, "إزالة رمز الموظف", () -> Ui.confirm(a, "إزالة رمز الموظف", "لن يستطيع الدخول برمزه السابق.", () -> a.db.putSetting("userpass", "")));
        }

        {
        LinearLayout r = Ui.card(a.body, "إضافات رصيدك");
        toggle(a, r, "showaccount", "عدم عرض المحاسبة للموظف", false);
        toggle(a, r, "editname", "عدم السماح للموظف بتعديل العملاء", false);
        toggle(a, r, "payment", "عدم السماح للموظف بتسجيل الدفعات", false);
        toggle(a, r, "daily_backup", "نسخة احتياطية يومية على الجهاز", true);
        // Prefilled with the window currently in force, as read by ShopTools.duplicateMinutes.
        EditText duplicateMinutes = Ui.number(r, "تنبيه التحويل المكرر: نفس الرقم والمبلغ خلال (دقيقة)",
                String.valueOf(ShopTools.duplicateMinutes(a.db)));
        Ui.button(r, "حفظ مدة التنبيه", () -> {
            // intValueExact throws instead of narrowing quietly, so a value with a fraction or
            // beyond int range fails here and is not stored.
            int minutes = Numbers.positive(Ui.value(duplicateMinutes)).intValueExact();
            // 1440 is 24 × 60, so the duplicate-warning window can be at most one day.
            if (minutes > 1440) throw new IllegalArgumentException("الحد الأقصى 1440 دقيقة");
            a.db.putSetting("duplicate_minutes", String.valueOf(minutes));
        });
        Ui.label(r, "النسخ المحلية لا تحمي من ضياع الهاتف؛ صدّر نسخة دورياً.");
        Ui.button(r, "إعداد التقاط رد الشركة",
                () -> CarrierResponseService.explain(a));
        // Multi-line field prefilled with the stored phrases; the text is kept raw, one phrase per
        // line.
        EditText failureTerms = Ui.input(r,
                "كلمات الرد غير الناجح — سطر لكل عبارة",
                a.db.setting("failure_terms", ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Saves the text as typed, so an empty field clears the stored phrases.
        Ui.button(r, "حفظ عبارات الرد", () ->
                a.db.putSetting("failure_terms", Ui.value(failureTerms)));
        }
    }

    /**
     * Adds a checkbox bound to one boolean setting and saves each change at once. Keys starting
     * with "hide_profile_" need only the profiles permission, and every other key needs admin. The
     * permission call comes before the write, so the write runs only after that call returns. For
     * the daily_backup key, BackupActivity.schedule runs after the write, so it runs with the new
     * value already stored, whether the box was turned on or off.
     */
    private static void toggle(MainActivity a, LinearLayout s, String key, String title, boolean defaultValue) {
        CheckBox box = Ui.check(s, title, a.db.enabled(key, defaultValue));
        box.setOnCheckedChangeListener((b, checked) -> {
            if (key.startsWith("hide_profile_")) Session.requireProfiles(a.db); else Session.requireAdmin();
            a.db.putSetting(key, checked ? "1" : "0");
            if (key.equals("daily_backup")) BackupActivity.schedule(a);
        });
    }

    /**
     * Checkbox variant that defaults to true, always uses the profiles permission, and has no
     * backup side effect.
     */
    private static void show(MainActivity a, LinearLayout parent, String key, String title) {
        CheckBox box = Ui.check(parent, title, a.db.enabled(key, true));
        box.setOnCheckedChangeListener((v, checked) -> {
            Session.requireProfiles(a.db);
            a.db.putSetting(key, checked ? "1" : "0");
        });
    }

    /**
     * Lets the user pick, for each fast retail button, which service profile it runs. Each spinner
     * lists every profile by name, and the stored setting holds the chosen profile's id.
     */
    public static void fast(MainActivity a) {
        Session.requireProfiles(a.db);
        a.page("تخصيص واجهة المفرق السريعة", "الخدمة التي ينفذها كل زر في المفرق");
        LinearLayout card = Ui.card(a.body, "اختر الخدمة لكل زر");
        final java.util.List<JSONObject> profiles = a.db.profiles();
        String[] names = new String[profiles.size()];
        for (int i = 0; i < names.length; i++) names[i] = profiles.get(i).optString("name");
        // Each slot is {setting key, button label, default profile id used when nothing is
        // stored}.
        for (String[] slot : new String[][]{{"profile1","MTN وحدات","4"},{"profile2","MTN فواتير","5"},{"profile7","MTN كاش","100003"},{"profile3","Syriatel وحدات","6"},{"profile4","Syriatel فواتير","7"},{"profile5","Syriatel كاش","100001"}}) {
            // The spinner starts on the profile whose id matches the stored or default value; with
            // no match it stays on index 0, and nothing is written until a selection callback
            // stores one.
            String saved = a.db.setting(slot[0], slot[2]); int selected = 0;
            // If several profiles share the id, the last match wins, because the loop keeps
            // overwriting selected.
            for (int i = 0; i < profiles.size(); i++) if (profiles.get(i).optString("id").equals(saved)) selected = i;
            Spinner spinner = Ui.spinner(card, "زر " + slot[1], names, selected);
            spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                public void onNothingSelected(android.widget.AdapterView<?> parent) { }
                // Spinner calls this listener when it first lays out as well as on user picks, so
                // equal ids are filtered out before anything is written.
                public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                    String chosen = profiles.get(position).optString("id");
                    // Skips both the permission check and the write when the chosen id is already
                    // stored, so the initial callback on an unchanged slot writes nothing.
                    if (chosen.equals(a.db.setting(slot[0], slot[2]))) return;
                    // Errors are shown with Ui.error here because this callback is run by the
                    // framework, which would not report them to the user.
                    try { Session.requireProfiles(a.db); a.db.putSetting(slot[0], chosen); } catch (Exception exception) { Ui.error(a, exception); }
                }
            });
        }
    }

    /**
     * Two-option radio row for which fast interface opens at start-up. The choice is applied
     * through HomeActivity.applyStartChoice as soon as it changes.
     */
    static void startChoice(MainActivity a, LinearLayout card) {
        Ui.label(card, "الواجهة السريعة عند فتح التطبيق").setTextColor(Ui.NAVY);
        RadioGroup group = new RadioGroup(a);
        group.setOrientation(LinearLayout.HORIZONTAL);
        group.setLayoutDirection(android.util.LayoutDirection.RTL);
        boolean fast = a.db.enabled("fastfirst", true);
        // Only the first button is kept; with two exclusive options, its checked state is enough
        // to tell the choice.
        RadioButton fastButton = radio(group, "المفرق", fast);
        radio(group, "الجملة", !fast);
        card.addView(group, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The listener is attached after both radios have their initial state, so building the row
        // does not trigger a save.
        group.setOnCheckedChangeListener((r, id) -> {
            try {
                Session.requireAdmin();
                // fastButton.isChecked() is read inside the callback, so it already reflects the
                // new selection.
                HomeActivity.applyStartChoice(a.db, fastButton.isChecked());
            }
            catch (Exception error) { Ui.error(a, error); }
        });
    }

    /**
     * Builds one radio button sized to share the group width equally (width 0, weight 1) and adds
     * it to the group.
     */
    private static RadioButton radio(RadioGroup group, String text, boolean checked) {
        RadioButton button = new RadioButton(group.getContext());
        // RadioGroup tracks its checked child by view id, so each generated button needs its own
        // unique id.
        button.setId(View.generateViewId());
        button.setText(text);
        button.setTypeface(Ui.font(group.getContext(), false));
        button.setTextColor(Ui.NAVY);
        button.setTextSize(15);
        button.setMinHeight(Ui.dp(group.getContext(), 44));
        group.addView(button, new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT, 1));
        // The checked state is set after the button joins the group, so the group's one-checked
        // rule applies to it.
        button.setChecked(checked);
        return button;
    }

    /**
     * Draws the carrier logo and a "SIM slot" label, then a two-button radio group where child
     * index 0 is the first SIM and index 1 the second. A saved value other than 0 or 1 leaves
     * neither button checked. The save runnable in lines reads the slot back from the checked
     * child's position.
     */
    private static RadioGroup simChoice(LinearLayout parent, MainActivity a, String line, int saved) {
        LinearLayout heading = Ui.row(parent);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(a);
        // Any line key other than "syr" gets the other carrier's logo and description.
        String logoName = line.equals("syr") ? "carrier_syriatel" : "carrier_mtn";
        // The drawable is looked up by name at run time rather than through a compiled resource
        // constant.
        logo.setImageResource(a.getResources().getIdentifier(logoName, "drawable", a.getPackageName()));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription(line.equals("syr") ? "Syriatel" : "MTN");
        heading.addView(logo, new LinearLayout.LayoutParams(Ui.dp(a,84), Ui.dp(a,40)));
        TextView label = Ui.text(a, "مكان الشريحة", 15, Ui.NAVY);
        label.setTypeface(Ui.font(a, true));
        label.setPadding(Ui.dp(a,10),0,Ui.dp(a,10),0);
        heading.addView(label);
        RadioGroup group = new RadioGroup(a);
        group.setOrientation(LinearLayout.HORIZONTAL);
        group.setLayoutDirection(android.util.LayoutDirection.RTL);
        radio(group, "الشريحة الأولى", saved == 0); radio(group, "الشريحة الثانية", saved == 1);
        parent.addView(group, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return group;
    }

    /**
     * Password-style numeric field with a show/hide checkbox and a status line. The status comes
     * from the saved flag passed in, not from the field's text, so it only changes after a save
     * and re-render.
     */
    private static EditText secret(LinearLayout parent, String title, String hint, boolean saved, String incoming) {
        // A null incoming value is shown as an empty field.
        EditText field = Ui.input(parent, title, incoming == null ? "" : incoming, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setHint(hint);
        field.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
        CheckBox showSecret = Ui.box(parent, "إظهار الرمز", false);
        showSecret.setOnCheckedChangeListener((button, show) -> {
            // Changing the transformation method resets the cursor, so its end position is saved
            // first.
            int end = field.getSelectionEnd();
            field.setTransformationMethod(show ? null : android.text.method.PasswordTransformationMethod.getInstance());
            // The saved cursor is put back, clamped to the text length. Example: cursor at 4 in a
            // 4-digit field stays at 4; a negative value becomes 0.
            field.setSelection(Math.max(0, Math.min(end, field.length())));
        });
        TextView status = Ui.label(parent, saved ? "✓ مضبوط" : "غير مضبوط بعد");
        status.setTextSize(12);
        status.setTextColor(saved ? Ui.TEAL : ShopTools.RED);
        return field;
    }

    /**
     * The setting key is stored as the view's tag so the shared save loop can write each checkbox
     * without knowing which one it is.
     */
    private static CheckBox shown(LinearLayout parent, MainActivity a, String key, String title) {
        CheckBox box = Ui.box(parent, title, a.db.enabled(key, true));
        box.setTag(key);
        return box;
    }

    /**
     * Carrier setup page with a retail tab and a wholesale tab. It shows SIM slot, secret code and
     * distributor code for each carrier, plus which services appear on the chosen tab. Unlike the
     * main settings page, edits here only mark the page unsaved; the single save runnable writes
     * everything, and it is registered with a.trackUnsaved.
     */
    public static void lines(MainActivity a) {
        Session.requireProfiles(a.db);
        // A missing or different "tab" extra means the retail tab.
        boolean wholesale = "wholesale".equals(a.getIntent().getStringExtra("tab"));
        a.page("إعدادات التحويل", "الشرائح والرموز السرية والخدمات الظاهرة");
        LinearLayout top = Ui.row(a.body);
        int soft = SOFT_PRICE;
        // Switching tab goes through a.leave, relaunches MainActivity with page and tab extras,
        // then finishes this instance, so the page is built again for the other tab.
        Ui.action(top, "المفرق", wholesale ? soft : Ui.TEAL, wholesale ? Ui.NAVY : android.graphics.Color.WHITE, 46, () -> a.leave(() -> { a.startActivity(new android.content.Intent(a, MainActivity.class).putExtra("page", "lines").putExtra("tab", "retail")); a.finish(); }));
        Ui.action(top, "الجملة", wholesale ? Ui.TEAL : soft, wholesale ? android.graphics.Color.WHITE : Ui.NAVY, 46, () -> a.leave(() -> { a.startActivity(new android.content.Intent(a, MainActivity.class).putExtra("page", "lines").putExtra("tab", "wholesale")); a.finish(); }));
        Ui.action(top, "مخصصة", soft, Ui.NAVY, 46, () -> a.leave(() -> a.open("profiles")));
        Ui.label(a.body, "عدّل ما تريد ثم اضغط «حفظ التعديلات» في أسفل الشاشة.");

        LinearLayout syr = Ui.card(a.body, "");
        RadioGroup syrSim = simChoice(syr, a, "syr", a.db.carrierSim(true));
        // carrierReady(true, false) supplies the "set / not set yet" status; the field is
        // prefilled with the stored code.
        EditText syrPin = secret(syr, "الرمز السري للشريحة", "الرمز هنا", a.db.carrierReady(true, false), a.db.syriatelPin());
        EditText syrCode = Ui.number(syr, "كود الموزع", a.db.carrierCode(true)); syrCode.setHint("الكود");
        // One list collects the visibility checkboxes of both carriers. Its keys differ by tab, so
        // a save only writes the keys of the tab on screen.
        java.util.List<CheckBox> shownServices = new java.util.ArrayList<>();
        LinearLayout syrServices = Ui.row(syr);
        if (wholesale) {
            shownServices.add(shown(syrServices, a, "showSyriatelUnitWholesale", "وحدات"));
            shownServices.add(shown(syrServices, a, "showSyriatelCashWholesale", "كاش"));
        } else {
            shownServices.add(shown(syrServices, a, "showSyriatelCashRetail", "إظهار الكاش في الواجهة"));
            shownServices.add(shown(syrServices, a, "showSyriatelFoateerRetail", "إظهار الفواتير"));
        }

        LinearLayout mtn = Ui.card(a.body, "");
        RadioGroup mtnSim = simChoice(mtn, a, "mtn", a.db.carrierSim(false));
        EditText mtnPin = secret(mtn, "الرمز السري لشريحة التحويل", "الرمز", a.db.carrierReady(false, false), a.db.mtnPin(false));
        EditText mtnCode = Ui.number(mtn, "كود الموزع", a.db.carrierCode(false)); mtnCode.setHint("الكود");
        // This carrier has a separate cash code; the save passes it as the last configureCarrier
        // argument, while the syr carrier gets "".
        EditText mtnCashPin = secret(mtn, "الرمز السري الخاص بالكاش", "الرمز", a.db.carrierReady(false, true), a.db.mtnPin(true));
        LinearLayout mtnServices = Ui.row(mtn);
        if (wholesale) {
            shownServices.add(shown(mtnServices, a, "showMtnUnitWholesale", "وحدات"));
            shownServices.add(shown(mtnServices, a, "showMtnCashWholesale", "كاش"));
            shownServices.add(shown(mtnServices, a, "showMtnFoateerWholesale", "فواتير"));
        } else {
            shownServices.add(shown(mtnServices, a, "showMtnCashRetail", "إظهار الكاش في الواجهة"));
            shownServices.add(shown(mtnServices, a, "showMtnFoateerRetail", "إظهار الفواتير"));
        }
        Ui.button(a.body, "لتمييز العمليات الناجحة والفاشلة - اضغط هنا",
                () -> CarrierResponseService.explain(a));

        // One-element array so the lambda below can see the flag set later. It stays false while
        // the page is built, so callbacks from lowBalanceCard during setup do not mark the page
        // unsaved.
        boolean[] editsArmed = new boolean[1];
        // The returned runnable saves the low-balance card and is called from the shared save.
        Runnable lowBalance = ShopTools.lowBalanceCard(a, () -> { if (editsArmed[0]) a.setUnsaved(true); });

        // Fills the code fields from the phone's contacts after a warning dialog. The values are
        // only put into the fields; nothing is stored until the user saves.
        Ui.button(a.body, "اكتشاف اعدادات الشرائح تلقائيا", () -> new Ui.Dialog(a)
                .setTitle("قراءة الرمز السري وكود الموزع من الشرائح")
                .setMessage("انتباه !!\nاستخدم هذه الميزة إذا كنت تستخدم التطبيق لأول مرة فقط.\nتُقرأ رموز الشركة المحفوظة في جهات الاتصال على هذا الهاتف فقط، ولا تُرسل لأي جهة. راجع القيم ثم اضغط حفظ.")
                .setNegativeButton("الغاء", null)
                .setPositiveButton("متابعة", (d, w) -> a.withContacts(() -> {
                    // a.withContacts wraps the read of contact numbers that SimDetect.parse scans.
                    // Index 0 fills the syr code, 1 the syr distributor code and 2 the other
                    // carrier's code.
                    String[] found = SimDetect.parse(a.contactNumbers());
                    // Empty results leave the field untouched, so values already typed are not
                    // erased.
                    if (!found[0].isEmpty()) syrPin.setText(found[0]);
                    if (!found[1].isEmpty()) syrCode.setText(found[1]);
                    if (!found[2].isEmpty()) mtnPin.setText(found[2]);
                    // Counts every non-empty entry of the parsed array and reports the count, or
                    // says none was found when it is 0.
                    int filled = 0; for (String v : found) if (!v.isEmpty()) filled++;
                    Ui.message(a, "اكتشاف إعدادات الشرائح", filled == 0
                            ? "لم يُعثر على رموز الشركة في جهات الاتصال. أدخلها يدوياً."
                            : "عُبّئت " + filled + " قيمة. راجعها ثم اضغط «حفظ الإعدادات».");
                })).show());

        // Card for the start interface and sending options. None of these controls saves by
        // itself; each only marks the page unsaved.
        LinearLayout mode = Ui.card(a.body, "");
        LinearLayout defaultRow = Ui.row(mode);
        defaultRow.setGravity(Gravity.CENTER_VERTICAL);
        defaultRow.addView(Ui.text(a, "الواجهة الافتراضية", 15, Ui.NAVY));
        RadioGroup defaultStart = new RadioGroup(a);
        defaultStart.setOrientation(LinearLayout.HORIZONTAL);
        defaultStart.setLayoutDirection(android.util.LayoutDirection.RTL);
        boolean fastDefault = a.db.enabled("fastfirst", true);
        RadioButton fastStart = radio(defaultStart, "المفرق", fastDefault);
        radio(defaultStart, "الجملة", !fastDefault);
        defaultRow.addView(defaultStart, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The wholesale-only option matters only when the start interface is wholesale.
        CheckBox onlyWholesale = Ui.check(mode, "عرض خدمات الجملة فقط", a.db.enabled("showOnlyWholesale", true));
        // The box is hidden in retail start mode, but its state is still saved by save[0].
        onlyWholesale.setVisibility(fastDefault ? View.GONE : View.VISIBLE);
        // Changing the start choice shows or hides the wholesale-only box and marks the page
        // unsaved; the actual apply happens in save.
        defaultStart.setOnCheckedChangeListener((r, id) -> {
            onlyWholesale.setVisibility(fastStart.isChecked() ? View.GONE : View.VISIBLE);
            a.setUnsaved(true);
        });
        CheckBox balanceAfter = Ui.check(mode, "تحديث الرصيد تلقائيا بعد طلبه من الشركة", a.db.enabled("updatebalance", true));
        // The initial state comes from TransferEngine.phoneDialog, and the save stores it under
        // "use_phone_dialog".
        CheckBox phoneDial = Ui.check(mode, "إرسال الطلب عبر شاشة الاتصال", TransferEngine.phoneDialog(a.db));
        CheckBox autoBalance = Ui.check(mode, "فحص الرصيد تلقائياً بعد التحويل إذا ما ذكره رد الشركة", a.db.enabled("auto_balance_after_transfer", true));
        Ui.label(mode, "عند إلغائه يُرسل الطلب مباشرة من Android 8 فما فوق، وقد لا تدعمه بعض الهواتف.");
        // Remembered per-SIM account answers live in a private SharedPreferences file; the reset
        // button only appears when that file holds any entry.
        android.content.SharedPreferences asked = a.getSharedPreferences("sim_account", android.content.Context.MODE_PRIVATE);
        if (!asked.getAll().isEmpty()) {
            // Array holder so the click lambda can hide the very button it belongs to.
            final Button[] reset = new Button[1];
            reset[0] = Ui.button(mode, "إعادة السؤال عن حساب كل شريحة عند الإرسال", () -> {
                // Clears every remembered answer at once, then hides the button since there is
                // nothing left to reset.
                asked.edit().clear().apply();
                reset[0].setVisibility(View.GONE);
                android.widget.Toast.makeText(a, "سيُسأل عن حساب الشريحة في الطلب القادم",
                        android.widget.Toast.LENGTH_LONG).show();
            });
        }

        // شريط الحفظ اللاصق.
        LinearLayout bar = Ui.stickyBar(a, a.body);
        // حفظ مشترك لكل حقول الشاشة.
        final Runnable[] save = new Runnable[1];
        // Array holders let the lambdas refer to the save runnable and button created after them.
        final TextView[] saveButton = new TextView[1];
        // Writes every field of the page in a fixed order: both carriers, visibility switches,
        // start choice, mode switches, then the low-balance card. Writes are not undone if a later
        // step throws. setUnsaved(false) is reached only when every step succeeds.
        save[0] = () -> {
            Session.requireProfiles(a.db);
            try {
                // The SIM slot is the position of the checked radio within its group (0 or 1);
                // with nothing checked the lookup gives -1, which is what gets passed.
                a.db.configureCarrier(true, syrSim.indexOfChild(syrSim.findViewById(syrSim.getCheckedRadioButtonId())), Ui.value(syrPin), Ui.value(syrCode), "");
                a.db.configureCarrier(false, mtnSim.indexOfChild(mtnSim.findViewById(mtnSim.getCheckedRadioButtonId())), Ui.value(mtnPin), Ui.value(mtnCode), Ui.value(mtnCashPin));
                for (CheckBox box : shownServices) a.db.putSetting((String) box.getTag(), box.isChecked() ? "1" : "0");
                HomeActivity.applyStartChoice(a.db, fastStart.isChecked());
                a.db.putSetting("showOnlyWholesale", onlyWholesale.isChecked() ? "1" : "0");
                a.db.putSetting("updatebalance", balanceAfter.isChecked() ? "1" : "0");
                a.db.putSetting("use_phone_dialog", phoneDial.isChecked() ? "1" : "0");
                a.db.putSetting("auto_balance_after_transfer", autoBalance.isChecked() ? "1" : "0");
                lowBalance.run();
            } catch (RuntimeException invalid) {
                throw invalid;
            } catch (Exception failed) {
                throw new IllegalStateException(failed.getMessage(), failed);
            }
            a.setUnsaved(false);
        };
        // Saves, then re-renders so the status lines under each code show the newly stored state
        // before the confirmation message.
        Runnable saveAndConfirm = () -> {
            save[0].run();
            a.render();
            Ui.message(a, "إعدادات التحويل",
                    "تم حفظ الإعدادات. تظهر «✓ مضبوط» تحت كل رمز محفوظ.");
        };
        // The button starts in its saved state; trackUnsaved ties it to the save runnable and the
        // unsaved flag.
        saveButton[0] = Ui.action(bar, "محفوظ ✓", SOFT_PRICE,
                Ui.TEAL, 52, saveAndConfirm);
        saveButton[0].setTextSize(17);
        a.trackUnsaved(save[0], saveButton[0]);
        // Armed only after tracking is set up, so only changes made after this point count as
        // unsaved edits.
        editsArmed[0] = true;
        // أي تعديل يحوّل الزر إلى «حفظ التعديلات».
        Runnable dirty = () -> a.setUnsaved(true);
        // Change listeners are attached after the fields are prefilled, so the initial values do
        // not mark the page dirty.
        for (EditText field : new EditText[]{syrPin, syrCode, mtnPin, mtnCode, mtnCashPin})
            Ui.changes(field, dirty);
        // Listeners are added here, after simChoice built the groups, so the initial checked state
        // is not counted as an edit.
        for (RadioGroup group : new RadioGroup[]{syrSim, mtnSim})
            group.setOnCheckedChangeListener((ignored, id) -> a.setUnsaved(true));
        // Covers all checkboxes of the page except the start radio group, which already has its
        // own listener above.
        java.util.List<CheckBox> allToggles = new java.util.ArrayList<>(shownServices);
        allToggles.add(onlyWholesale);
        allToggles.add(balanceAfter);
        allToggles.add(phoneDial);
        allToggles.add(autoBalance);
        for (CheckBox toggle : allToggles)
            toggle.setOnCheckedChangeListener((ignored, checked) -> a.setUnsaved(true));
        // Navigation row; the admin-only pages check permission inside the leave callback, after
        // a.leave has run.
        LinearLayout nav = Ui.row(a.body);
        Ui.action(nav, "أسعار الرصيد", soft, Ui.NAVY, 56,
                () -> a.leave(() -> { Session.requireAdmin(); a.open("prices"); })).setTextSize(13);
        Ui.action(nav, "إعدادات وصلاحيات", soft, Ui.NAVY, 56,
                () -> a.leave(() -> { Session.requireAdmin(); a.open("settings"); })).setTextSize(13);
        Ui.action(nav, "أسماء الزبائن", soft, Ui.NAVY, 56,
                () -> a.leave(() -> a.open("customers"))).setTextSize(13);
        Ui.action(nav, "صيانة البيانات", soft, Ui.NAVY, 56,
                () -> a.leave(() -> a.startActivity(new android.content.Intent(a, BackupActivity.class)))).setTextSize(13);
    }

    /**
     * Lists each service profile with its SIM, whether its template is ready, the last saved
     * balance, and actions to configure, edit, query balance or hide it.
     */
    public static void profiles(MainActivity a) {
        Session.requireProfiles(a.db);
        a.page("الخدمات المخصصة", "نماذج USSD لكل خدمة، وإضافة خدمة جديدة");
        Ui.button(a.body, "‹ إعدادات التحويل (الشرائح والرموز)", () -> a.open("lines"));
        Ui.button(a.body, "إضافة خدمة مخصصة", () -> editProfile(a, new JSONObject()));
        for (JSONObject p : a.db.profiles()) {
            LinearLayout c = Ui.card(a.body, p.optString("name"));
            // A template counts as ready once no $ or & placeholder is left. Example:
            // "*150*$$$$$*p*m#" still needs a line code; "*150*1234*p*m#" is ready.
            boolean ready = !p.optString("value").contains("$") && !p.optString("value").contains("&");
            // The stored SIM index is 0-based, so 1 is added for display.
            Ui.label(c, "الشريحة " + (p.optInt("sim") + 1) + " · " + (ready ? "الرمز مضبوط" : "يلزم إعداد رمز الخط"));
            JSONObject balanceRow = a.db.one("SELECT amount FROM balances WHERE profile_id=?", p.optString("id"));
            // a.db.one returns an object without "amount" when the profile has no balance row, and
            // in that case the label is skipped.
            if (balanceRow.has("amount")) Ui.label(c, "آخر رصيد محفوظ: " + balanceRow.optString("amount"));
            Ui.button(c, "إعداد الرمز ومعرّف الخط", () -> configure(a, p));
            Ui.button(c, "تعديل الخدمة والتسعيرة", () -> editProfile(a, p));
            Ui.button(c, "استعلام عن الرصيد", () -> TransferEngine.query(a, p, p.optString("balance"),
                    (function, message) -> a.showQueryResult(message)));
            // The key starts with "hide_profile_", so toggle checks only the profiles permission
            // for it.
            toggle(a, c, "hide_profile_" + p.optLong("id"), "إخفاء من واجهة التحويل", false);
        }
    }
    /**
     * Dialog that writes a line secret and a line id into a profile's transfer and balance
     * templates through CommandTemplate.configure, then stores the id under "line_<profile id>".
     */
    private static void configure(MainActivity a, JSONObject p) {
        Session.requireProfiles(a.db);
        LinearLayout box = Ui.column(a);
        EditText secret = Ui.input(box, "الرمز السري للخط", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        EditText label = Ui.words(box, "معرّف الخط — عند طلبه في نموذج الخدمة", a.db.setting("line_" + p.optLong("id"), ""));
        Ui.label(box, "يُحفظ الرمز على جهازك، ولا يُرسل إلى خادم التفعيل. للخدمة المضبوطة مسبقاً استخدم تعديل النموذج لتغيير رمزها.");
        Ui.dialog(a, "إعداد " + p.optString("name"), box, "حفظ", () -> {
            String value = CommandTemplate.configure(p.optString("value"), Ui.value(secret), Ui.value(label));
            String balance = CommandTemplate.configure(p.optString("balance"), Ui.value(secret), Ui.value(label));
            // If the transfer template came back unchanged and has no $ left, there was nothing to
            // fill, so the save is refused and the template must be edited instead.
            if (value.equals(p.optString("value")) && !value.contains("$"))
                throw new IllegalArgumentException("الخدمة مضبوطة مسبقاً. عدّل النموذج أو استخدم تغيير رمز الشركة");
            // Both templates are updated together, so the balance query uses the same secret and
            // line id.
            a.db.update("profile", p.optLong("id"), DataStore.object("value", value, "balance", balance));
            a.db.putSetting("line_" + p.optLong("id"), Numbers.latin(Ui.value(label)));
            a.render();
        });
    }

    /**
     * لوحة مفاتيح USSD مشتركة بين نموذج التحويل ونموذج الرصيد؛ تكتب في آخر
     * حقل حصل على التركيز.
     */
    static void keypad(LinearLayout card, EditText value, EditText balance) {
        // Holds the last focused field; it starts on the transfer template, so keys typed before
        // any focus go there.
        final EditText[] focused = {value};
        value.setOnFocusChangeListener((v, focus) -> { if (focus) focused[0] = value; });
        balance.setOnFocusChangeListener((v, focus) -> { if (focus) focused[0] = balance; });
        // 4 × 4 grid: digits, * and #, then three placeholder keys and delete.
        String[][] keys = {
                {"1", "2", "3", "*"}, {"4", "5", "6", "#"},
                {"7", "8", "9", "0"},
                {"الكود", "المبلغ", "الرقم", "حذف"}
        };
        for (String[] line : keys) {
            LinearLayout row = Ui.row(card);
            for (String key : line) {
                Ui.action(row, key, SOFT_PRICE, Ui.NAVY, 42, () -> {
                    EditText target = focused[0];
                    String mark = key;
                    // getSelectionStart is -1 when the field has no cursor, so it is clamped to 0;
                    // end is raised to at least start, so a reversed selection becomes a plain
                    // insert at start.
                    int start = Math.max(0, target.getSelectionStart());
                    int end = Math.max(start, target.getSelectionEnd());
                    android.text.Editable text = target.getText();
                    // Delete removes the selection when there is one, else one character before
                    // the cursor; at position 0 with no selection it does nothing.
                    if (mark.equals("حذف")) {
                        // مفتاح الحذف يزيل المحدد أو الرمز السابق.
                        if (end > start) text.delete(start, end);
                        else if (start > 0) text.delete(start - 1, start);
                        // Returns so the delete label itself is never inserted.
                        return;
                    } else if (mark.equals("الكود")) mark = "c";
                    else if (mark.equals("المبلغ")) mark = "m";
                    else if (mark.equals("الرقم")) mark = "p";
                    // The three word keys are swapped for the single letters p, c and m the
                    // templates use. Example: with "*150*|" and the amount key, the text becomes
                    // "*150*m".
                    text.replace(start, end, mark);
                }).setTextSize(14);
            }
        }
    }

    /**
     * Add/edit dialog for a service profile; an empty JSONObject means add. The transfer template
     * is validated; quantities and prices must pass Numbers.positive, and a new profile also gets
     * its own general customer row.
     */
    private static void editProfile(MainActivity a, JSONObject p) {
        Session.requireProfiles(a.db);
        LinearLayout c = Ui.column(a);
        EditText name = Ui.words(c, "اسم الخدمة", p.optString("name"));
        EditText value = Ui.words(c, "نموذج التحويل", p.optString("value"));
        EditText balance = Ui.words(c, "نموذج استعلام الرصيد", p.optString("balance"));
        value.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
        balance.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
        keypad(c, value, balance);
        Ui.label(c, "p رقم المستلم · c كود الزبون · m الكمية · $$$$$ رمز الخط · &&&&& معرّف الخط");
        Spinner line = Ui.spinner(c, "الشريحة", new String[]{"الشريحة الأولى", "الشريحة الثانية"}, p.optInt("sim"));
        Spinner mode = Ui.spinner(c, "التسعير", new String[]{"تناسبي", "جدول أسعار"}, "g".equals(p.optString("type")) ? 1 : 0);
        EditText buyCount = Ui.number(c, "كمية الشراء المرجعية", p.optString("buy_qty", "1000"));
        EditText buyTotal = Ui.number(c, "سعر شراء الكمية", p.optString("buy_price", "1000"));
        EditText sellCount = Ui.number(c, "كمية البيع المرجعية", p.optString("sale_qty", "1000"));
        EditText sellTotal = Ui.number(c, "سعر بيع الكمية", p.optString("sale_price", "1000"));
        EditText lowBalance = Ui.number(c, "حد تنبيه الرصيد", p.optString("lowbalance", "0"));
        EditText order = Ui.number(c, "ترتيب الظهور", p.optString("theorder", "9999"));
        Ui.dialog(a, "الخدمة", c, "حفظ", () -> {
            // The template is normalized with Numbers.latin before validation, and the normalized
            // text is what gets stored.
            String normalizedValue = Numbers.latin(Ui.value(value));
            // The transfer template must start with *, end with #, use only digits, *, p, c, m, $
            // and &, and contain m. Example: "*150*1*p*m#" passes; "*150*1*p#" fails (no m);
            // "150*m#" fails (no leading *).
            if (Ui.value(name).isEmpty() || !normalizedValue.matches("\\*[0-9*pcm$&]+#") || !normalizedValue.contains("m"))
                throw new IllegalArgumentException("تحقق من اسم الخدمة ونموذج USSD");
            // Tier pricing is stored as type "g" and proportional as "f"; lowbalance and theorder
            // go through intValueExact, so fractions are rejected.
            JSONObject values = DataStore.object("name", Ui.value(name), "value", normalizedValue, "balance", Numbers.latin(Ui.value(balance)), "sim", line.getSelectedItemPosition(), "type", mode.getSelectedItemPosition() == 1 ? "g" : "f", "buy_qty", Numbers.text(Numbers.positive(Ui.value(buyCount))), "buy_price", Numbers.text(Numbers.positive(Ui.value(buyTotal))), "sale_qty", Numbers.text(Numbers.positive(Ui.value(sellCount))), "sale_price", Numbers.text(Numbers.positive(Ui.value(sellTotal))), "lowbalance", Numbers.decimal(Ui.value(lowBalance)).intValueExact(), "theorder", Numbers.decimal(Ui.value(order)).intValueExact());
            // Having an "id" decides update versus insert.
            if (p.has("id")) a.db.update("profile", p.optLong("id"), values); else {
                // The profile is inserted first because its new id is stored in the customer row's
                // phonecall column; the customer id is then written back as the profile's
                // publicid.
                long profileId = a.db.insert("profile", values); long customerId = a.db.insert("main", DataStore.object("name", "زبون عام", "phone", "", "code", "", "phonecall", profileId));
                a.db.update("profile", profileId, DataStore.object("publicid", customerId));
            }
            a.render();
        });
    }

    /**
     * Lists one collapsible price card per profile. The "open_profile" intent extra, set by
     * reopen, picks which card starts expanded.
     */
    public static void prices(MainActivity a) {
        Session.requireAdmin();
        a.page("أسعار الرصيد", "لكل خدمة: «فئات» من جدول الفئات، أو «حر» بسعر تحدده أنت");
        Ui.button(a.body, "الحصول على الأسعار المحدثة من السيرفر", () -> downloadPrices(a));
        Ui.label(a.body, "اضغط على اسم الخدمة لفتح أسعارها.");
        String opened = a.getIntent().getStringExtra("open_profile");
        for (JSONObject profile : a.db.profiles())
            priceCard(a, profile, String.valueOf(profile.optLong("id")).equals(opened));
    }

    /**
     * Small muted label added at its natural width, used before each price field.
     */
    private static TextView smallLabel(MainActivity a, LinearLayout parent, String text) {
        TextView label = Ui.text(a, text, 12, Ui.MUTED);
        label.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return label;
    }

    /**
     * Decimal number field laid out left-to-right so digits read naturally inside the
     * right-to-left layout.
     */
    private static EditText priceField(LinearLayout parent, String value) {
        EditText field = Ui.field(parent, "", value, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 15);
        field.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
        return field;
    }

    /**
     * بطاقة تسعير مدمجة وقابلة للطي لخدمة واحدة: نوع التسعير وأسعار الشراء
     * والبيع وجدول الفئات.
     */
    static void priceCard(MainActivity a, JSONObject profile, boolean opened) {
        // Inner steps: the header row holds a clickable title and the mode radios, then the
        // collapsible fields, loaded-on-demand tiers and a save button.
        LinearLayout card = Ui.card(a.body, "");
        card.setPadding(Ui.dp(a, 12), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 8));
        card.setContentDescription("أسعار " + profile.optString("name"));

        LinearLayout head = Ui.row(card);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Ui.text(a, "", 16, Ui.NAVY);
        title.setTypeface(Ui.font(a, true));
        title.setTextDirection(android.view.View.TEXT_DIRECTION_RTL);
        head.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        RadioGroup modeRow = new RadioGroup(a);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        // "g" in the stored type means tier pricing; anything else means free pricing.
        boolean tierMode = "g".equals(profile.optString("type"));
        RadioButton tiered = radio(modeRow, "فئات", tierMode);
        RadioButton free = radio(modeRow, "حر", !tierMode);
        // Replaces the equal-weight params from radio() so the two buttons take only their text
        // width in the header.
        for (RadioButton button : new RadioButton[]{tiered, free})
            button.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT));
        head.addView(modeRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout fields = Ui.column(a);
        card.addView(fields);
        LinearLayout first = Ui.row(fields); first.setGravity(Gravity.CENTER_VERTICAL);
        smallLabel(a, first, "عدد الوحدات"); EditText buyCount = priceField(first, profile.optString("buy_qty", "1000"));
        smallLabel(a, first, "سعر شرائها"); EditText buyTotal = priceField(first, profile.optString("buy_price", "1000"));
        LinearLayout second = Ui.row(fields); second.setGravity(Gravity.CENTER_VERTICAL);
        smallLabel(a, second, "عدد الوحدات"); EditText sellCount = priceField(second, profile.optString("sale_qty", "1000"));
        smallLabel(a, second, "سعر مبيعها"); EditText sellTotal = priceField(second, profile.optString("sale_price", "1000"));

        // الفئات في طيّ ثان داخل البطاقة، فلا تُحمَّل قاعدة البيانات قبل الطلب.
        LinearLayout tiers = Ui.column(a);
        // Created with an empty action; its click listener is replaced below once refreshTiers
        // exists.
        Button toggleTiers = Ui.button(fields, "تفاصيل الفئات", () -> { });
        fields.addView(tiers);
        // Rebuilds the tier list from the gain table for this profile, sorted by qty. The add
        // button is always placed last, even when the list is empty.
        Runnable refreshTiers = () -> {
            tiers.removeAllViews();
            java.util.List<JSONObject> rows = a.db.rows("SELECT * FROM gain WHERE profile=? ORDER BY qty",
                    profile.optString("id"));
            if (rows.isEmpty()) Ui.label(tiers, "لا توجد فئات بعد لهذه الخدمة.");
            for (JSONObject row : rows) {
                LinearLayout line = Ui.row(tiers);
                line.setGravity(Gravity.CENTER_VERTICAL);
                line.addView(Ui.text(a, Numbers.text(Numbers.decimal(row.optString("qty"))) + "  ←  "
                        + Numbers.text(Numbers.decimal(row.optString("price"))), 15, Ui.NAVY),
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                Ui.action(line, "تعديل", SOFT_PRICE, Ui.TEAL, 36,
                        () -> priceRow(a, profile, row)).setTextSize(13);
                Ui.action(line, "حذف", SOFT_PRICE, ShopTools.RED, 36, () ->
                        Ui.confirm(a, "حذف الفئة", "حذف هذه الفئة من خدمة «"
                                + profile.optString("name") + "»؟", () -> {
                            // Deleting through reopen re-renders the page with this card expanded
                            // again.
                            a.db.delete("gain", AccountsScreen.id(row));
                            reopen(a, profile);
                        })).setTextSize(13);
            }
            Ui.button(tiers, "إضافة فئة", true, () -> priceRow(a, profile, new JSONObject()));
        };
        // The tier rows are loaded only when the list is being opened, not when it closes.
        toggleTiers.setOnClickListener(v -> {
            boolean show = tiers.getVisibility() != View.VISIBLE;
            if (show) refreshTiers.run();
            tiers.setVisibility(show ? View.VISIBLE : View.GONE);
        });
        // Tiers start open only for the card that was reopened and is in tier mode, and only then
        // are they loaded during build.
        tiers.setVisibility(opened && tierMode ? View.VISIBLE : View.GONE);
        if (opened && tierMode) refreshTiers.run();

        // The type and buy price are always saved. Sale quantity and price are written only in
        // free mode, so switching to tiers leaves the stored sale values untouched.
        Ui.button(fields, "حفظ التغييرات", true, () -> {
            boolean useTiers = tiered.isChecked();
            JSONObject data = DataStore.object("type", useTiers ? "g" : "f",
                    "buy_qty", Numbers.text(Numbers.positive(Ui.value(buyCount))),
                    "buy_price", Numbers.text(Numbers.positive(Ui.value(buyTotal))));
            a.db.update("profile", profile.optLong("id"), data);
            if (!useTiers) a.db.update("profile", profile.optLong("id"),
                    DataStore.object("sale_qty", Numbers.text(Numbers.positive(Ui.value(sellCount))),
                            "sale_price", Numbers.text(Numbers.positive(Ui.value(sellTotal)))));
            Ui.message(a, "أسعار الرصيد", "تم حفظ أسعار «" + profile.optString("name") + "».");
            reopen(a, profile);
        });

        // Tier mode hides the sale row and shows the tiers button; free mode hides the button and
        // any open tier list.
        Runnable applyMode = () -> {
            boolean useTiers = tiered.isChecked();
            second.setVisibility(useTiers ? View.GONE : View.VISIBLE);
            toggleTiers.setVisibility(useTiers ? View.VISIBLE : View.GONE);
            if (!useTiers) tiers.setVisibility(View.GONE);
        };
        // The arrow follows whether the fields are expanded.
        Runnable drawTitle = () -> {
            boolean expanded = fields.getVisibility() == View.VISIBLE;
            title.setText((expanded ? "▲  " : "▼  ") + profile.optString("name"));
        };
        // Picking a mode expands the card so the matching fields are visible; the mode is stored
        // only when save is pressed.
        modeRow.setOnCheckedChangeListener((group, id) -> { fields.setVisibility(View.VISIBLE); applyMode.run(); drawTitle.run(); });
        title.setOnClickListener(v -> {
            fields.setVisibility(fields.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            drawTitle.run();
        });
        // Initial state: visibility is set first because applyMode and drawTitle read it.
        fields.setVisibility(opened ? View.VISIBLE : View.GONE);
        applyMode.run();
        drawTitle.run();
    }

    /**
     * Stores the profile id in the current intent before re-rendering, so prices() opens this card
     * again after the rebuild.
     */
    private static void reopen(MainActivity a, JSONObject profile) {
        a.getIntent().putExtra("open_profile", String.valueOf(profile.optLong("id")));
        a.render();
    }

    /**
     * Add or edit dialog for one tier row; an empty old object means add.
     */
    private static void priceRow(MainActivity a, JSONObject profile, JSONObject old) {
        LinearLayout box = Ui.column(a); EditText qty = Ui.number(box, "عدد الوحدات", old.optString("qty")); EditText price = Ui.number(box, "سعر مبيعها", old.optString("price"));
        Ui.dialog(a, "سعر " + profile.optString("name"), box, "حفظ", () -> {
            long profileId = profile.optLong("id"); String qtyText = Numbers.text(Numbers.positive(Ui.value(qty))); String priceText = Numbers.text(Numbers.positive(Ui.value(price)));
            JSONObject values = DataStore.object("profile", profileId, "qty", qtyText, "price", priceText);
            // Duplicate quantities are found numerically with CAST AS REAL, excluding the row
            // being edited. Example: an existing "1000" and a new "1000.0" count as the same
            // quantity, so the save is refused.
            if (a.db.one("SELECT ID FROM gain WHERE profile=? AND CAST(qty AS REAL)=CAST(? AS REAL) AND ID<>?", profile.optString("id"), values.optString("qty"), "" + AccountsScreen.id(old)).has("ID"))
                throw new IllegalArgumentException("هذه الكمية موجودة في الجدول؛ عدّل سطرها بدل إضافتها مرة ثانية");
            // An id above 0 means the row already exists and is updated; otherwise a new row is
            // inserted.
            if (AccountsScreen.id(old) > 0) a.db.update("gain", AccountsScreen.id(old), values); else a.db.insert("gain", values); reopen(a, profile);
        });
    }

    /**
     * Fetches the published price catalog on a named background thread. Every result goes back
     * through runOnUiThread, and the activity is checked as still alive before any dialog.
     */
    private static void downloadPrices(MainActivity a) {
        new Thread(() -> {
            try {
                JSONObject response = Network.get(LicenseManager.server() + "/download/price.json");
                // getJSONArray throws when the key is missing, which lands in the general catch
                // below.
                JSONArray profiles = response.getJSONArray("profiles");
                // An empty array is treated as failure, with the server's errorMessage when given,
                // else a default text.
                if (profiles.length() == 0) throw new IllegalStateException(response.optString("errorMessage", "لا يوجد جدول منشور بعد"));
                a.runOnUiThread(() -> {
                    // The activity may have closed while the request ran, so no dialog is shown
                    // then.
                    if (a.isFinishing() || a.isDestroyed()) return;
                    Ui.confirm(a, "تحديث جدول الأسعار",
                            "سيُستبدل جدول أسعار المفرق المنشور للخدمات المطابقة بعدد " + profiles.length()
                                    + " صف. الأسعار الأخرى تبقى محفوظة.",
                            () -> {
                                // The catalog is replaced only after the user confirms, and then
                                // the page is rebuilt.
                                a.db.replaceCatalog(profiles);
                                a.render();
                            });
                });
            } catch (IOException failure) {
                // خلل الشبكة: رسالة توضح أن الأسعار المحفوظة لم تتغير.
                a.runOnUiThread(() -> {
                    if (a.isFinishing() || a.isDestroyed()) return;
                    Ui.message(a, "تحديث الأسعار", "تعذر الاتصال بالإنترنت أو بالسيرفر.\n\n"
                            + "أسعارك المحفوظة باقية كما هي؛ أعد المحاولة عند توفر الإنترنت.");
                });
            } catch (Exception failure) {
                // أي خلل آخر (مثلاً جدول غير منشور) يُعرض كخطأ.
                a.runOnUiThread(() -> {
                    if (a.isFinishing() || a.isDestroyed()) return;
                    Ui.error(a, failure);
                });
            }
        }, "price-download").start();
    }

    /**
     * Dialog for four kinds of carrier query: recent operations, a specific unit or cash
     * operation, and subscriber info. Which option block is shown follows the spinner, and the
     * query goes through TransferEngine.query.
     */
    public static void recentCarrier(MainActivity a, JSONObject profile) {
        LinearLayout form = Ui.column(a); Spinner mode = Ui.spinner(form, "الاستعلام", new String[]{"MTN آخر العمليات", "Syriatel وحدات — عملية محددة", "Syriatel كاش — عملية محددة", "MTN معلومات مشترك"}, 0);
        LinearLayout unitOptions = Ui.column(a); LinearLayout sharedOptions = Ui.column(a); form.addView(unitOptions); form.addView(sharedOptions);
        EditText operation = Ui.number(unitOptions, "رقم العملية — 1 هي الأحدث", "1");
        // The stored syr secret is prefilled, and the label says where it came from.
        String syrPin = a.db.syriatelPin(); EditText syrCode = Ui.number(unitOptions, "كود الموزع", a.db.carrierCode(true));
        EditText syrAccess = Ui.input(unitOptions, syrPin.isEmpty() ? "رمز سيريتل" : "رمز سيريتل — مأخوذ من إعدادات التحويل", syrPin, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        EditText subscriber = Ui.input(sharedOptions, "رقم المشترك", "", InputType.TYPE_CLASS_PHONE);
        // Indexes 1 and 2 show the operation fields; index 3 shows the subscriber field; index 0
        // needs no input.
        Runnable refreshForm = () -> { int sel = mode.getSelectedItemPosition(); unitOptions.setVisibility(sel == 1 || sel == 2 ? View.VISIBLE : View.GONE); sharedOptions.setVisibility(sel == 3 ? View.VISIBLE : View.GONE); };
        mode.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() { @Override public void onNothingSelected(android.widget.AdapterView<?> p) { } @Override public void onItemSelected(android.widget.AdapterView<?> p, android.view.View v, int i, long id) { refreshForm.run(); } });
        // Run once before showing the dialog, as the spinner callback may not fire before display.
        refreshForm.run();
        Ui.dialog(a, "العمليات الأخيرة من الشركة", form, "استعلام", () -> {
            int sel = mode.getSelectedItemPosition(); boolean syr = sel == 1 || sel == 2; String command;
            // The operation number is 1-based for the user and sent 0-based. Example: 1 gives
            // serial 0; 100 gives 99; 101 gives 100 and is refused.
            if (sel == 0) command = "*155*3#";
            else if (sel == 3) command = CommandTemplate.expand("*134*1*2*p#", Ui.value(subscriber), "", "");
            else { int serial = Numbers.positive(Ui.value(operation)).intValueExact() - 1; if (serial > 99) throw new IllegalArgumentException("رقم العملية خارج المجال"); command = CommandTemplate.configure("*150*" + (sel == 1 ? "6" : "16") + "*&&&&&*$$$$$*" + serial + "#", Ui.value(syrAccess), Ui.value(syrCode)); }
            // Indexes 1 and 2 query through profile 6; the others through profile 4.
            TransferEngine.query(a, a.db.profile(syr ? 6 : 4), command, (function, message) -> a.showQueryResult(message));
        });
    }

    /**
     * Checks a 15-digit device number through a query command. Input is normalized with
     * Numbers.latin and must be exactly 15 digits before anything is sent.
     */
    static void handsetPermit(MainActivity a) {
        LinearLayout form = Ui.column(a); EditText imei = Ui.number(form, "رقم الجهاز IMEI (15 خانة)", "");
        Ui.dialog(a, "التحقق من تصريح جوال", form, "استعلام عبر MTN", () -> { String cleaned = Numbers.latin(Ui.value(imei)); if (!cleaned.matches("[0-9]{15}")) throw new IllegalArgumentException("اكتب رقم IMEI المؤلّف من 15 خانة"); TransferEngine.query(a, a.db.profile(4), "*134*1*2*" + cleaned + "#", (function, message) -> a.showQueryResult(message)); });
    }


    /**
     * Changes or renews the syr carrier's secret code by sending a command through profile 6. The
     * stored code is updated only when the user confirms that the carrier accepted the change.
     */
    public static void changeCarrierPin(MainActivity a, JSONObject transferProfile) {
        Session.requireAdmin();
        JSONObject p = a.db.profile(6);
        LinearLayout c = Ui.column(a);
        String storedPin = a.db.syriatelPin();
        EditText code = Ui.number(c, "كود الموزع", a.db.carrierCode(true));
        EditText current = Ui.input(c, storedPin.isEmpty() ? "الرمز الحالي" : "الرمز الحالي — من إعدادات التحويل", storedPin, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        CheckBox renew = Ui.check(c, "تجديد كلمة السر بدون تغيير", false);
        LinearLayout options = Ui.column(a);
        c.addView(options);
        EditText pin = Ui.input(options, "الرمز الجديد", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        EditText confirm = Ui.input(options, "تأكيد الرمز", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Renewing hides the new-code fields because the current code is sent again as the new
        // one.
        renew.setOnCheckedChangeListener((button, checked) -> options.setVisibility(checked ? View.GONE : View.VISIBLE));
        Ui.dialog(a, "تغيير الرمز السري سيريتل", c, "مراجعة", () -> {
            String oldPin = Numbers.latin(Ui.value(current));
            // With renew on, the new code equals the old one, so the format check below applies to
            // the current code.
            String newPin = renew.isChecked() ? oldPin : Numbers.latin(Ui.value(pin));
            // The code must be 4 to 12 digits, and without renew the confirmation must match.
            // Example: "1234" confirmed as "1234" passes; "123" fails.
            if (!newPin.matches("[0-9]{4,12}") || (!renew.isChecked() && !newPin.equals(Numbers.latin(Ui.value(confirm)))))
                throw new IllegalArgumentException("تحقق من الرمز الجديد وتأكيده");
            String accessCode = Numbers.latin(Ui.value(code));
            // The new code appears twice in the command; CommandTemplate.configure fills the $
            // slot with the old code and the & slot with the distributor code.
            String command = CommandTemplate.configure("*150*4*&&&&&*$$$$$*" + newPin + "*" + newPin + "#", oldPin, accessCode);
            String title = renew.isChecked() ? "تجديد رمز سيريتل" : "تأكيد تغيير رمز الشركة";
            Ui.confirm(a, title, "سيُرسل الطلب للشركة على شريحة Syriatel رقم " + (p.optInt("sim") + 1) + ".", () -> TransferEngine.query(a, p, command, (function, message) -> {
                if (a.isFinishing() || a.isDestroyed()) return;
                // A failure, a cancel, a renewal or an unchanged code only shows the reply; only a
                // real change asks whether the stored code should follow.
                if (TransferEngine.failureTitle(message) != null || TransferEngine.queryCancelled(message) || renew.isChecked() || newPin.equals(oldPin)) { a.showQueryResult(message); return; }
                new Ui.Dialog(a).setTitle("رد الشركة").setMessage(message + "\n\nإذا نجح التغيير، حدّث الرمز في كل خدمات Syriatel الآن حتى لا تفشل التحويلات التالية.")
                        .setNegativeButton("لم ينجح", null).setPositiveButton("نجح — حدّث الرمز", (d, w) -> {
                            // The stored SIM slot is kept and only the code and distributor code
                            // are replaced; errors are shown instead of escaping the dialog
                            // callback.
                            try { a.db.configureCarrier(true, a.db.carrierSim(true), newPin, accessCode, ""); Ui.message(a, "إعدادات التحويل", "تم تحديث الرمز في خدمات Syriatel."); } catch (Exception exception) { Ui.error(a, exception); }
                        }).show();
            }));
        });
    }

}
