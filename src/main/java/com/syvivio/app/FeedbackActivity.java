/*
 * Builds a right-to-left feedback form in code, lets the user attach up to three images, and sends
 * everything to the server as JSON. Each picked image goes from onActivityResult to a single
 * background thread, where prepare shrinks it to a JPEG of at most 180 KB. Back on the UI thread,
 * the JPEG is added to photos and render redraws the previews. The reading and sending flags are
 * shared by updateButtons, submit and the remove buttons, and they block new picks and submits
 * while work is in progress. submit checks the fields, Base64-encodes the photos into a payload
 * with a submission id and hands it to LicenseManager.sendFeedback; on success it clears the form
 * and creates a new id.
 */
package com.syvivio.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedbackActivity extends Activity {

    private static final int MAX_IMAGES = 3;
    private static final int PICK     = 91;
    /**
     * Holds the prepared JPEG bytes in the order they were picked; the add guard and the recheck
     * in the result callback keep it at MAX_IMAGES entries or fewer.
     */
    private final ArrayList<byte[]> photos = new ArrayList<>();
    private EditText title, message;
    private Spinner kind;
    private LinearLayout previews;
    private Button add, send;
    private TextView status;
    /**
     * reading is true while an image is being prepared, and sending is true while a submission is
     * in flight; updateButtons and submit read both flags.
     */
    private boolean sending, reading;
    /**
     * Stays the same across failed sends, so a retry carries the same id; it is replaced only
     * after a successful send.
     */
    private String submissionId = UUID.randomUUID().toString();

    /**
     * A single thread means picked images are prepared one at a time, in the order they arrive.
     */
    private final ExecutorService imagesIO =
            Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Ui.NAVY);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(244, 247, 249));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Right-to-left layout lays the children out from the right, to suit the Arabic text.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(dp(22), dp(24), dp(22), dp(24));
        scroll.addView(root);
        root.addView(label("صوتك بيطوّر رصيدك", 26));
        root.addView(label("شكوى أو اقتراح؟ اكتب التفاصيل وأرفق صوراً تساعدنا نفهم أكثر.", 14));

        kind = new Spinner(this);
        // submit maps position 0 to "suggestion" and any other position to "complaint", so the
        // order of these two entries matters.
        kind.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"اقتراح", "شكوى"}));
        root.addView(kind);

        title = field("عنوان مختصر", false);
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        root.addView(title);
        root.addView(label("التفاصيل", 14));
        message = field("احكِ لنا ما الذي حدث أو ما الذي تقترحه…", true);
        message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        root.addView(message);

        root.addView(label("حتى 3 صور — تُضغط الصور قبل الإرسال، وتظهر للإدارة فقط.", 12));
        previews = new LinearLayout(this);
        previews.setOrientation(LinearLayout.VERTICAL);
        root.addView(previews);
        add = new Button(this);
        add.setText("＋ إضافة صورة");
        root.addView(add);
        add.setOnClickListener(v -> {
            // Checked here as well as by the disabled state, so the picker never opens once three
            // photos are held.
            if (photos.size() >= MAX_IMAGES) return;
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // The picked document comes back in onActivityResult under the PICK request code.
            startActivityForResult(i, PICK);
        });

        status = label("", 14);
        // A polite live region lets accessibility services read out each new status message.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        send = new Button(this);
        send.setText("إرسال للإدارة");
        root.addView(send);
        send.setOnClickListener(v -> submit());
        TextView back = label("العودة", 16);
        root.addView(back);
        back.setOnClickListener(v -> finish());
        setContentView(scroll);
    }

    /**
     * Converts density-independent pixels to real pixels; for example, dp(22) at density 2.0 gives
     * 44.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private TextView label(String text, int sp) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(Ui.NAVY);
        t.setPadding(0, dp(12), 0, dp(10));
        return t;
    }

    private EditText field(String hint, boolean multiline) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextSize(16);
        e.setTextColor(Ui.NAVY);
        e.setHintTextColor(Color.GRAY);
        e.setBackgroundColor(Color.WHITE);
        e.setPadding(dp(14), dp(14), dp(14), dp(14));
        e.setSingleLine(!multiline);
        if (multiline) { e.setMinLines(5); e.setGravity(Gravity.TOP); e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); }
        return e;
    }

    private void showStatus(String text, boolean error) {
        status.setTextColor(error ? ShopTools.RED : Ui.NAVY);
        status.setTypeface(Ui.font(this, error));
        status.setText(text);
    }

    private void updateButtons() {
        add.setEnabled(!reading && !sending && photos.size() < MAX_IMAGES);
        send.setEnabled(!reading && !sending);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other requests, cancelled picks and results that carry no URI.
        if (request != PICK || result != RESULT_OK ||
                data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Sets reading before the background job starts, so submit and both buttons stay blocked
        // until the callback clears it.
        reading = true;
        showStatus("جارٍ تجهيز الصورة…", false);
        updateButtons();
        imagesIO.execute(() -> {
            byte[] jpeg = null;
            // The error text is the default; it is cleared only if prepare returns, so any
            // exception leaves this message in place.
            String error = "تعذر تجهيز الصورة. اختر صورة أصغر بصيغة معروفة.";
            try {
                jpeg = prepare(uri);
                error = null;
            } catch (Exception ignored) {
            }
            byte[] ready = jpeg;
            String problem = error;
            runOnUiThread(() -> {
                // The job can finish after the activity is gone, so no views are touched in that
                // case.
                if (isDestroyed()) return;
                reading = false;
                // Rechecks the cap on the UI thread, so a result that arrives when three photos
                // are already held is not added.
                if (ready == null || photos.size() >= MAX_IMAGES) {
                    showStatus(problem, problem != null);
                } else {
                    photos.add(ready);
                    render();
                    showStatus("", false);
                }
                updateButtons();
            });
        });
    }

    // Reads at most 12 MB, downsamples to about 1200 px and re-encodes as JPEG until it fits in 180 KB.
    private byte[] prepare(Uri uri) throws Exception {
        // Closing the stream through try-with-resources also covers the early size and decode
        // failures below.
        try (java.io.InputStream in =
                getContentResolver().openInputStream(uri)) {
            java.io.ByteArrayOutputStream source =
                    new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Stops before writing the chunk that would push the total past 12,582,912
                    // bytes (12 MB).
                    if (source.size() + read > 12 * 1024 * 1024) {
                        throw new java.io.IOException("size");
                    }
                    source.write(buffer, 0, read);
                }
                byte[] data = source.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // Reads only the dimensions; if the data is not a decodable image, the width or
                // height comes out below 1.
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1) {
                    throw new java.io.IOException("image");
                }

                BitmapFactory.Options sample = new BitmapFactory.Options();
                sample.inSampleSize = 1;
                int largest = Math.max(bounds.outWidth, bounds.outHeight);
                // Doubles the sample size until the longest side fits; for a 4000×3000 image it
                // goes 1→2→4, and 4000/4 = 1000 is small enough.
                while (largest / sample.inSampleSize > 1200) {
                    sample.inSampleSize *= 2;
                }
                Bitmap image = BitmapFactory.decodeByteArray(
                        data, 0, data.length, sample);
                if (image == null) throw new java.io.IOException("decode");

                try {
                    for (int attempt = 0; attempt < 5; attempt++) {
                        java.io.ByteArrayOutputStream encoded =
                                new java.io.ByteArrayOutputStream();
                        // Five attempts use quality 80, 72, 64, 56 and 48, so the floor of 45
                        // never takes effect.
                        int quality = Math.max(45, 80 - attempt * 8);
                        image.compress(Bitmap.CompressFormat.JPEG,
                                quality, encoded);
                        if (encoded.size() <= 180 * 1024) {
                            return encoded.toByteArray();
                        }
                        // Each miss also shrinks the image to three quarters; for example,
                        // 1000×750 becomes 750×562 and then 562×421.
                        Bitmap smaller = Bitmap.createScaledBitmap(
                                image,
                                Math.max(1, image.getWidth() * 3 / 4),
                                Math.max(1, image.getHeight() * 3 / 4), true);
                        // The old bitmap is freed once it has been replaced, so only one full
                        // bitmap stays in memory.
                        image.recycle();
                        image = smaller;
                    }
                    // Reached only when all five attempts are still over 180 KB.
                    throw new java.io.IOException("size");
                } finally {
                    // Runs on the success path too, after the bytes have been copied out.
                    image.recycle();
                }
        }
    }

    private void render() {
        // Rebuilds every row from the photos list, so the previews always match its current
        // contents and order.
        previews.removeAllViews();
        for (byte[] photo : photos) {
            LinearLayout row = new LinearLayout(this);
            ImageView preview = new ImageView(this);
            preview.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
            preview.setAdjustViewBounds(true);
            row.addView(preview, new LinearLayout.LayoutParams(0, dp(140), 1));
            Button remove = new Button(this);
            remove.setText("إزالة");
            remove.setOnClickListener(v -> {
                if (sending) return;
                // Byte arrays are compared by reference, so this removes exactly the photo
                // belonging to this row.
                photos.remove(photo);
                render();
                updateButtons();
            });
            row.addView(remove);
            previews.addView(row);
        }
    }

    @Override
    protected void onDestroy() {
        // Interrupts any image still being prepared once the activity is destroyed.
        imagesIO.shutdownNow();
        super.onDestroy();
    }

    private void submit() {
        // Blocks any submit while an image is being prepared or a send is in flight, whatever the
        // button state.
        if (sending || reading) return;
        String t = title.getText().toString().trim();
        String m = message.getText().toString().trim();
        // Both checks use the trimmed text; a message of only four characters, such as "oops", is
        // rejected.
        if (t.isEmpty()) { title.setError("اكتب عنواناً"); return; }
        if (m.length() < 5) { message.setError("اكتب تفاصيل أكثر"); return; }
        try {
            JSONArray images = new JSONArray();
            for (byte[] photo : photos) {
                images.put(new JSONObject()
                        .put("mime", "image/jpeg")
                        .put("data", Base64.encodeToString(
                                photo, Base64.NO_WRAP)));
            }
            JSONObject data = new JSONObject()
                    .put("submission_id", submissionId)
                    .put("kind", kind.getSelectedItemPosition() == 0 ? "suggestion" : "complaint")
                    .put("title", t).put("message", m)
                    .put("images", images);
            // Sets sending only after the payload is built, so a JSON failure never leaves the
            // form locked.
            sending = true;
            updateButtons();
            showStatus("جارٍ الإرسال…", false);
            LicenseManager.sendFeedback(data, (ok, text) -> {
                // The reply may arrive after the activity is gone, so no views are touched in that
                // case.
                if (isDestroyed()) return;
                sending = false;
                updateButtons();
                showStatus(text, !ok);
                if (ok) {
                    title.setText("");
                    message.setText("");
                    photos.clear();
                    render();
                    // A fresh id makes the next form a separate submission.
                    submissionId = UUID.randomUUID().toString();
                    updateButtons();
                }
            });
        } catch (Exception e) {
            // Resets the state and shows an error when building the payload throws.
            sending = false;
            updateButtons();
            showStatus("تعذر تجهيز الرسالة.", true);
        }
    }
}
