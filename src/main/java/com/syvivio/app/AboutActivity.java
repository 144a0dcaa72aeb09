/*
 * Builds a developer contact screen in code from the Ui helpers. It shows a banner card with the
 * name and a tappable signature, a card that opens a mail composer, a black promo card for another
 * app, and a button to FeedbackActivity. Every outside link goes through open(), which shows a
 * toast when no app can take the intent. Motion depends on the system animator setting. The
 * entrance plays in onCreate only when there is no saved state. The promo loops and the
 * handwriting drawable start in onStart and are torn down in onStop.
 */
package com.syvivio.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Short developer contact screen. */
public final class AboutActivity extends Activity {
  static final String TITLE = "تواصل مع المطوّر";
  private static final String EMAIL = "developer@contact.example";
  private static final String WEBSITE = "https://portfolio.example";
  private static final String ARD_APP = "https://offers.example";
  private static final int ARD_BLACK = 0xff000000;
  private static final int ARD_ACCENT = 0xffaeaeb2;
  private static final int ARD_ON_ACCENT = 0xff0b0b0c;
  private static final int ARD_MUTED = 0xff8e8e93;
  private static final int ARD_LINE = 0xff2c2c2e;
  private static final int MINT = 0xff98ede1;
  /**
   * Holds the animators started by startArdMotion so stopArdMotion can cancel them; clearing the
   * list keeps a later start from stacking new loops on old ones.
   */
  private final List<Animator> ardLoops = new ArrayList<>();
  /**
   * Set by ardCard during onCreate; startArdMotion returns early while this is null.
   */
  private View ardLogo;
  private View ardShine;
  private ImageView signature;
  /**
   * Non-null only between an onStart with motion enabled and the next onStop, which is why the
   * posted start re-checks it.
   */
  private AnimatedVectorDrawable handwriting;
  /**
   * Kept so onStop can end the entrance and snap both cards to full opacity if the screen stops
   * mid-animation.
   */
  private AnimatorSet entrance;

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);
    LinearLayout p = Ui.page(this, TITLE, "");
    LinearLayout card = Ui.card(p, "");
    GradientDrawable banner = Ui.header();
    banner.setCornerRadius(Ui.dp(this, 18));
    card.setBackground(banner);
    LinearLayout bannerRow = Ui.row(card);
    LinearLayout labels = Ui.column(this);
    // Width 0 with weight 1 gives the labels whatever row width is left beside the fixed 82 by 90
    // dp signature slot.
    bannerRow.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
    labels.addView(Ui.text(this, "مطوّر رصيدك", 14, MINT));
    labels.addView(heading("كريم", 25, Color.WHITE));
    FrameLayout signatureSlot = new FrameLayout(this);
    bannerRow.addView(signatureSlot,
        new LinearLayout.LayoutParams(Ui.dp(this, 82), Ui.dp(this, 90)));
    // The static signature sits underneath in the same FrameLayout, with the animated one layered
    // on top; it is hidden from accessibility so only the clickable overlay is announced.
    ImageView baseSignature = new ImageView(this);
    baseSignature.setImageResource(R.drawable.developer_signature_base);
    baseSignature.setImportantForAccessibility(
        android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    signatureSlot.addView(baseSignature,
        new FrameLayout.LayoutParams(-1, -1));
    signature = new ImageView(this);
    signatureSlot.addView(signature,
        new FrameLayout.LayoutParams(-1, -1));
    signature.setContentDescription("توقيع كريم، فتح موقع المطوّر");
    signature.setFocusable(true);
    signature.setOnClickListener(v -> openPortfolio());
    // The borderless pressed ripple is applied only if the theme resolves the attribute; otherwise
    // the signature gets no pressed background.
    TypedValue pressed = new TypedValue();
    if (getTheme().resolveAttribute(
        android.R.attr.selectableItemBackgroundBorderless, pressed, true))
      signature.setBackgroundResource(pressed.resourceId);
    addAddress(card, WEBSITE, MINT);
    Ui.button(card, "موقع المطوّر", this::openPortfolio).setTextColor(Ui.NAVY);

    LinearLayout contactCard = Ui.card(p, "");
    contactCard.addView(
        heading("عندك فكرة وبدك تحوّلها لتطبيق؟", 22, Ui.NAVY));
    contactCard.addView(Ui.text(this, "تواصل معي، ونمنعملها سوا.", 17, Ui.NAVY));
    Ui.button(contactCard, "احكيلي عن فكرتك", true, () -> {
      // SENDTO with a mailto: URI limits the choice to mail apps; the toast points to the
      // selectable address shown below.
      Intent intent = new Intent(
          Intent.ACTION_SENDTO, Uri.parse("mailto:" + EMAIL));
      intent.putExtra(Intent.EXTRA_SUBJECT, "فكرة تطبيق");
      open(intent, "لا يوجد تطبيق بريد. يمكنك نسخ عنوان البريد.");
    });
    addAddress(contactCard, EMAIL, Ui.NAVY).setGravity(Gravity.CENTER);
    ardCard(p);

    Ui.button(p, "إرسال شكوى أو اقتراح مع صور", () -> startActivity(
        new Intent(this, FeedbackActivity.class)));
    // A null bundle means a fresh launch rather than a recreation, such as after rotation, so the
    // entrance does not replay.
    if (b == null && motionEnabled()) animateEntrance(card, contactCard);
  }

  private void ardCard(LinearLayout p) {
    FrameLayout stage = new FrameLayout(this);
    GradientDrawable backdrop = new GradientDrawable();
    backdrop.setColor(ARD_BLACK);
    backdrop.setCornerRadius(Ui.dp(this, 18));
    // Math.max keeps the stroke at least 1 px on screens where 1 dp rounds to 0.
    backdrop.setStroke(Math.max(1, Ui.dp(this, 1)), ARD_LINE);
    stage.setBackground(backdrop);
    // Clipping to the rounded outline keeps the tilted shine strip from drawing past the card's
    // corners.
    stage.setClipToOutline(true);
    LinearLayout.LayoutParams frame = new LinearLayout.LayoutParams(-1, -2);
    frame.setMargins(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4),
        Ui.dp(this, 6));
    p.addView(stage, frame);
    LinearLayout body = Ui.column(this);
    body.setGravity(Gravity.CENTER_HORIZONTAL);
    body.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18),
        Ui.dp(this, 18));
    stage.addView(body, new FrameLayout.LayoutParams(-1, -2));
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.ard_logo);
    logo.setContentDescription("شعار تطبيق عرض");
    body.addView(logo, new LinearLayout.LayoutParams(
        Ui.dp(this, 132), Ui.dp(this, 132)));
    ardLogo = logo;

    TextView line = Ui.text(this, "اكتشف أفضل العروض القريبة منك", 15,
        ARD_MUTED);
    line.setGravity(Gravity.CENTER);
    body.addView(line, new LinearLayout.LayoutParams(-1, -2));
    TextView site = addAddress(body, ARD_APP, ARD_ACCENT);
    site.setGravity(Gravity.CENTER);
    site.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 12));

    TextView open = Ui.text(this, "فتح تطبيق عرض", 16, ARD_ON_ACCENT);
    open.setTypeface(Ui.font(this, true));
    open.setGravity(Gravity.CENTER);
    open.setBackground(Ui.ripple(this, Ui.bg(this, ARD_ACCENT, 14)));
    open.setClickable(true);
    open.setFocusable(true);
    open.setOnClickListener(v -> open(new Intent(
            Intent.ACTION_VIEW, Uri.parse(ARD_APP)),
        "لا يوجد متصفح. يمكنك نسخ الرابط."));
    body.addView(open, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
    // A tap anywhere on the stage is forwarded to the button, so both run the same browser intent
    // and fallback toast.
    stage.setOnClickListener(v -> open.performClick());

    // A 90 dp, full-height strip with a transparent-white-transparent gradient, tilted 18 degrees
    // and kept invisible until the sweep animates it.
    View glass = new View(this);
    glass.setBackground(new GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT,
        new int[]{0x00ffffff, 0x22ffffff, 0x00ffffff}));
    glass.setRotation(18);
    glass.setAlpha(0f);
    stage.addView(glass, new FrameLayout.LayoutParams(Ui.dp(this, 90), -1));
    ardShine = glass;
  }

  private void startArdMotion() {
    // Stopping first makes repeated onStart calls safe, because earlier loops are cancelled and
    // the logo is reset before new ones begin.
    stopArdMotion();
    if (ardLogo == null || !motionEnabled()) return;
    final View logo = ardLogo;
    final View shine = ardShine;
    // The pivot uses the fixed 132 dp width from the layout params, since the measured width can
    // still be 0 before layout; a top pivot makes the swing hang from the top edge.
    logo.setPivotX(logo.getLayoutParams().width / 2f);
    logo.setPivotY(0f);
    AnimatorSet entry = new AnimatorSet();
    entry.playTogether(
        ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f),
        ObjectAnimator.ofFloat(logo, View.SCALE_X, .82f, 1f),
        ObjectAnimator.ofFloat(logo, View.SCALE_Y, .82f, 1f));
    entry.setDuration(520);
    entry.setInterpolator(new DecelerateInterpolator());
    ObjectAnimator swing =
        ObjectAnimator.ofFloat(logo, View.ROTATION, -2.5f, 2.5f);
    swing.setDuration(1900);
    swing.setRepeatCount(ValueAnimator.INFINITE);
    swing.setRepeatMode(ValueAnimator.REVERSE);
    swing.setInterpolator(new AccelerateDecelerateInterpolator());
    // The swing waits out the 520 ms entry, then rocks between -2.5 and 2.5 degrees, reversing
    // every 1900 ms.
    swing.setStartDelay(520);
    ValueAnimator sweep = ValueAnimator.ofFloat(0f, 1f);
    sweep.setDuration(1300);
    sweep.setStartDelay(900);
    sweep.setRepeatCount(ValueAnimator.INFINITE);
    sweep.addUpdateListener(a -> {
      View host = (View) shine.getParent();
      if (host == null) return;
      float value = (float) a.getAnimatedValue();
      // The strip travels from one strip width off the left edge to one strip width past the right
      // edge; for a 300 px host and a 90 px strip, travel is 480, so x runs from -90 to 390.
      int travel = host.getWidth() + shine.getWidth() * 2;
      shine.setTranslationX(-shine.getWidth() + travel * value);
      // Alpha ramps up over the first tenth and down over the last tenth of a pass; for example,
      // 0.05 and 0.95 both give 0.5, and 0.5 gives 1.
      shine.setAlpha(value < .1f ? value * 10
          : value > .9f ? (1f - value) * 10 : 1f);
    });
    sweep.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationRepeat(Animator a) {
        // Pausing on each repeat and resuming 2600 ms later adds a gap between passes; the
        // isStarted check skips the resume if the sweep was cancelled during the wait.
        a.pause();
        shine.postDelayed(() -> {
          if (a.isStarted()) a.resume();
        }, 2600);
      }
    });
    for (Animator animator : new Animator[]{entry, swing, sweep}) {
      ardLoops.add(animator);
      animator.start();
    }
  }

  private void stopArdMotion() {
    for (Animator animator : ardLoops) animator.cancel();
    ardLoops.clear();
    // Resets every property the loops touch, so a stop mid-animation leaves the logo upright,
    // opaque and full size, with the shine hidden.
    if (ardLogo != null) {
      ardLogo.setRotation(0f);
      ardLogo.setAlpha(1f);
      ardLogo.setScaleX(1f);
      ardLogo.setScaleY(1f);
    }
    if (ardShine != null) ardShine.setAlpha(0f);
  }

  private void openPortfolio() {
    open(new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE)),
        "لا يوجد متصفح. يمكنك نسخ رابط الموقع.");
  }

  private boolean motionEnabled() {
    // From API 26 the animator API reports the setting directly; earlier versions read the global
    // duration scale, treating 0 as off and an unset value as 1.
    if (Build.VERSION.SDK_INT >= 26) {
      return ValueAnimator.areAnimatorsEnabled();
    }
    return Settings.Global.getFloat(getContentResolver(),
        Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
  }

  @Override
  protected void onStart() {
    super.onStart();
    startArdMotion();
    if (!motionEnabled()) return;
    // A new drawable is loaded on each start so the writing replays from the beginning; with
    // motion off, only the static base signature shows.
    handwriting = (AnimatedVectorDrawable) getDrawable(
        R.drawable.developer_signature_writing);
    signature.setImageDrawable(handwriting);
    // Posting defers the start until after onStart returns; the null check covers an onStop that
    // runs first.
    signature.post(() -> {
      if (handwriting != null) handwriting.start();
    });
  }

  private TextView heading(String text, int sp, int color) {
    TextView t = Ui.text(this, text, sp, color);
    t.setTypeface(Ui.font(this, true));
    return t;
  }

  private TextView addAddress(LinearLayout p, String text, int color) {
    TextView t = Ui.text(this, text, 15, color);
    // Forced left-to-right keeps URLs and email addresses in the right order inside the Arabic
    // layout, and selection lets the user copy them, as the fallback toasts suggest.
    t.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
    t.setTextIsSelectable(true);
    p.addView(t);
    return t;
  }

  private void open(Intent intent, String missing) {
    // Only ActivityNotFoundException is caught, and it becomes the caller's message in a long
    // toast.
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, missing, Toast.LENGTH_LONG).show();
    }
  }

  private void animateEntrance(View card, View contactCard) {
    entrance = new AnimatorSet();
    // Over 360 ms, the banner fades in from 0.82 opacity while the contact card fades in from 0.68
    // and slides up 12 dp.
    entrance.playTogether(
        ObjectAnimator.ofFloat(card, View.ALPHA, .82f, 1f),
        ObjectAnimator.ofFloat(contactCard, View.TRANSLATION_Y, Ui.dp(this, 12), 0f),
        ObjectAnimator.ofFloat(contactCard, View.ALPHA, .68f, 1f));
    entrance.setDuration(360);
    entrance.setInterpolator(new DecelerateInterpolator());
    entrance.start();
  }

  @Override
  protected void onStop() {
    stopArdMotion();
    if (entrance != null) {
      entrance.end();
      entrance = null;
    }
    if (handwriting != null) {
      // The drawable is stopped and detached so the next onStart installs and starts a new one.
      handwriting.stop();
      handwriting = null;
      signature.setImageDrawable(null);
    }
    super.onStop();
  }
}
