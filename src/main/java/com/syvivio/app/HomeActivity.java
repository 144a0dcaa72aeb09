/*
 * Builds the home screen entirely in code as a scrollable right-to-left column holding a logo, a
 * greeting, tappable tiles and info cards. onCreate passes draw to Session.enter as a callback, so
 * the layout is built only when that call runs it. Each tile carries a page key, and a tap calls
 * open, which checks LicenseManager before mapping the key to an intent. Administrator tiles
 * appear only when Session.admin() is true at the moment draw runs. The two static helpers read
 * and write the start-choice settings in a DataStore.
 */
package com.syvivio.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public final class HomeActivity extends Activity {
    private static boolean administrator() { return Session.admin(); }
    /**
     * Scales by display density and rounds to whole pixels, so 18 at density 2.0 gives 36 px and
     * at density 1.5 gives 27 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Color.parseColor throws IllegalArgumentException on a malformed string. The corner radius is
     * given in dp.
     */
    private GradientDrawable bg(String c, int r) { GradientDrawable d=new GradientDrawable(); d.setColor(Color.parseColor(c)); d.setCornerRadius(dp(r)); return d; }
    private TextView text(String s,int sp,String c){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(Color.parseColor(c));t.setGravity(Gravity.START);return t;}
    /**
     * Page keys must match the keys passed to tile in draw.
     */
    private void open(final String page) {
        // When allowOperation returns false, no tile opens anything. The feedback, license and
        // about cards skip this gate because they start their activities directly.
        if (!LicenseManager.allowOperation(this)) return;
        Intent i;
        switch (page) {
            // This key and "fast" open the same transfer page and differ only in the "mode" extra.
            case "MainActivity": i = new Intent(this, MainActivity.class).putExtra("page","transfer").putExtra("mode","wholesale"); break;
            case "fast":
                i = new Intent(this, MainActivity.class).putExtra("page","transfer").putExtra("mode","retail"); break;
            case "accountedit":
                i = new Intent(this, MainActivity.class).putExtra("page","accounts"); break;
            case "gain_detail":
                i = new Intent(this, MainActivity.class).putExtra("page","reports"); break;
            case "settingapp":
                i = new Intent(this, MainActivity.class).putExtra("page","settings"); break;
            case "backup": i = new Intent(this, BackupActivity.class); break;
            // An unmatched key crashes on the tap instead of failing silently.
            default: throw new IllegalArgumentException("صفحة غير معروفة");
        }
        startActivity(i);
    }
    /**
     * The dark text palette is used only when color equals exactly "#102B3B", compared as a
     * case-sensitive string. Every other value gets the light palette.
     */
    private LinearLayout tile(String icon,String title,String subtitle,final String page,String color) {
        LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(18),dp(18),dp(18),dp(18)); l.setBackground(bg(color,18)); l.setMinimumHeight(dp(142));
        boolean dark=color.equals("#102B3B");
        l.addView(text(icon,25,dark?"#63D8D6":"#087F8C"));
        TextView tt=text(title,17,dark?"#FFFFFF":"#153342"); tt.setTypeface(Typeface.DEFAULT,Typeface.BOLD); tt.setPadding(0,dp(14),0,dp(6)); l.addView(tt);
        l.addView(text(subtitle,11,dark?"#A9CAD7":"#708692"));
        // Screen readers hear the title and subtitle joined by a comma. The listener captures this
        // tile's page key.
        l.setClickable(true); l.setFocusable(true); l.setContentDescription(title+"، "+subtitle); l.setOnClickListener(v->open(page)); return l;
    }
    /**
     * Both tiles get width 0 and weight 1, so they split the row width equally. MATCH_PARENT
     * height stretches the shorter tile to match the taller one.
     */
    private void row(LinearLayout p,LinearLayout a,LinearLayout b) { LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        // setMargins works in absolute left and right terms. Under the root's RTL direction, a
        // sits on the right, so its left margin and b's right margin together leave a 10 dp gap
        // between the tiles.
        LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1); ap.setMargins(dp(5),0,0,0); a.setLayoutParams(ap); r.addView(a);
        LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1); bp.setMargins(0,0,dp(5),0); b.setLayoutParams(bp); r.addView(b);
        LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); rp.bottomMargin=dp(12); r.setLayoutParams(rp); p.addView(r);
    }
    /**
     * A non-null string from damagedNotice is shown as a message after Session.enter has been
     * called.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b); Session.enter(this,this::draw); String damaged=DataStore.damagedNotice(this); if(damaged!=null) Ui.message(this,"بيانات المحل",damaged); }
    /**
     * Returns true only for an administrator whose start_choice_done setting is not yet enabled. A
     * missing setting counts as false.
     */
    static boolean needsStartChoice(DataStore store){return Session.admin()&&!store.enabled("start_choice_done",false);}
    /**
     * Stores the choice as "1" or "0" under fastfirst, then sets start_choice_done to "1".
     */
    static void applyStartChoice(DataStore store,boolean fast){store.putSetting("fastfirst",fast?"1":"0");store.putSetting("start_choice_done","1");}
    private void draw(){
        // Both system bars use the same color as the dark wholesale tile.
        getWindow().setStatusBarColor(Color.parseColor("#102B3B"));
        getWindow().setNavigationBarColor(Color.parseColor("#102B3B"));
        // fillViewport stretches the column to the screen height when the content is shorter than
        // the screen.
        ScrollView sv=new ScrollView(this); sv.setBackgroundColor(Color.parseColor("#F4F7F9")); sv.setFillViewport(true);
        // RTL direction on the root places the first child of each row at the right edge.
        LinearLayout app=new LinearLayout(this); app.setOrientation(LinearLayout.VERTICAL); app.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); app.setPadding(dp(20),dp(26),dp(20),dp(24)); sv.addView(app);
        // Shows the application's own launcher icon.
        ImageView logo=new ImageView(this); logo.setImageResource(getApplicationInfo().icon); logo.setContentDescription("شعار رصيدك");
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(64),dp(64)); lp.bottomMargin=dp(10); app.addView(logo,lp);
        TextView brand=text("رصيدك",32,"#102B3B"); brand.setTypeface(Typeface.DEFAULT,Typeface.BOLD); brand.setPadding(0,0,0,dp(12)); app.addView(brand);
        LinearLayout hero=new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL); hero.setPadding(dp(20),dp(20),dp(20),dp(20)); hero.setBackground(bg("#E3F2F3",18));
        TextView h1=text("أهلاً بك",22,"#155565"); h1.setTypeface(Typeface.DEFAULT,Typeface.BOLD); hero.addView(h1); TextView h2=text("كل خدماتك، من مكان واحد.",14,"#397886"); h2.setPadding(0,dp(8),0,0); hero.addView(h2); app.addView(hero);
        TextView label=text("ابدأ عملية جديدة",16,"#153342"); label.setTypeface(Typeface.DEFAULT,Typeface.BOLD); label.setPadding(0,dp(26),0,dp(14)); app.addView(label);
        row(app,tile("⇄","تحويل جملة","وحدات · فواتير · كاش","MainActivity","#102B3B"),tile("↗","تحويل مفرق","تحويل سريع ومتابعة الرصيد","fast","#FFFFFF"));
        // Evaluated each time draw runs, so the admin section reflects the session state at that
        // moment.
        if(administrator()) {
            TextView admin=text("إدارة المحل",16,"#153342"); admin.setTypeface(Typeface.DEFAULT,Typeface.BOLD); admin.setPadding(0,dp(16),0,dp(14)); app.addView(admin);
            row(app,tile("◎","الحسابات","العملاء والأرصدة","accountedit","#FFFFFF"),tile("≡","التقارير","متابعة الأرباح","gain_detail","#FFFFFF"));
            row(app,tile("⚙","الإعدادات","الخيارات والصلاحيات","settingapp","#FFFFFF"),tile("↥","نسخ احتياطي","حفظ واستعادة بياناتك","backup","#FFFFFF"));
        }
        TextView support=text("بقية الأدوات والميزات متاحة من قوائم شاشتي الجملة والمفرق، بما فيها السجل والطلبات والجدولة وإعدادات خطوط التحويل.",12,"#718995"); support.setLineSpacing(dp(3),1f); support.setPadding(0,dp(12),0,dp(24)); app.addView(support);
        TextView feedback=text("✉  الشكاوى والاقتراحات\nأرسل ملاحظتك مع صور توضيحية",15,"#153342"); feedback.setPadding(dp(18),dp(18),dp(18),dp(18)); feedback.setBackground(bg("#FFFFFF",14)); app.addView(feedback);
        feedback.setOnClickListener(v->startActivity(new Intent(this,FeedbackActivity.class)));
        // Expiry is stored in seconds.
        TextView license=text(LicenseManager.isTrial()?"◉  تجربة مجانية · يومين\nحتى "+DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(LicenseManager.expiry()*1000L)):"◉  اشتراكك فعّال\nحتى "+DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(LicenseManager.expiry()*1000L)),13,"#087F8C"); license.setPadding(dp(18),dp(16),dp(18),dp(16)); license.setBackground(bg("#E8F4EF",14)); app.addView(license);
        // The license card opens LicenseActivity without the allowOperation check that the tiles
        // use.
        license.setOnClickListener(v->startActivity(new Intent(this,LicenseActivity.class)));
        TextView about=text("تواصل مع المطور",13,"#718995"); about.setPadding(0,dp(20),0,0); app.addView(about);
        TextView footer=text("الإصدار "+Ui.version(this),12,"#718995"); footer.setContentDescription("رقم الإصدار"); app.addView(footer);
        about.setOnClickListener(v->startActivity(new Intent(this,AboutActivity.class)));
        // setContentView replaces any earlier content, so a repeated draw rebuilds the whole
        // screen.
        setContentView(sv);
    }
}
