package com.syvivio.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.math.BigDecimal;
import java.util.List;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    DataStore db;

    LinearLayout body;
    private LinearLayout actionsRow;
    private EditText quantity, price;
    private TextView received;
    private boolean amountFromPrice;

    private List<JSONObject> profiles;
    private int selectedIndex;
    private boolean keepSplit;
    List<Integer> lastSplit;            // the share computed by the last split
    String lastSplitNotice = "";
    private String splitSource;         // amount text the split was made from
    private boolean splitByQty;
    private FrameLayout splitBar;
    private LinearLayout splitHead, splitRow, splitLabels;
    private TextView splitInfo;
    private boolean wholesaleMode;

    private LinearLayout lockCard;
    private TextView lockTitle, lockText;
    private ImageView lockIcon;
    private LockDrawable lockShape;
    private static final int LOCK_AMBER = Color.rgb(242, 179, 61);
    private static final int LOCK_MINT  = Color.rgb(31, 181, 160);

    // Active carrier for the quick buttons: "syr" or "mtn".
    private String carrier = "syr";

    private boolean calculating;

    /** Offline, explain how to make speech work without internet and offer the voice settings. */
    private void explainOfflineSpeech() {
        // The dialog is shown only offline and only while the activity is alive, since a dialog on
        // a finishing or destroyed activity cannot be attached to a window.
        if (!online() && !isFinishing() && !isDestroyed()) {
            new Ui.Dialog(this)
                    .setTitle("النطق بدون إنترنت")
                    .setMessage("النطق يحتاج إنترنت إلا إذا نزّلت اللغة العربية للتعرّف على الكلام مرة واحدة.\n\n"
                            + "شغّل الإنترنت، ثم من إعدادات الصوت: «التعرّف على الكلام بلا إنترنت»، اختر العربية ونزّلها. بعدها يعمل النطق بدون إنترنت.")
                    .setNegativeButton("إغلاق", null)
                    .setPositiveButton("فتح إعدادات الصوت", (d, which) -> {
                        try {
                            // Not every device has this settings screen, so starting it can throw;
                            // the catch opens general settings instead.
                            startActivity(new Intent("android.settings.VOICE_INPUT_SETTINGS"));
                        } catch (RuntimeException e) {
                            // No voice input screen on this device: fall back to general settings.
                            startActivity(new Intent("android.settings.SETTINGS"));
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns false when the id is neither in the tray nor loadable, or when it is hidden. A
     * loaded profile is appended to profiles, so the tray can grow during a session.
     */
    private boolean selectProfile(long id) {
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).optLong("id") == id) { selectedIndex = i; return true; }
        }
        // Not in the tray: load it by id and add it, unless it is hidden.
        JSONObject adhoc = db.profile(id);
        // A missing profile comes back without an "id" key, which is why the key is checked.
        if (adhoc.has("id") && !db.enabled("hide_profile_" + id, false)) {
            profiles.add(adhoc);
            selectedIndex = profiles.size() - 1;
            return true;
        }
        return false;
    }

    /** Round flat background in a fixed colour. */
    private static GradientDrawable circle(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    /** The lock card's background: a right-to-left gradient over fixed colours. */
    private GradientDrawable lockBackground() {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{Ui.NAVY, Color.rgb(14, 74, 87)});
        g.setCornerRadius(Ui.dp(this, 20));
        return g;
    }

    /** Builds the lock card: an animated padlock icon, a short title and an info cue.
     * It stays hidden until updateLock shows it. */
    private void buildLockCard() {
        lockCard = new LinearLayout(this);
        lockCard.setOrientation(LinearLayout.HORIZONTAL);
        lockCard.setGravity(Gravity.CENTER_VERTICAL);
        lockCard.setPaddingRelative(Ui.dp(this, 5), 0, Ui.dp(this, 12), 0);
        lockCard.setBackground(lockBackground());
        // Clipping is off so the icon's 1.4x start scale and its swing can draw past the card's
        // bounds.
        lockCard.setClipToPadding(false);
        lockCard.setClipChildren(false);
        lockCard.setContentDescription("قفل خدمات الشركة");

        lockShape = new LockDrawable();
        lockIcon = new ImageView(this);
        lockIcon.setImageDrawable(lockShape);
        lockIcon.setBackground(circle(LOCK_AMBER));
        int ip = Ui.dp(this, 4);
        lockIcon.setPadding(ip, ip, ip, ip);
        LinearLayout.LayoutParams lip = new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22));
        lockCard.addView(lockIcon, lip);

        lockTitle = Ui.text(this, "", 13, Color.WHITE);
        lockTitle.setTypeface(Ui.font(this, true));
        lockTitle.setSingleLine();
        // Drop the base style's padding and use the font's own so the title lines up
        // with the icon.
        lockTitle.setPadding(0, 0, 0, 0);
        lockTitle.setIncludeFontPadding(true);
        lockTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
        tlp.setMarginStart(Ui.dp(this, 8));
        lockCard.addView(lockTitle, tlp);

        // A small cue that the lock has details one tap away.
        TextView infoHint = Ui.text(this, "ⓘ", 13, Color.rgb(160, 190, 202));
        infoHint.setPadding(0, 0, 0, 0);
        infoHint.setIncludeFontPadding(true);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-2, -2);
        hlp.setMarginStart(Ui.dp(this, 7));
        lockCard.addView(infoHint, hlp);

        // Detail text, shown only in the popup on tap.
        lockText = Ui.text(this, "", 12, Color.rgb(195, 213, 221));
        // The height is fixed at 32dp, and the width wraps the content (-2).
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, Ui.dp(this, 32));
        blp.gravity = Gravity.CENTER_HORIZONTAL;
        blp.setMargins(0, Ui.dp(this, 2), 0, Ui.dp(this, 4));
        body.addView(lockCard, blp);
        lockCard.setVisibility(View.GONE);
        // Every tap shakes the card. The popup opens only while a lock is active and the detail
        // text is not empty, and openLock clears that text.
        lockCard.setOnClickListener(v -> {
            shakeLock();
            CharSequence details = lockText.getText();
            if (lockedCompany != null && details.length() > 0) {
                Ui.message(this, lockTitle.getText().toString(), details.toString());
            }
        });
        // null matches the hidden card: nothing is locked yet.
        lockedCompany = null;
    }

    /** When the selected profile's company or SIM slot is blocked, show the lock and
     * animate it shut. When the same company is restored, twist it open. */
    String lockedCompany;           // company code or "slot" currently locked, or null
    private boolean lockByPanel;    // true = stopped by the supplier

    /**
     * Runs on every refresh. It animates only when the locked code changes. With an unchanged
     * state it just rewrites the texts, so repeated calls do not replay the drop-in.
     */
    void updateLock() {
        if (lockCard == null || profiles == null || profiles.isEmpty()) return;
        JSONObject p = selected();
        String code = TransferEngine.company(p.optLong("id"));
        String why = code == null ? "" : LicenseManager.carrierBlocked(code);
        // A card whose bound SIM slot is blocked shuts like a company lock. Without a
        // company, name it by the SIM's carrier or else by its slot.
        if (why.isEmpty()) {
            int slot = p.optInt("sim", 0);
            why = LicenseManager.slotBlocked(this, slot);
            // code is set to the SIM carrier or "slot" only while the slot is blocked. Once it is
            // unblocked, code stays null, so a slot lock never matches prevCompany and hides
            // instead of twisting open.
            if (!why.isEmpty() && code == null) {
                JSONObject sim = SimFingerprint.forSlot(this, slot);
                String simCarrier = sim == null ? "" : sim.optString("carrier");
                code = simCarrier.isEmpty() ? "slot" : simCarrier;
            }
        }
        String blocked = why.isEmpty() ? null : code;

        if (blocked == null ? lockedCompany == null : blocked.equals(lockedCompany)) {
            // Same lock state: only the text may need to refresh.
            if (blocked != null) {
                lockText.setText(why);
                lockTitle.setText(shortLock(blocked, why));
            }
            return;
        }

        String prevCompany = lockedCompany;
        boolean wasPanel = lockByPanel;
        lockedCompany = blocked;
        lockByPanel = blocked != null
                && why.startsWith("أوقف موردك");
        // Cancelling drops pending end actions of the previous animation, such as a swing or the
        // GONE at the end of a fade, so they cannot act on the new state.
        lockCard.animate().cancel();
        lockIcon.animate().cancel();

        if (blocked != null) {
            showLock(blocked, why);
        } else if (prevCompany != null && prevCompany.equals(code)) {
            openLock(prevCompany, wasPanel);
        } else {
            hideLock();
        }
    }

    static String lockName(String carrier) {
        return "syr".equals(carrier) ? "سيرياتل" : "mtn".equals(carrier) ? "MTN" : "الشريحة";
    }

    /** The single line shown on the bar — a short label rather than the engine's raw
     * text. The full detail stays one tap away in the popup. */
    static String shortLock(String carrier, String why) {
        // "slot" locks have no carrier name, so they get a fixed label. The other checks run in
        // order and the first match wins, so the supplier prefix beats any phrase it may contain.
        if ("slot".equals(carrier)) return "الشريحة غير مفعّلة في الاشتراك";
        String w = lockName(carrier);
        if (why.startsWith("أوقف موردك")) return w + " موقوفة من المورد";
        if (why.contains("ليست في الهاتف")) return "شريحة " + w + " ليست في الهاتف";
        if (why.contains("غير مفعّل في اشتراكك")) return "خط " + w + " غير مفعّل";
        if (why.contains("غير مفعّلة في اشتراكك")) return "شريحة " + w + " غير مفعّلة";
        if (why.contains("حالة الهاتف")) return "اسمح بإذن «الهاتف»";
        return "خدمات " + w + " موقوفة";
    }

    private void showLock(String carrier, String why) {
        // openLock leaves the shackle open, the glyph white and the badge mint, so every show
        // resets all three.
        lockShape.open = 0f;
        lockShape.color = Ui.NAVY;
        lockShape.invalidateSelf();
        lockIcon.setBackground(circle(LOCK_AMBER));
        lockTitle.setTextColor(Color.WHITE);
        lockTitle.setText(shortLock(carrier, why));
        lockText.setText(why);
        lockText.setTextColor(Color.rgb(195, 213, 221));
        lockCard.setVisibility(View.VISIBLE);
        // The start values are set before animate() so the card always drops in from the same
        // place, whatever state a cancelled animation left.
        lockCard.setAlpha(0f);
        lockCard.setTranslationY(-Ui.dp(this, 10));
        lockCard.setScaleY(0.85f);
        // The card drops in from above with an overshoot; the icon bounces down to
        // size and then swings.
        lockCard.animate().alpha(1f).translationY(0).scaleY(1f).setDuration(360)
                .setInterpolator(new OvershootInterpolator(1.4f)).start();
        lockIcon.setScaleX(1.4f); lockIcon.setScaleY(1.4f);
        lockIcon.setRotation(0f);
        lockIcon.animate().scaleX(1f).scaleY(1f).setStartDelay(120).setDuration(420)
                .setInterpolator(new BounceInterpolator())
                .withEndAction(() -> { swing(lockIcon); })
                .start();
        dimActions(true);
    }

    private void openLock(String prevCarrier, boolean panel) {
        // Open the shackle and fade the badge from amber to mint.
        ValueAnimator op = ValueAnimator.ofFloat(0f, 1f).setDuration(420);
        op.setInterpolator(new OvershootInterpolator(2f));
        // With an overshoot interpolator, open briefly goes past 1 before settling.
        op.addUpdateListener(a -> { lockShape.open = (float) a.getAnimatedValue(); lockShape.invalidateSelf(); });
        op.start();
        ValueAnimator c = ValueAnimator
                .ofArgb(LOCK_AMBER, LOCK_MINT).setDuration(420);
        // A new drawable is built on each frame of the colour fade.
        c.addUpdateListener(a -> lockIcon.setBackground(circle((int) a.getAnimatedValue())));
        c.start();
        lockShape.color = Color.WHITE;
        lockTitle.setTextColor(Color.rgb(127, 227, 201)); // calm mint
        // A lock the supplier had set gets its own message on reopening.
        lockTitle.setText(panel ? "أُعيد تشغيل " + lockName(prevCarrier)
                                : "عادت شريحة " + lockName(prevCarrier));
        lockText.setText("");
        lockText.setTextColor(Color.rgb(195, 213, 221));
        lockIcon.animate().scaleX(1.12f).scaleY(1.12f).setDuration(260)
                .withEndAction(() -> lockIcon.animate().scaleX(1f).scaleY(1f).setDuration(260)
                .withEndAction(() -> lockCard.postDelayed(this::hideLock, 900))
                .start()).start();
        dimActions(false);
    }

    private void hideLock() {
        // Leave the card alone if a newer lock is active (lockedCompany != null).
        if (lockedCompany == null && lockCard.getVisibility() == View.VISIBLE) {
            lockCard.animate().alpha(0f).translationY(-Ui.dp(this, 16))
                    .scaleY(0.9f).setDuration(280)
                    .withEndAction(() -> { if (lockedCompany == null) lockCard.setVisibility(View.GONE); })
                    .start();
            dimActions(false);
        } else if (lockedCompany == null) {
            dimActions(false);
        }
    }

    private void dimActions(boolean locked) {
        if (actionsRow == null) return;
        // This only fades the row; alpha does not disable its buttons.
        actionsRow.animate().alpha(locked ? 0.35f : 1f).setDuration(300).start();
    }

    private static void swing(View v) {
        // A few shrinking swings that settle at rest.
        ObjectAnimator.ofFloat(v, "rotation",
                0, -14, 11, -7, 4, 0).setDuration(520).start();
    }

    /** Called on every tap of the card: a haptic tick, a sideways wiggle of the card
     * and a swing of the lock icon. */
    void shakeLock() {
        if (lockCard == null || lockCard.getVisibility() != View.VISIBLE) return;
        lockCard.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // Fast wiggle: the whole card sways left/right a few times.
        float a = Ui.dp(this, 10);
        ObjectAnimator.ofFloat(lockCard, "translationX",
                0, a, -a, a * 0.6f, -a * 0.6f, a * 0.3f, 0).setDuration(420).start();
        swing(lockIcon);
    }

    /** Quick-payment buttons. They select the profile for the active carrier, tier and
     * action ("cash", "bills" or a transfer) and submit it. */
    private void quickTransfer(String label) {
        JSONObject current = selected();
        long originalId = current.optLong("id");
        boolean syr = "syr".equals(carrier);
        long target;
        if (label.equals("cash")) {
            target = wholesaleMode ? (syr ? 100002 : 100004) : (syr ? 100001 : 100003);
        } else if (label.equals("bills")) {
            if (syr && wholesaleMode) {
                throw new IllegalArgumentException("فواتير سيرياتل متاحة ضمن خدمات المفرق");
            }
            target = syr ? 7 : wholesaleMode ? 3 : 5;
        } else { // transfer
            target = wholesaleMode ? (syr ? 1 : 2) : (syr ? 6 : 4);
        }
        // In retail mode the retail target decides.
        if (!wholesaleMode) target = retailTarget(db, syr, label);
        // Selecting the target can change the selected profile. On failure nothing was changed, so
        // the error carries no restore step.
        if (!selectProfile(target)) {
            throw new ActionError("الخدمة مخفية",
                    "الخدمة مخفية أو غير متاحة في هذه الواجهة.\n\nفعّل إظهارها من «إعدادات التحويل» (خانات إظهار الكاش والفواتير)، أو من «الخدمات المخصصة».",
                    "فتح إعدادات التحويل",
                    "lines");
        }
        refresh();
        // The amount is recomputed only when the service actually changed.
        if (target != originalId) reprice(amountFromPrice);
        try {
            submitSelected();
        } catch (RuntimeException e) {
            // Put the previous selection back so a retry starts from the same place.
            if (target != originalId && lastSplit == null && selectProfile(originalId)) {
                refresh();
                reprice(amountFromPrice);
            }
            throw e;
        }
    }

    /** Redo an active split after the selected service changed from oldId. */
    private void resplit(long oldId) {
        if (lastSplit == null || splitSource == null || splitRow == null || quantity == null) return;
        if (selected().optLong("id") == oldId) return;   // same entry: nothing to rebuild

        BigDecimal assigned = BigDecimal.ZERO;
        boolean hasTxns = false;
        // A "done" tag marks a chunk that was already sent. The other chunks hold their amount
        // text under R.id.chunk, so assigned ends up as the total not yet sent.
        for (int i = 0; i < splitRow.getChildCount(); i++) {
            View v = splitRow.getChildAt(i);
            if ("done".equals(v.getTag())) hasTxns = true;
            else assigned = assigned.add(Numbers.decimal((String) v.getTag(R.id.chunk)));
        }

        // Some parts were already done: drop the rest and tell the operator what is left.
        if (hasTxns) {
            clearSplit();
            fillAmounts("", "");
            if (received != null) received.setText("");
            // The notice shows only if something was left unsent; a split whose chunks were all
            // done is cleared silently.
            if (assigned.signum() > 0) {
                lastSplitNotice = "تغيّرت الخدمة إلى «" + selected().optString("name")
                        + "». أُلغيت الأجزاء الباقية (" + Numbers.text(assigned)
                        + ")؛ اكتب المبلغ الباقي واضغط «تقسيم» من جديد.";
                Toast.makeText(getApplicationContext(), lastSplitNotice, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // These are copied first because clearSplit in the catch sets splitSource to null, and
        // split(false) may replace it.
        String oldSource = splitSource;
        boolean byQty = splitByQty;
        // Put the original amount back in its field and split again for the new service.
        fillAmounts(byQty ? oldSource : "", byQty ? "" : oldSource);
        try {
            split(false);
        } catch (RuntimeException e) {
            // The new service can't carry the old split: clear everything.
            clearSplit();
            fillAmounts("", "");
            if (received != null) received.setText("");
            Toast.makeText(getApplicationContext(),
                    "أُلغي تقسيم " + oldSource + ": لا تعطيه فئات «" + selected().optString("name")
                            + "». اكتب المبلغ من جديد.", Toast.LENGTH_LONG).show();
        }
    }

    /** Fill the amount fields while calculating and keepSplit are held on. */
    private void fillAmounts(String qty, String amount) {
        // setText fires any text listeners on these fields. Holding both flags on marks the change
        // as a programmatic fill. The finally restores the previous values, so nested calls and
        // exceptions leave them as they were.
        boolean was = calculating, keep = keepSplit;
        calculating = true; keepSplit = true;
        try { quantity.setText(qty); price.setText(amount); }
        finally { calculating = was; keepSplit = keep; }
    }

    /** Remove the split rows and forget the last split. */
    void clearSplit() {
        // Returns early until the split views are built.
        if (splitRow == null) return;
        splitRow.removeAllViews();
        splitRow.setVisibility(View.GONE);
        splitInfo.setVisibility(View.GONE);
        if (splitHead != null) splitHead.setVisibility(View.GONE);
        if (splitBar != null) splitBar.setVisibility(View.GONE);
        if (splitLabels != null) splitLabels.setVisibility(View.GONE);
        // lastSplit == null means no split is active; quickTransfer and resplit check this.
        lastSplit = null;
        splitSource = null;
        refreshFieldIcons();
    }

    void split() { split(true); }
}
