package com.syvivio.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    static final int SPLIT_CHIP=Color.rgb(0xff,0xd6,0x4f);
    static long AUTO_IDLE_MS=10_000L;
    /**
     * Weak, so holding the front activity does not keep a destroyed one in memory.
     */
    static WeakReference<MainActivity> front;
    DataStore db;
    String page;

    private boolean wholesaleMode;
    private long customerId;private String lookupPhone="";
    private EditText phone,quantity,price,notes,customerCode;private CheckBox debt,recordOnly;
    private TextView received;private FrameLayout splitBar;private TextView failureBanner;
    private LinearLayout splitRow,splitLabels;private TextView splitInfo,selectedPart;private String splitSource;
    private LinearLayout splitHead;
    private boolean splitByQty;List<Integer>lastSplit;
    private boolean repeatMode;private String repeatSession;private String repeatRecipient;private String splitService="",draftRequestId;
    private boolean amountFromPrice,keepSplit,stale,resumed,calculating;
    private BigDecimal splitTotal=BigDecimal.ZERO,splitPrice=BigDecimal.ZERO;private int splitTarget;
    private final Handler lockHandler=new Handler(Looper.getMainLooper());

    private void split(boolean notify){
        JSONObject service=selected();List<JSONObject>rows=db.rows("SELECT qty,price FROM gain WHERE profile=? ORDER BY qty",new String[]{service.optString("id")});
        if(rows.isEmpty())throw ActionError.noBands(service.optString("name"));
        String qtyText=Ui.value(quantity),priceText=Ui.value(price);
        if(qtyText.isEmpty()&&priceText.isEmpty())throw new IllegalArgumentException("\u0627\u0643\u062a\u0628 \u0627\u0644\u0645\u0628\u0644\u063a \u0627\u0644\u0644\u064a \u0628\u062f\u0643 \u064a\u0648\u0635\u0644 \u0644\u0644\u0632\u0628\u0648\u0646 \u0628\u062e\u0627\u0646\u0629 \u00ab\u0627\u0644\u0631\u0635\u064a\u062f\u00bb \u062b\u0645 \u0627\u0636\u063a\u0637 \u00ab\u062a\u0642\u0633\u064a\u0645\u00bb.");
        // When both fields are filled, the quantity decides and the price is ignored.
        boolean fromQty=!qtyText.isEmpty(); // الأولوية للكمية
        String sourceText=fromQty?qtyText:priceText;
        // Rounded up to a whole number, so "12.3" becomes 13. `intValueExact` throws
        // `ArithmeticException` when the value is beyond int range.
        int targetTotal=Numbers.positive(fromQty?qtyText:priceText).setScale(0,RoundingMode.CEILING).intValueExact();
        List<Integer>quantities=new ArrayList<>();List<Integer>prices=new ArrayList<>();
        // `intValue` drops any fraction, so a band of 2.5 is matched as 2.
        for(JSONObject row:rows){quantities.add(Numbers.decimal(row.optString("qty")).intValue());prices.add(Numbers.decimal(row.optString("price")).intValue());}
        List<Integer>split=fromQty?Splitter.byQuantity(targetTotal,quantities):Splitter.byPrice(targetTotal,prices);
        if(split.isEmpty())throw new IllegalArgumentException("\u0645\u0627 \u0641\u064a \u0641\u0626\u0627\u062a \u0628\u062c\u062f\u0648\u0644 \u0627\u0644\u0623\u0633\u0639\u0627\u0631 \u0628\u062a\u0639\u0637\u064a \u0647\u0627\u0644\u0645\u0628\u0644\u063a\u061b \u0631\u0627\u062c\u0639 \u00ab\u0623\u0633\u0639\u0627\u0631 \u0627\u0644\u0631\u0635\u064a\u062f\u00bb.");
        clearSplit();BigDecimal sum=BigDecimal.ZERO,priceSum=BigDecimal.ZERO;
        List<Integer>keys=fromQty?quantities:prices;
        for(int n:split){
            // صف الفئة المطابقة، وإلا الصف الأول
            JSONObject row=rows.get(0);
            // When several rows share the same key, the first one wins.
            for(int i=0;i<rows.size();i++)if(keys.get(i)==n){row=rows.get(i);break;}
            String quantityText=Numbers.text(Numbers.decimal(row.optString("qty")));
            String priceValue=Numbers.text(Numbers.decimal(row.optString("price")));
            sum=sum.add(Numbers.decimal(quantityText));
            priceSum=priceSum.add(Numbers.decimal(priceValue));
            // One-element array so the click lambda can refer to the chip it belongs to.
            final TextView[]chip=new TextView[1];
            chip[0]=Ui.action(splitRow,quantityText+"\n"+priceValue+" \u0644.\u0633",SPLIT_CHIP,Ui.NAVY,52,()->{
                // `calculating` makes `reprice` return at once while the fields are filled from
                // code. Both flags are reset in `finally`, even if `setText` throws.
                keepSplit=true;calculating=true;try{quantity.setText(quantityText);price.setText(priceValue);}finally{calculating=false;keepSplit=false;}
                amountFromPrice=false;updateReceived();selectPart(chip[0]);hideKeyboard();});
            // الكمية فوق والسعر تحتها بسطرين
            chip[0].setMaxLines(2);
            chip[0].setTextSize(12f);
            chip[0].setTag(R.id.error_text,quantityText);
            chip[0].setContentDescription("\u062c\u0632\u0621 "+quantityText+" \u0628\u0633\u0639\u0631 "+priceValue);
        }
        // `BigDecimal.divide` without a rounding mode throws `ArithmeticException` when the
        // quotient does not terminate.
        splitTotal=sum.divide(TransferDraft.scale(service));
        splitPrice=priceSum;
        splitRow.setVisibility(View.VISIBLE);
        splitInfo.setVisibility(View.VISIBLE);splitHead.setVisibility(View.VISIBLE);splitBar.setVisibility(View.VISIBLE);splitLabels.setVisibility(View.VISIBLE);
        // Kept together with `lastSplit` and `splitSource` so `updateSplitInfo` sees a consistent
        // split.
        splitTarget=targetTotal;
        splitService=service.optString("name");lastSplit=split;splitSource=sourceText;splitByQty=fromQty;selectedPart=null;updateSplitInfo();
        // Inputs are cleared after splitting. Picking a chip fills them again with that part's
        // quantity and price.
        keepSplit=true;calculating=true;try{quantity.setText("");price.setText("");}finally{calculating=false;keepSplit=false;}
        if(received!=null)received.setText("");
        refreshFieldIcons();
        if(notify)hideKeyboard();
    }
    boolean onTransferForm(){
        return "transfer".equals(page)&&profiles!=null&&!profiles.isEmpty()&&quantity!=null;
    }
    void hideKeyboard(){
        View focused=getCurrentFocus();
        InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if(imm!=null&&focused!=null)imm.hideSoftInputFromWindow(focused.getWindowToken(),0);
        if(focused!=null)focused.clearFocus();
    }
    private void reprice(boolean fromPrice){
        // Re-entry guard: setting one field from code must not trigger another pass. The price
        // drives only when `fromPrice` is set and the price is non-empty. Otherwise the quantity
        // drives.
        if(calculating)return;amountFromPrice=fromPrice;calculating=true;try{JSONObject service=selected();
            if(fromPrice&&!Ui.value(price).isEmpty()){
                BigDecimal value=wholesaleMode?WholesalePricing.quantity(db,service,Ui.value(price),customerId,Ui.value(customerCode)):db.customerQuantity(service,Ui.value(price),customerId);
                quantity.setText(Numbers.text(value));
            }else if(!Ui.value(quantity).isEmpty()){
                BigDecimal value=wholesaleMode?WholesalePricing.price(db,service,Ui.value(quantity),customerId,Ui.value(customerCode)):db.customerPrice(service,Ui.value(quantity),customerId);
                price.setText(Numbers.text(value));
            }
            updateReceived();
        }catch(IllegalArgumentException e){received.setText("");}finally{calculating=false;}
    }
    private void updateReceived(){
        if(Ui.value(quantity).isEmpty()){received.setText("");return;}
        try{JSONObject service=selected();
            // Received value is quantity divided by the profile scale. For example, 250 with a
            // scale of 10 shows 25.
            String text=Numbers.text(Numbers.positive(Ui.value(quantity)).divide(TransferDraft.scale(service)));
            received.setText("\u0627\u0644\u0642\u064a\u0645\u0629 \u0627\u0644\u0648\u0627\u0635\u0644\u0629: "+text);
        }catch(IllegalArgumentException e){received.setText("");}
    }
    private TransferDraft snapshot(){
        // Resolved first, because `customerId` and `lookupPhone` feed the phone rule below.
        if(wholesaleMode)resolveWholesaleRecipient(true);
        TransferDraft draft=new TransferDraft();
        draft.requestId=draftRequestId;draft.profileId=selected().optLong("id");
        // In wholesale mode the phone is left blank when the profile value lacks "p", no customer
        // is set and no phone was looked up.
        draft.customerId=customerId;draft.phone=(wholesaleMode&&!selected().optString("value").contains("p")&&customerId<=0&&lookupPhone.isEmpty())?"":Numbers.phone(Ui.value(phone));
        // The repeat session is attached only in retail mode and only when the phone equals the
        // repeat recipient.
        if(!wholesaleMode&&repeatMode&&draft.phone.equals(repeatRecipient))draft.repeatSession=repeatSession;
        // The code is sent only for profiles whose value contains "c".
        draft.code=selected().optString("value").contains("c")?Numbers.latin(Ui.value(customerCode)):"";
        draft.quantity=Numbers.text(Numbers.positive(Ui.value(quantity)));
        draft.price=Numbers.text(Numbers.nonnegative(Ui.value(price)));draft.notes=Ui.value(notes);draft.debt=debt.isChecked();draft.recordOnly=recordOnly.isChecked();draft.date=recordDate(draft.recordOnly);
        // Record-only drafts skip building the command and the carrier check. A carrier mismatch
        // is thrown as an `ActionError`.
        if(!draft.recordOnly){draft.command(selected());ActionError mismatch=TransferEngine.carrierMismatch(selected(),draft.phone);if(mismatch!=null)throw mismatch;}
        return draft;
    }
    AlertDialog review(TransferDraft draft){
        JSONObject service=db.profile(draft.profileId);
        LinearLayout body=Ui.column(this);
        body.setTag("syvivio:self-fit");
        body.setFocusableInTouchMode(true);
        String serviceName=service.optString("name");
        TextView heading=Ui.label(body,wholesaleMode||wholesale(service)?serviceName+" \u00b7 "+(draft.customerId>0?db.one("SELECT name FROM main WHERE id=?",Long.toString(draft.customerId)).optString("name"):"\u0632\u0628\u0648\u0646 \u0639\u0627\u0645"):serviceName);
        heading.setTextColor(Ui.NAVY);heading.setTypeface(Ui.font(this,true));
        List<String> identity=new ArrayList<>();
        if(!draft.code.isEmpty())identity.add("\u0627\u0644\u0643\u0648\u062f "+draft.code);
        if(!draft.phone.isEmpty())identity.add("\u0627\u0644\u0631\u0642\u0645 "+draft.phone);
        if(!identity.isEmpty())Ui.label(body,TextUtils.join("   \u00b7   ",identity));
        // تنبيه إذا بلغ آخر رصيد محفوظ الحد الأدنى
        JSONObject balanceRow=db.one("SELECT amount FROM balances WHERE profile_id=?",service.optString("id"));
        // No balance row means no warning. A missing `lowbalance` counts as 0, so a stored balance
        // of 0 or below still warns.
        if(balanceRow.has("amount")&&Numbers.decimal(balanceRow.optString("amount")).compareTo(Numbers.decimal(service.optString("lowbalance","0")))<=0)Ui.label(body,"\u062a\u0646\u0628\u064a\u0647: \u0622\u062e\u0631 \u0631\u0635\u064a\u062f \u0645\u062d\u0641\u0648\u0638 \u0628\u0644\u063a \u0627\u0644\u062d\u062f \u0627\u0644\u0623\u062f\u0646\u0649\u061b \u062a\u0623\u0643\u062f \u0645\u0646 \u0631\u0635\u064a\u062f \u0627\u0644\u062e\u0637.");
        LinearLayout fields=Ui.row(body);EditText quantityField=Ui.number(Ui.cell(fields),"\u0643\u0645\u064a\u0629 \u0627\u0644\u062a\u062d\u0648\u064a\u0644",draft.quantity);EditText priceField=Ui.number(Ui.cell(fields),"\u0627\u0644\u0633\u0639\u0631",draft.price);
        LinearLayout flags=Ui.row(body);CheckBox debtFlag=Ui.box(flags,"\u0628\u0627\u0644\u062f\u064a\u0646",draft.debt);CheckBox archiveFlag=Ui.box(flags,"\u062a\u0633\u062c\u064a\u0644 \u0641\u0642\u0637",draft.recordOnly);
        LinearLayout noteRow=Ui.row(body);EditText noteField=Ui.field(noteRow,"\u0645\u0644\u0627\u062d\u0638\u0627\u062a",draft.notes,1,15);noteField.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);noteRow.setVisibility(Ui.value(noteField).isEmpty()?View.GONE:View.VISIBLE);Ui.action(flags,"\u0645\u0644\u0627\u062d\u0638\u0627\u062a",Ui.BG,Ui.TEAL,44,()->{noteRow.setVisibility(View.VISIBLE);noteField.requestFocus();((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(noteField,InputMethodManager.SHOW_IMPLICIT);});
        // On confirm the draft is refilled from the dialog fields, so edits made in the review win
        // over the snapshot. The date is recomputed because record-only may have been toggled.
        AlertDialog dialog=Ui.dialog(this,"\u062a\u0623\u0643\u064a\u062f \u0627\u0644\u0639\u0645\u0644\u064a\u0629",body,draft.recordOnly?"\u062a\u0633\u062c\u064a\u0644":"\u062a\u062d\u0648\u064a\u0644 \u0627\u0644\u0631\u0635\u064a\u062f",()->{draft.quantity=Numbers.text(Numbers.positive(Ui.value(quantityField)));draft.price=Numbers.text(Numbers.nonnegative(Ui.value(priceField)));draft.debt=debtFlag.isChecked();draft.recordOnly=archiveFlag.isChecked();draft.date=recordDate(draft.recordOnly);draft.notes=Ui.value(noteField);execute(draft);});
        body.setPadding(Ui.dp(this,14),0,Ui.dp(this,14),Ui.dp(this,6));
        {
            Window dialogWindow=dialog.getWindow();
            if(dialogWindow!=null){
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // The dialog is at most 552dp wide and never wider than the screen.
                int dialogWidth=Math.min(getResources().getDisplayMetrics().widthPixels,Ui.dp(this,552));
                dialogWindow.setLayout(dialogWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        // `AlertDialog.getButton` returns null until the dialog is created, so this depends on
        // `Ui.dialog` returning a created dialog.
        Button confirm=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        confirm.setBackground(Ui.ripple(this,Ui.bg(this,Ui.TEAL,10)));confirm.setTextColor(Color.WHITE);confirm.setMinWidth(Ui.dp(this,120));confirm.setMinHeight(Ui.dp(this,48));confirm.setPadding(Ui.dp(this,12),0,Ui.dp(this,12),0);
        // Keeps the confirm label in step with the record-only box, using the same two labels as
        // the initial one.
        archiveFlag.setOnCheckedChangeListener((view,checked)->confirm.setText(checked?"\u062a\u0633\u062c\u064a\u0644":"\u062a\u062d\u0648\u064a\u0644 \u0627\u0644\u0631\u0635\u064a\u062f"));
        return dialog;
    }
    private void execute(TransferDraft draft){
        // Counts confirming as a touch, so `shopIdle` does not report idle while the transfer
        // waits for the line.
        lastTouch=SystemClock.uptimeMillis();
        whenLineFree(()->executeNow(draft));
    }
    private void executeNow(TransferDraft draft){
        // Captured before the engine runs, so the callback can reopen the chip that was selected
        // when the transfer started, even if `selectedPart` changes meanwhile.
        TextView draftPart=selectedPart;
        long id;
        try{id=TransferEngine.execute(this,draft,(savedEventId,response)->{
            MainActivity activity=front==null?null:front.get();
            // بعد إغلاق هذا النشاط تُعرض النتيجة على النشاط الأمامي إن بقي حيا
            if(!isDestroyed()&&!isFinishing()||activity==null||activity.isDestroyed())activity=this;
            MainActivity target=activity;
            target.runOnUiThread(()->{target.updateLive();target.autoBalanceAfter(draft,savedEventId,response);target.notifyTransferResult(response);if("history".equals(target.page))HistoryScreen.show(target,0L);
                // `draftPart` is a view of this activity, so it is reopened only when the result
                // lands here and the reply reads as a failure.
                if(target==this&&TransferEngine.failureTitle(response)!=null)reopenPart(draftPart);});
        });}
        catch(RuntimeException early){draftRequestId=UUID.randomUUID().toString();draft.requestId=draftRequestId;throw early;}
        // A new request id and a form reset happen only for a saved transfer (`id > 0`) while the
        // form views exist.
        if(id>0&&quantity!=null){draftRequestId=UUID.randomUUID().toString();afterTransfer();}
    }
    void notifyTransferResult(String response){
        // This one fixed reply gets only a short toast and no dialog or banner.
        if("\u062a\u0645 \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0637\u0644\u0628 \u0644\u0644\u0634\u0631\u0643\u0629. \u064a\u0638\u0647\u0631 \u0631\u062f\u0647\u0627 \u0641\u064a \u0646\u0627\u0641\u0630\u0629 \u0627\u0644\u0647\u0627\u062a\u0641.".equals(response)){
            Toast.makeText(getApplicationContext(),"\u2713 \u0623\u064f\u0631\u0633\u0644",Toast.LENGTH_SHORT).show();
            return;
        }
        String failure=TransferEngine.failureTitle(response);
        boolean inPlace=!isFinishing()&&!isDestroyed();
        // With result dialogs enabled (the default), every reply is shown in place. Otherwise a
        // failure gets a banner only while the activity is resumed, and everything else falls back
        // to a toast.
        if(inPlace&&db.enabled("enableNofit",true)){showTransferResult(response);return;}
        if(inPlace&&failure!=null&&resumed){showFailureBanner(failure+"\n"+TransferEngine.failureBody(response));return;}
        String text=failure!=null?"\ud83d\udd34 "+failure+"\n"+TransferEngine.failureBody(response):response;
        Toast.makeText(getApplicationContext(),text,Toast.LENGTH_LONG).show();
    }
    private void showFailureBanner(String text){
        FrameLayout content=findViewById(android.R.id.content);
        // Only one banner is shown at a time; a new one replaces the old.
        if(failureBanner!=null)content.removeView(failureBanner);
        TextView banner=Ui.text(this,text,15,Color.WHITE);
        banner.setGravity(Gravity.CENTER);banner.setTypeface(Ui.font(this,true));
        banner.setBackground(Ui.bg(this,ShopTools.RED,10));
        int inset=Ui.dp(this,12);banner.setPadding(inset,inset,inset,inset);banner.setElevation(Ui.dp(this,8));
        banner.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP);
        params.setMargins(inset,inset,inset,inset);
        failureBanner=banner;content.addView(banner,params);
        // Removed after 5 seconds. The field is cleared only if no newer banner took its place.
        banner.postDelayed(()->{content.removeView(banner);if(failureBanner==banner)failureBanner=null;},5000);
    }
    AlertDialog showQueryResult(String response){
        // Returns null when the activity is going away, so callers must allow for null.
        if(isFinishing()||isDestroyed())return null;
        return showOperationResult("\u0631\u062f \u0627\u0644\u0634\u0631\u0643\u0629",response);
    }
    AlertDialog showTransferResult(String response){return showOperationResult("\u0646\u062a\u064a\u062c\u0629 \u0627\u0644\u0639\u0645\u0644\u064a\u0629",response);}

    /** يوحّد عرض نتائج التحويل والاستعلام؛ الفشل بنافذة فشل خاصة. */
    private AlertDialog showOperationResult(String neutralTitle,String response){
        String failure=TransferEngine.failureTitle(response);
        return failure==null?Ui.message(this,neutralTitle,response):Ui.failure(this,failure,TransferEngine.failureBody(response));
    }
    static boolean isMtn(long id){for(long value:DataStore.MTN)if(value==id)return true;return false;}
    @Override public void onUserInteraction(){
        super.onUserInteraction();
        lastTouch=SystemClock.uptimeMillis();
    }
    @Override protected void onPause(){
        super.onPause();
        resumed=false;
        // Not resumed means `shopIdle` returns false until the next resume.
        stale=true;
        try{
            keepLeftForm();
        }catch(RuntimeException ignored){}
        lockHandler.removeCallbacks(lockPoll);
        hideCodeChooser();
    }
    long lastAutoBalanceProfile=-1L;
    long lastTouch=SystemClock.uptimeMillis();private int autoBalanceToken;
    private List<JSONObject>profiles;
    /** قيمة تفرضها الاختبارات بدل فحص قراءة الردود. */
    static Boolean captureForTest;
    boolean repliesReadable(){
        // A test override takes precedence over every real check.
        if(captureForTest!=null)return captureForTest;
        // On API 26 and above without the phone dialog, replies count as readable. Otherwise it
        // depends on `CarrierResponseService` being enabled.
        if(Build.VERSION.SDK_INT>=26&&!TransferEngine.phoneDialog(db))return true;
        return CarrierResponseService.enabled(this);
    }
    void autoBalanceAfter(TransferDraft draft,long eventId,String response){
        if(draft.recordOnly||!db.enabled("auto_balance_after_transfer",true))return;
        // Each call takes a new token and hands it to the scheduler, so checks from older
        // transfers can be told apart from the latest one.
        int token=++autoBalanceToken;
        // The saved event's response takes precedence over the callback's, which remains the
        // fallback.
        if(eventId>0)response=db.one("SELECT response FROM event WHERE id=?",eventId+"").optString("response",response);
        // الرد ملتقط فعلا، لا مجرد إشعار بالإرسال
        boolean confirmed=response!=null&&!response.isEmpty()&&!"\u0623\u064f\u0631\u0633\u0644 \u0627\u0644\u0637\u0644\u0628 \u0644\u0644\u0634\u0631\u0643\u0629\u061b \u0644\u0645 \u064a\u064f\u0644\u062a\u0642\u0637 \u0631\u062f\u0647\u0627".equals(response)&&!"\u062a\u0645 \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0637\u0644\u0628 \u0644\u0644\u0634\u0631\u0643\u0629. \u064a\u0638\u0647\u0631 \u0631\u062f\u0647\u0627 \u0641\u064a \u0646\u0627\u0641\u0630\u0629 \u0627\u0644\u0647\u0627\u062a\u0641.".equals(response);
        // A captured reply with a nonzero status that already carries a balance or wallet figures
        // needs no follow-up query.
        if(confirmed&&ReplyParser.status(response,db.setting("failure_terms",""))!=0&&(ReplyParser.balance(response)!=null||ReplyParser.mtnWallets(response)!=null))return;
        if(confirmed&&ReplyParser.wrongInput(response))return;
        if(!repliesReadable())return;
        JSONObject balanceProfile=db.profile(draft.profileId);
        // No automatic query when the profile is gone or has a blank balance entry.
        if(!balanceProfile.has("id")||balanceProfile.optString("balance").trim().isEmpty())return;
        lastAutoBalanceProfile=draft.profileId;scheduleAutoBalance(balanceProfile,token,0);
    }
    // الخمول: لا عملية جارية، ولا لمس خلال المهلة، وحقول الإدخال فارغة.
    boolean shopIdle(){
        if(!resumed||TransferEngine.isBusy()||TransferEngine.transferInFlight()||TransferEngine.queryInFlight())return false;
        // Example: with 10000 ms, a touch 9 seconds ago still counts as busy.
        if(SystemClock.uptimeMillis()-lastTouch<AUTO_IDLE_MS)return false;
        for(EditText field:new EditText[]{phone,customerCode,quantity,price})if(field!=null&&!Ui.value(field).isEmpty())return false;
        return true;
    }
}
