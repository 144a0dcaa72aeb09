/*
 * Shows a camera preview, decodes QR codes and barcodes from preview frames with ZXing on one
 * background thread, and returns the first decoded text to the caller as the "text" extra with
 * RESULT_OK. The camera can open only when the surface exists and camera permission is held. For
 * that reason open() is called from surfaceCreated, onResume and the permission callback, and the
 * last of these to run succeeds. close() runs on pause and when the surface is lost. The decoding
 * flag keeps at most one frame in flight, and finished stops new frames and any reopening once a
 * result has been posted.
 */
package com.syvivio.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** ماسح كاميرا خاص بالتطبيق: يعمل بدون إنترنت وبدون تطبيقات خارجية. */
public final class ScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private SurfaceView view;
    private Camera camera;
    private boolean surfaceReady;
    /**
     * Written on the decode thread and read on the main thread, hence volatile. decoding drops
     * frames while one is being decoded. finished is set once and never cleared.
     */
    private volatile boolean decoding, finished;
    /**
     * A single thread runs decodes one after another. onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        Ui.label(root, "وجّه الكاميرا نحو QR أو الباركود. سيتم إدراج النص في حقل الرقم للمراجعة.");
        view = new SurfaceView(this);
        // Width -1 (match parent) with height 0 and weight 1 gives the preview all the vertical
        // space between the label and the cancel button.
        root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1f));
        Ui.cancelButton(root, this::finish);
        // The holder callback is registered after setContentView, so surfaceCreated can trigger
        // open().
        setContentView(root); view.getHolder().addCallback(this);
        // On API 23+ permission is asked at runtime and the answer arrives in
        // onRequestPermissionsResult under the same request code. On older versions the permission
        // is granted at install.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 608);
    }

    private void open() {
        // Makes repeated calls harmless: nothing happens before the surface exists, while a camera
        // is already held, or after a result was delivered.
        if (!surfaceReady || camera != null || finished) return;
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            List<String> modes = p.getSupportedFocusModes();
            // Continuous focus is set only when the device lists it; otherwise the default focus
            // mode stays.
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            List<Camera.Size> sizes = p.getSupportedPreviewSizes();
            Camera.Size best = sizes.get(0);
            // Picks the width in 640..1280 closest to 960. For example, listed widths 1920, 1280,
            // 720 keep 1920 first, switch to 1280 (distance 320 < 960), then to 720 (240 < 320).
            // If no width is in range, the first listed size stays.
            for (Camera.Size s : sizes) if (s.width >= 640 && s.width <= 1280 && Math.abs(s.width - 960) < Math.abs(best.width - 960)) best = s;
            p.setPreviewSize(best.width, best.height); camera.setParameters(p);
            Camera.CameraInfo info = new Camera.CameraInfo(); Camera.getCameraInfo(0, info);
            // The display rotation index 0..3 times 90 gives degrees. A sensor at 90 with the
            // display at rotation 1 gives (90 - 90 + 360) % 360 = 0.
            int rotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
            camera.setDisplayOrientation((info.orientation - rotation + 360) % 360);
            // The preview callback is attached before startPreview, so every frame reaches
            // onPreviewFrame.
            camera.setPreviewDisplay(view.getHolder()); camera.setPreviewCallback(this); camera.startPreview();
        } catch (Exception e) { close(); Ui.error(this, e); }
    }
    @Override public void surfaceCreated(SurfaceHolder holder) { surfaceReady = true; open(); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) { surfaceReady = false; close(); }
    /**
     * The callback is cleared before stopping, so no frame arrives for a released camera. Nulling
     * camera lets open() run again later.
     */
    private void close() { if (camera != null) { camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); camera = null; } }
    @Override protected void onResume() { super.onResume(); open(); }
    @Override protected void onPause() { close(); super.onPause(); }
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] result) {
        super.onRequestPermissionsResult(code, perms, result);
        // An interrupted request gives an empty result array and falls to the denial branch, which
        // shows the toast and closes the scanner.
        if (code == 608 && result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) open();
        else if (code == 608) { Toast.makeText(this, "اسمح لرصيدك باستخدام الكاميرا من إعدادات التطبيق ليعمل الماسح.", Toast.LENGTH_LONG).show(); finish(); }
    }
    @Override public void onPreviewFrame(byte[] data, Camera source) {
        // The flag is set on the main thread before the task is queued, so later frames are
        // dropped until the finally block clears it.
        if (decoding || finished) return; decoding = true;
        // The task decodes its own copy of the frame and a size read now, so it never touches the
        // camera.
        Camera.Size size = source.getParameters().getPreviewSize(); byte[] copy = data.clone();
        worker.execute(() -> {
            String result = null;
            try {
                MultiFormatReader reader = new MultiFormatReader();
                Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                // TRY_HARDER trades speed for more thorough detection. The character set tells
                // ZXing how to decode byte content.
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE); hints.put(DecodeHintType.CHARACTER_SET, "UTF-8"); reader.setHints(hints);
                // Only the first width*height bytes are read, which is the luminance plane of the
                // default NV21 preview format.
                PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(copy, size.width, size.height, 0, 0, size.width, size.height, false);
                try { result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(luminance))).getText(); }
                catch (NotFoundException retry) {
                    // إعادة المحاولة بعد تدوير الصورة 90°.
                    reader.reset();
                    // Rotates 90° clockwise: pixel (x,y) lands at row x, column height-1-y of an
                    // image height pixels wide. With width 4 and height 2, (0,0) goes to index 1,
                    // the top-right corner.
                    byte[] rotated = new byte[size.width * size.height];
                    for (int y = 0; y < size.height; y++)
                        for (int x = 0; x < size.width; x++) rotated[x * size.height + size.height - 1 - y] = copy[y * size.width + x];
                    // Width and height are swapped for the rotated buffer.
                    result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(rotated, size.height, size.width, 0, 0, size.height, size.width, false)))).getText();
                }
            } catch (Exception ignored) { } finally { decoding = false; }
            // finished is set on the worker before posting, so frames arriving before finish()
            // takes effect are ignored and no second result is sent.
            if (result != null && !finished) { finished = true; String value = result; runOnUiThread(() -> { setResult(RESULT_OK, new Intent().putExtra("text", value)); finish(); }); }
        });
    }
}
