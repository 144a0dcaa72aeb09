/*
 * Prepares Robolectric's device for scanning and contact tests. camera() grants the camera
 * permission and registers one back camera. qrFrame() builds an NV21 preview buffer whose
 * luminance plane draws a QR code of the given text. contact() registers a provider under the
 * contacts authority that answers every query with one row holding the number passed in.
 */
package com.syvivio.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.ContactsContract;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.Collections;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test-side stand-ins, never in src/main: the device's camera and its contacts (Carrier plays its
 * SIMs, the carriers and the phone app).
 */
final class Phone {
    private Phone() {}

    /** A back camera; the camera permission granted. */
    static void camera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Orientation 90 means frames from this camera must be turned a quarter turn clockwise to
        // appear upright.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** A preview frame (NV21) whose Y plane shows a QR code of the text. */
    static byte[] qrFrame(String text, int width, int height) throws WriterException {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 holds a full-size Y plane followed by interleaved chroma at half that size: 640×480
        // gives 307200 + 153600 = 460800 bytes. Only the Y part is written below, so the chroma
        // bytes stay 0.
        byte[] frame = new byte[width * height * 3 / 2];
        // Dark modules become luminance 0 and light ones 255, row by row, so a decoder reading
        // only the Y plane sees the code.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) frame[y * width + x] = code.get(x, y) ? 0 : (byte) 255;
        return frame;
    }

    /** The phone's contacts: one number row for any query. */
    static void contact(String number) {
        // The number is set on the provider instance Robolectric registers, so queries made after
        // this call return it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).number = number;
    }

    public static final class Contacts extends ContentProvider {
        String number;
        @Override public boolean onCreate() { return true; }
        /**
         * All arguments are ignored: any query, whatever its URI or selection, yields one row
         * under the phone NUMBER column.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            rows.addRow(new Object[]{number});
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
