/*
 * Robolectric shadows for PdfDocument, PdfRenderer and its Page, and PrintManager, letting tests
 * write, read back and print PDFs. Document counts startPage calls and writes that count at the
 * end of a short ASCII header. Renderer parses the trailing number back as its page count, so a
 * file written by Document reopens with as many pages as were started. printed and printedName are
 * static and keep the last print call for tests to inspect.
 */
package com.syvivio.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-ins for the device's PDF engine and print service, which Robolectric lacks: PdfDocument
 * writes a small text file that names its page count, PdfRenderer reads that count back and
 * paints one dark dot at the top left of each page, and PrintManager keeps the adapter it is given.
 */
public final class PdfStandIn {
    /**
     * Static, so it keeps its value across tests until the next print call overwrites it.
     */
    static PrintDocumentAdapter printed;
    static String printedName;

    @Implements(PdfDocument.class)
    public static class Document {
        int pages;

        @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            pages++;
            // Builds a real Page through reflection around a fresh Canvas not backed by any
            // bitmap.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, new Canvas()), ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        @Implementation protected void finishPage(PdfDocument.Page page) {}

        @Implementation protected void writeTo(OutputStream out) throws IOException {
            // For two started pages this writes %PDF-1.4 pages 2.
            out.write(("%PDF-1.4 pages " + pages).getBytes(StandardCharsets.US_ASCII));
        }
    }

    @Implements(PdfRenderer.class)
    public static class Renderer {
        int pages;

        @Implementation protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            // Reads at most 64 bytes, so the count must appear within them.
            byte[] head = new byte[64];
            int n = new FileInputStream(input.getFileDescriptor()).read(head);
            // The greedy .* removes everything up to the last space: %PDF-1.4 pages 2 leaves 2.
            pages = Integer.parseInt(new String(head, 0, n, StandardCharsets.US_ASCII).replaceAll(".* ", ""));
        }

        @Implementation protected int getPageCount() { return pages; }

        /**
         * Each call returns a new shadowed Page, whatever the index.
         */
        @Implementation protected PdfRenderer.Page openPage(int index) { return Shadow.newInstanceOf(PdfRenderer.Page.class); }

        @Implementation protected void close() {}
    }

    @Implements(PdfRenderer.Page.class)
    public static class RendererPage {
        @Implementation protected int getWidth() { return 595; }

        @Implementation protected int getHeight() { return 842; }

        @Implementation protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
            // Marks pixel 0,0 black so a test can tell that the page was rendered into the bitmap.
            bitmap.setPixel(0, 0, Color.BLACK);
        }

        @Implementation protected void close() {}
    }

    @Implements(PrintManager.class)
    public static class Printer {
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            printedName = name;
            printed = adapter;
            // Returns null rather than a PrintJob; callers get no job to track.
            return null;
        }
    }
}
