package com.syvivio.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int SOFT=Color.rgb(231,244,245);
    LinearLayout body;
    DataStore db;
    private List<JSONObject> profiles;
    private String carrier = "syr", selectedDate, recentCompany;
    /** Work to resume once the contacts permission request is answered. */
    private Runnable afterContacts;
    private EditText phone;
    private LinearLayout recentTransfers;
    /** Balance cells on screen, with the profile id and label each one shows. */
    private final Map<TextView, Object[]> balanceCells = new LinkedHashMap<>();
    private CheckBox recordOnly;
    private TextView manualDate;
    String lockedCompany;

    private void saveFavorite(){TransferDraft d=snapshot();LinearLayout b=Ui.column(this);EditText n=Ui.words(b,"اسم المفضلة",phone.getText().toString());Ui.dialog(this,"إضافة مفضلة",b,"حفظ",()->{if(Ui.value(n).isEmpty())throw new IllegalArgumentException("اكتب الاسم");db.insert("favorites",DataStore.object("label",Ui.value(n),"payload",d.json().toString()));});}
    /** The picked date applies only on the day it was picked. */
    private static String pickedDate,pickedOn;static String recordDate(boolean record){String today=DataStore.date();return record&&pickedDate!=null&&today.equals(pickedOn)?pickedDate:today;}
    /**
     * DatePicker months are zero-based, hence m + 1. Locale.US keeps ASCII digits under an Arabic
     * locale, so a pick of month index 0, day 5 is stored as "…-01-05".
     */
    private void pickDate() {
        Calendar c = Calendar.getInstance();
        DatePickerDialog picker = new DatePickerDialog(this, (v, y, m, d) -> {
            selectedDate = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
            // Stamping pickedOn with today makes recordDate fall back to the current day once the
            // day changes.
            pickedDate = selectedDate;pickedOn = DataStore.date();
            if (manualDate != null) manualDate.setText("تاريخ التسجيل · " + selectedDate);
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        Ui.showPicker(picker);
    }



    /**
     * Only a profile that has an "id" can be queried. An empty profile from the store is refused
     * here.
     */
    private void ask(org.json.JSONObject service){
        if(!service.has("id"))throw new IllegalArgumentException("الخدمة غير متاحة");
        TransferEngine.query(this,service,service.optString("balance"),(shown,result)->runOnUiThread(()->{
            updateLive();
            // The query can finish after the activity has closed. Live state is still refreshed,
            // but no result is shown on a dead window.
            if(isFinishing()||isDestroyed())return;
            showQueryResult(result);}));}
    /**
     * An empty button queries the selected service. "cash" and any other button pick a fixed
     * profile id by carrier, where anything but "syr" counts as the other line.
     */
    private void balance(String button){boolean syr="syr".equals(carrier);if(button.isEmpty())ask(selected());else if(button.equals("cash"))ask(db.profile(syr?100002L:100004L));else ask(db.profile(syr?1L:2L));}

    private void balances(){
        TextView hint=Ui.text(this,"أرصدة الخطوط · اضغط للاستعلام، وخصّص الظاهر منها من الإعدادات",11,Ui.MUTED);
        hint.setGravity(Gravity.CENTER);body.addView(hint);
        // ids and labels are parallel arrays. Reordering one without the other mislabels the
        // cells.
        long[][]ids={{retailTarget(db,true,"units"),retailTarget(db,true,"bills"),retailTarget(db,false,"units"),retailTarget(db,false,"bills")},{retailTarget(db,true,"cash"),retailTarget(db,false,"cash")}};
        String[][]labels={{"وحدات SYR","فواتير SYR","وحدات MTN","فواتير MTN"},{"كاش SYR","كاش MTN"}};
        // Profiles that are missing or hidden through "hide_profile_<id>" get no cell. A profile
        // with no balance row shows "0" and is never marked low. balanceCells keeps each cell's id
        // and label so it can be redrawn later.
        for(int r=0;r<2;r++){LinearLayout row=Ui.row(body);for(int i=0;i<ids[r].length;i++){JSONObject p=db.profile(ids[r][i]);if(!p.has("id")||db.enabled("hide_profile_"+ids[r][i],false))continue;JSONObject b=db.one("SELECT amount FROM balances WHERE profile_id=?",""+ids[r][i]);TextView value=Ui.action(row,labels[r][i]+"\n"+b.optString("amount","0"),Color.WHITE,Ui.NAVY,52,()->ask(p));balanceCells.put(value,new Object[]{ids[r][i],labels[r][i]});value.setMaxLines(2);value.setTextSize(12);value.setTypeface(Ui.font(this,false));if(b.has("amount")&&ShopTools.isLow(p,Numbers.decimal(b.optString("amount")))){value.setBackground(Ui.ripple(this,Ui.bg(this,Color.rgb(253,236,236),12)));value.setTextColor(ShopTools.RED);value.setContentDescription(labels[r][i]+" رصيد منخفض");}}}
        Ui.action(Ui.row(body),"استعلام آخر عمليات الشركة",SOFT,Ui.NAVY,40,()->SettingsScreen.recentCarrier(this,selected())).setTextSize(13);}
    /**
     * Rows are cleared first, so a caller without "showevnet" sees an empty list. With no profiles
     * there is no carrier filter, and recentCompany becomes "". At most 8 visible events are
     * listed, newest first, with a heading only when any exist.
     */
    private void recent(){recentTransfers.removeAllViews();if(!Session.permitted(db,"showevnet"))return;String c=profiles==null||profiles.isEmpty()?null:TransferEngine.company(selected().optLong("id"));recentCompany=c==null?"":c;String filter="";if(c!=null){StringBuilder ids=new StringBuilder();for(long id:"syr".equals(c)?DataStore.SYRIATEL:DataStore.MTN)ids.append(ids.length()==0?"":",").append("'").append(id).append("'");filter=" AND e.profilename IN ("+ids+")";}List<JSONObject> rows=db.rows("SELECT e.*,p.name service,m.name,o.command_quantity FROM event e LEFT JOIN profile p ON p.id=e.profilename LEFT JOIN main m ON m.id=e.callid LEFT JOIN operation_meta o ON o.event_id=e.id WHERE e.is_show=1"+filter+" ORDER BY e.id DESC LIMIT 8");if(!rows.isEmpty()){TextView t=Ui.text(this,c==null?"آخر تحويلات المحل":"آخر تحويلات "+LicenseManager.carrierName(c),15,Ui.NAVY);t.setTypeface(Ui.font(this,true));t.setPadding(Ui.dp(this,4),Ui.dp(this,10),Ui.dp(this,4),Ui.dp(this,2));recentTransfers.addView(t);}for(JSONObject r:rows)recentTransfers.addView(recentRow(r));}
    private View recentRow(JSONObject r){
        // A result of 1 is success and 0 is failure. Any other value is shown as unknown, in amber
        // with "؟".
        int state=r.optInt("result");int accent=state==1?Color.rgb(11,138,112):state==0?ShopTools.RED:ShopTools.AMBER;
        LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(Ui.dp(this,10),Ui.dp(this,9),Ui.dp(this,10),Ui.dp(this,9));row.setBackground(Ui.ripple(this,Ui.bg(this,state==0?Color.rgb(255,242,243):Color.WHITE,12)));
        TextView badge=Ui.text(this,state==1?"✓":state==0?"✕":"؟",14,Color.WHITE);badge.setGravity(Gravity.CENTER);badge.setTypeface(Typeface.DEFAULT_BOLD);GradientDrawable dot=new GradientDrawable();dot.setShape(GradientDrawable.OVAL);dot.setColor(accent);badge.setBackground(dot);row.addView(badge,new LinearLayout.LayoutParams(Ui.dp(this,28),Ui.dp(this,28)));
        LinearLayout text=Ui.column(this);text.setPaddingRelative(Ui.dp(this,10),0,Ui.dp(this,8),0);
        // A blank or generic customer name falls back to the phone, then to "كود <code>". If both
        // are empty it stays as it was.
        String name=r.isNull("name")?"":r.optString("name"),phoneValue=r.isNull("phone")?"":r.optString("phone"),code=r.isNull("code")?"":r.optString("code");if(name.isEmpty()||"زبون عام".equals(name))name=!phoneValue.isEmpty()?phoneValue:(!code.isEmpty()?"كود "+code:name);
        // The subtitle skips the phone or code already used as the title. The time keeps its first
        // five characters, so "14:35:09" shows "14:35".
        TextView title=Ui.text(this,name,15,Ui.NAVY);title.setTypeface(Ui.font(this,true));title.setSingleLine();title.setEllipsize(android.text.TextUtils.TruncateAt.END);title.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);java.util.List<String> parts=new ArrayList<>();if(state==0)parts.add("فشلت العملية");if(!name.equals(phoneValue)&&!phoneValue.isEmpty())parts.add(phoneValue);if(!name.equals("كود "+code)&&!code.isEmpty())parts.add("كود "+code);parts.add(r.optString("service"));String time=r.isNull("time")?"":r.optString("time");if(time.length()>=5)parts.add(time.substring(0,5));
        TextView meta=Ui.text(this,android.text.TextUtils.join(" · ",parts),12,state==0?ShopTools.RED:Ui.MUTED);meta.setSingleLine();meta.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);meta.setEllipsize(android.text.TextUtils.TruncateAt.END);text.addView(title);text.addView(meta);
        row.addView(text,new LinearLayout.LayoutParams(0,-2,1));
        TextView amount=Ui.text(this,HistoryScreen.grouped(qtyText(r.optString("qty"))),18,state==0?ShopTools.RED:Ui.TEAL);amount.setTypeface(Ui.font(this,true));amount.setTextDirection(View.TEXT_DIRECTION_LTR);row.addView(amount,new LinearLayout.LayoutParams(-2,-2));
        row.setContentDescription((state==0?"فشلت العملية · ":"")+name+" "+qtyText(r.optString("qty")));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=Ui.dp(this,5);row.setLayoutParams(lp);row.setOnClickListener(v->{try{HistoryScreen.details(this,r);}catch(Exception e){Ui.error(this,e);}});return row;
    }
    /**
     * A quantity that does not parse is shown exactly as stored instead of failing the row.
     */
    static String qtyText(String raw){try{return Numbers.text(Numbers.decimal(raw));}catch(IllegalArgumentException e){return raw;}}
    private void submitSelected(){
        // While a company is locked, only record-only entries get through.
        if(lockedCompany!=null&&(recordOnly==null||!recordOnly.isChecked())){shakeLock();return;}
        TransferDraft d=snapshot();
        // Record-only entries skip the band check because nothing is sent.
        if(!d.recordOnly){
            ActionError refusal=TransferEngine.notABand(db,selected(),d.quantity);
            if(refusal!=null)throw refusal;
        }
        // Review before sending is on unless "suresend" was turned off.
        ShopTools.guardDuplicate(this,d,()->{if(db.enabled("suresend",true))review(d);else execute(d);});
    }

    /** Runs the action now, or after the contacts permission is granted. */
    void withContacts(Runnable action){
        // Before API 23 the permission is granted at install. Only one pending action is kept, so
        // a second request replaces the first.
        if(android.os.Build.VERSION.SDK_INT>=23&&checkSelfPermission("android.permission.READ_CONTACTS")!=android.content.pm.PackageManager.PERMISSION_GRANTED){afterContacts=action;requestPermissions(new String[]{"android.permission.READ_CONTACTS"},520);return;}action.run();}
    /** 510 answers the phone permissions, 520 the contacts permission. */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] results){
        super.onRequestPermissionsResult(requestCode,permissions,results);
        if(requestCode==510){
            // An empty result array, as from a cancelled request, counts as denied.
            boolean all=results.length>0;for(int r:results)all&=r==android.content.pm.PackageManager.PERMISSION_GRANTED;
            if(all)Toast.makeText(this,"تم منح الصلاحية؛ أعد الضغط على زر التحويل",Toast.LENGTH_LONG).show();
            else Ui.error(this,new ActionError("صلاحية الاتصال مطلوبة",
                "رصيدك يحتاج صلاحيتي «الهاتف» لإرسال أوامر التحويل من الشريحة ومعرفة الشريحتين.\n\n"
                +"امنحهما من إعدادات التطبيق ← الأذونات ← الهاتف، ثم عد واضغط زر التحويل.",
                "فتح إعدادات التطبيق","app-info"));
            return;
        }
        if(requestCode!=520)return;
        // The action is cleared before it runs, so it runs at most once per grant.
        Runnable again=afterContacts;afterContacts=null;
        // Errors from the resumed action are shown to the user, because nothing up the stack would
        // catch them.
        if(again!=null&&results.length>0&&results[0]==android.content.pm.PackageManager.PERMISSION_GRANTED){try{again.run();}catch(Exception e){Ui.error(this,e);}}
        else if(again!=null)Ui.message(this,"جهات الاتصال","لم تُمنح الصلاحية؛ أدخل الرمز والكود يدوياً.");}

    /**
     * A null cursor yields an empty list. The cursor is closed on every path.
     */
    List<String> contactNumbers(){List<String>numbers=new ArrayList<>();try(android.database.Cursor cursor=getContentResolver().query(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,new String[]{android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER},null,null,null)){while(cursor!=null&&cursor.moveToNext())numbers.add(cursor.getString(0));}return numbers;}

    /** يفتح منتقي أندرويد للأرقام. */
    private void pickContact(){startActivityForResult(new Intent(Intent.ACTION_PICK,android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI),601);}

    private void pasteNumber(){
        ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        // Only the first clip item is read, and it is normalized before it fills the field.
        if(clipboard.hasPrimaryClip()&&clipboard.getPrimaryClip().getItemCount()>0)phone.setText(Numbers.phone(clipboard.getPrimaryClip().getItemAt(0).coerceToText(this).toString()));
    }

    /** Speech stays optional: without a recognizer the user is told to type the number. */
    private void dictateNumber(boolean code){
        Intent speech=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE,"ar")
                .putExtra(RecognizerIntent.EXTRA_PROMPT,code?"قل كود التحويل":"قل الرقم")
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,5);
        // The offline preference is only added on API 23 and later.
        if(android.os.Build.VERSION.SDK_INT>=23)speech.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE,true);
        // Request code 605 marks a spoken transfer code and 603 a spoken number.
        try{startActivityForResult(speech,code?605:603);}catch(ActivityNotFoundException e){Ui.message(this,"النطق","لا توجد خدمة تعرّف على الصوت في هذا الهاتف. اكتب الرقم باليد.");}
    }

    /**
     * If the check itself throws, the device is treated as online so the caller is not blocked.
     */
    private boolean online(){try{NetworkInfo n=((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();return n!=null&&n.isConnected();}catch(RuntimeException e){return true;}}

}
