/*
 * Tests for exporting the transfer history as text, PDF, system print, Bluetooth print and CSV,
 * and for sharing a receipt image. history() records one manual MTN transfer and opens the history
 * page. export() presses the export button, picks a menu entry by index, and checks that the share
 * intent grants read access to a URI that is also its clip data. The PdfStandIn shadows replace
 * PDF drawing and printing, so a PDF reads back as a short marker text ending in its page count.
 * ExportProvider is registered before each test so the shared URIs resolve.
 */
package com.syvivio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.widget.CheckBox;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Reports.export from the history page, and the receipt image. */
@Config(shadows = {PdfStandIn.Document.class, PdfStandIn.Renderer.class, PdfStandIn.RendererPage.class,
        PdfStandIn.Printer.class})
public class ExportsTest extends AppTest {
    private static final String EXPORT = "تصدير / طباعة";

    @Before public void provider() {
        // Without this registration, the content URIs that exports hand out could not be queried
        // or opened.
        Robolectric.setupContentProvider(ExportProvider.class, "com.syvivio.app.exports");
    }

    /** Today's log with one manual MTN transfer of 500 units sold for this price, these notes. */
    static MainActivity history(String price, String notes) {
        licensed();
        admin();
        DataStore db = DataStore.get(app());
        TransferDraft d = new TransferDraft();
        // recordOnly logs the transfer without sending anything; profile 4 is an MTN units
        // template.
        d.profileId = 4; d.phone = "0944123456"; d.quantity = "500"; d.price = price; d.notes = notes; d.recordOnly = true;
        db.record(d, db.profile(4));
        return Pages.open("history");
    }

    // choice is the menu index (0 text, 1 PDF, 2 print, 3 Bluetooth, 4 CSV); type is the MIME type
    // the share intent must carry.
    static Uri export(MainActivity a, int choice, String type) {
        Pages.click(a, EXPORT);
        Pages.pick(choice);
        Intent share = Pages.started(a);
        assertEquals(type, share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(uri, share.getClipData().getItemAt(0).getUri());
        return uri;
    }

    @Test public void textAndPdfAreSharedThePdfThroughTheProviderReadOnly() throws Exception {
        MainActivity a = history("550", "");
        Pages.click(a, EXPORT);
        // Entry 0 shares the report itself as EXTRA_TEXT rather than as a file.
        Pages.pick(0);
        Intent text = Pages.started(a);
        assertEquals("text/plain", text.getType());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith("سجل التحويلات\n"));
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("الهاتف: 0944123456\n"));
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("الحالة: ناجحة\nالدفع: نقداً"));

        Uri pdf = export(a, 1, "application/pdf");
        assertEquals("application/pdf", a.getContentResolver().getType(pdf));
        // The provider's row gives the file name in column 0 and its size in column 1; 16 is the
        // length of "%PDF-1.4 pages 1".
        try (Cursor c = a.getContentResolver().query(pdf, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(pdf.getLastPathSegment(), c.getString(0));
            assertEquals(16, c.getLong(1));
        }
        assertEquals("%PDF-1.4 pages 1", new String(Pages.read(pdf), StandardCharsets.US_ASCII));
        // Read only, and nothing outside the exports folder.
        try { a.getContentResolver().openFileDescriptor(pdf, "w"); throw new AssertionError("opened for writing"); }
        catch (FileNotFoundException expected) { }
        // secret.txt lies outside the exports folder; a path escaping with an encoded ../ and one
        // with literal ../.. segments must both yield no row.
        new File(a.getCacheDir(), "secret.txt").createNewFile();
        assertNull(a.getContentResolver().query(Uri.parse("content://com.syvivio.app.exports/..%2Fsecret.txt"), null, null, null, null));
        assertNull(a.getContentResolver().query(Uri.parse("content://com.syvivio.app.exports/x/../../secret.txt"), null, null, null, null));
    }

    @Test public void systemPrintHandsThePdfToThePrintService() throws Exception {
        // Clearing the last job first makes the assertions below see only this test's print job.
        PdfStandIn.printed = null;
        MainActivity a = history("550", "");
        Pages.click(a, EXPORT);
        Pages.pick(2);
        assertEquals("سجل التحويلات", PdfStandIn.printedName);
        PrintDocumentAdapter adapter = PdfStandIn.printed;
        PrintDocumentInfo[] laid = new PrintDocumentInfo[1];
        // Layout runs with null attributes and no extras and must still report a document.
        adapter.onLayout(null, null, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { laid[0] = info; }
        }, null);
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, laid[0].getContentType());
        File out = new File(a.getCacheDir(), "printed.pdf");
        PageRange[][] written = new PageRange[1][];
        try (ParcelFileDescriptor to = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            // Asked for page 0 only, the adapter writes the whole PDF and reports ALL_PAGES.
            adapter.onWrite(new PageRange[]{new PageRange(0, 0)}, to, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override public void onWriteFinished(PageRange[] pages) { written[0] = pages; }
            });
        }
        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, written[0]);
        assertEquals("%PDF-1.4 pages 1", new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII));
        // A signal already cancelled before layout makes the adapter call onLayoutCancelled
        // instead of finishing.
        CancellationSignal cancelled = new CancellationSignal();
        cancelled.cancel();
        boolean[] stopped = {false};
        adapter.onLayout(null, null, cancelled, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutCancelled() { stopped[0] = true; }
        }, null);
        assertTrue(stopped[0]);
    }

    @Test public void csvHasLabelledColumnsAndKeepsFormulasAsText() throws Exception {
        // Sold below cost: the gain is -100.
        MainActivity a = history("400", "=HYPERLINK(\"x\")");
        String csv = new String(Pages.read(export(a, 4, "text/csv")), StandardCharsets.UTF_8);
        String[] lines = csv.split("\r\n");
        // The file starts with a UTF-8 byte order mark, every field is quoted, and rows end with
        // CRLF.
        assertTrue(lines[0].startsWith("\uFEFF\"التاريخ\",\"الوقت\",\"الكمية\",\"الهاتف\""));
        assertTrue(lines[0].endsWith(",\"الحالة\",\"الدفع\""));
        // The notes formula gets a leading apostrophe so spreadsheets show it as text, and its
        // inner quotes are doubled.
        assertTrue(lines[1].contains(",\"-100\",\"400\",\"'=HYPERLINK(\"\"x\"\")\","));
        assertTrue(lines[1].endsWith(",\"ناجحة\",\"نقداً\""));
        // A formula followed by more lines is kept as text too.
        assertEquals("\"'=1+1\n2\"", Reports.quote("=1+1\n2"));
    }

    @Test public void bluetoothPrinterGetsTheReportAsEscPosRaster() throws Exception {
        MainActivity a = history("550", "");
        Pages.click(a, EXPORT);
        Pages.pick(3);
        // The first attempt has no BLUETOOTH_CONNECT, so the app requests it; pressing the
        // positive button closes the prompt.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter switched off, the app offers a button that opens the Bluetooth
        // settings.
        shadowOf(adapter).setEnabled(false);
        Pages.click(a, EXPORT);
        Pages.pick(3);
        Pages.click(a, "فتح إعدادات Bluetooth");
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("XP-58");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        Pages.click(a, EXPORT);
        Pages.pick(3);
        // The app's socket to the printer writes into a pipe big enough for the whole job.
        PipedInputStream paper = new PipedInputStream(1 << 16);
        // The UUID is the standard Serial Port Profile one; the shadow socket for that record
        // sends its output into the pipe.
        shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")))
                .setOutputStream(new PipedOutputStream(paper));
        Pages.pick(0);
        // The job is sent in the background, so the test waits until the top window shows the
        // success message.
        Pages.await(() -> Pages.texts(Pages.top(a)).contains("تم إرسال التقرير للطابعة."));
        // A 595×842 page at 384 dots is 543 rows: four bands of 128 and one of 31, 48 bytes a row.
        byte[] sent = paper.readNBytes(paper.available());
        // 2 init bytes, then an 8-byte header for each of the 5 bands, 48 bytes for each of the
        // 543 rows (384 dots / 8), and 3 trailing bytes.
        assertEquals(2 + 5 * 8 + 543 * 48 + 3, sent.length);
        // ESC @ resets the printer; GS v 0 follows with mode 0, width 48 bytes (low, high) and
        // band height 128 (low, high).
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0, (byte) 128, 0}, java.util.Arrays.copyOf(sent, 10));
        // The first row's first byte has only its leftmost dot set, and the byte after it is
        // blank.
        assertEquals((byte) 0x80, sent[10]);
        assertEquals(0, sent[11]);
        // Offset of the fifth band: 2 init bytes plus four full bands of 8 header bytes and 128
        // rows of 48 bytes each.
        int last = 2 + 4 * (8 + 128 * 48);
        // Its header gives a height of 31, which is 543 − 4 × 128.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 48, 0, 31, 0}, java.util.Arrays.copyOfRange(sent, last, last + 8));
        // Three line feeds end the job and feed the paper.
        assertArrayEquals(new byte[]{0x0A, 0x0A, 0x0A}, java.util.Arrays.copyOfRange(sent, sent.length - 3, sent.length));
    }

    @Test public void receiptImageIsSharedWithOrWithoutThePrice() throws Exception {
        MainActivity a = history("550", "");
        Pages.click(a, "تفاصيل العملية");
        // Five lines without the price (the general customer's name is left out), six with it.
        assertEquals(170 + 6 * 64 + 60, receiptHeight(a, true));
        assertEquals(170 + 5 * 64 + 60, receiptHeight(a, false));
    }

    // Opens the share dialog, sets the price checkbox and confirms, then decodes only the PNG's
    // bounds. The width is always 720, and the height is 170 plus 64 per line plus 60.
    private static int receiptHeight(MainActivity a, boolean price) throws Exception {
        Pages.click(a, "مشاركة الإيصال صورة");
        ((CheckBox) Pages.views(Pages.top(a), "إظهار السعر").get(0)).setChecked(price);
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        Intent share = Pages.started(a);
        assertEquals("image/png", share.getType());
        byte[] png = Pages.read(share.getParcelableExtra(Intent.EXTRA_STREAM));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(png, 0, png.length, size);
        assertEquals(720, size.outWidth);
        return size.outHeight;
    }

    @Test public void longReportsRunOverSeveralPdfPages() throws Exception {
        licensed(); admin();
        List<JSONObject> rows = new ArrayList<>();
        // Sixty customer rows are passed straight to Reports.pdf.
        for (int i = 0; i < 60; i++) rows.add(DataStore.object("name", "زبون " + i, "phone", "0944" + i));
        String pdf = new String(Files.readAllBytes(Reports.pdf(app(), "الزبائن", rows).toPath()), StandardCharsets.US_ASCII);
        assertTrue(pdf, Integer.parseInt(pdf.substring("%PDF-1.4 pages ".length())) > 1);
    }
}
