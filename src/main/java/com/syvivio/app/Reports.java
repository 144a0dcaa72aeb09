/*
 * Turns report rows held as JSONObjects into output a user can share or print: Arabic label/value
 * text, a CSV with Arabic headers, a paginated PDF, or a PNG receipt, each written as a new file
 * under the cache "exports" directory. export copies the rows and removes profit fields when the
 * session lacks "showgain". It then offers five choices that lead to text sharing, csv, or pdf
 * followed by share, system printing or Bluetooth raster printing. LABELS is the shared
 * key-to-Arabic table that decides which keys readable and csv show and what they are called.
 * Files leave the app as ExportProvider URIs with a read grant.
 */
package com.syvivio.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Report formatting and text/CSV/PDF sharing and printing. */
public final class Reports {
    private Reports() {}
    /**
     * Maps internal JSON keys to Arabic display labels; readable and csv show a key missing from
     * this table only when the key itself contains Arabic letters.
     */
    private static final Map<String,String> LABELS=new LinkedHashMap<>();
    static{String[][] labels={{"name","الاسم"},{"phone","الهاتف"},{"code","كود الزبون"},{"service","الخدمة"},{"date","التاريخ"},{"time","الوقت"},{"qty","الكمية"},{"price","السعر"},{"gain","الربح"},{"response","رد الشركة"},{"notes","ملاحظات"},{"note","ملاحظة"},{"kind","الحركة"},{"amount","المبلغ"},{"supplier","المورد"},{"value","الكمية"},{"total","المجموع"},{"balance","الرصيد"}}; for(String[] p:labels) LABELS.put(p[0],p[1]); }

    /**
     * Walks the row's keys in the object's own order, using the mapped label or, for a key with a
     * character in U+0600–U+06FF, the key itself; other keys and JSON nulls are skipped. "result"
     * and "iscash" are not in LABELS, so they are added after the loop as status and payment text.
     * Example: {"phone":"0999","iscash":"n"} gives "الهاتف: 0999\nالدفع: بالدين". An empty object
     * gives "".
     */
    static String readable(JSONObject item){StringBuilder out=new StringBuilder();java.util.Iterator<String> keys=item.keys();while(keys.hasNext()){String k=keys.next();String label=LABELS.get(k); if(label==null&&k.matches(".*[\u0600-\u06ff].*"))label=k; if(label==null||item.isNull(k))continue; out.append(label).append(": ").append(item.optString(k)).append("\n");}
        // optInt turns a missing or non-numeric value into 0 before HistoryScreen.status maps it.
        if(item.has("result"))out.append("الحالة: ").append(HistoryScreen.status(item.optInt("result"))).append("\n");
        // Only the exact value "n" means debt; any other value, including empty, is shown as cash.
        if(item.has("iscash"))out.append("الدفع: ").append("n".equals(item.optString("iscash"))?"بالدين":"نقداً").append("\n");
        return out.toString().trim();
    }

    public static void export(Activity activity, String title, List<JSONObject> rows) {
        // Each row is deep-copied through a toString round trip, so removing the gain fields
        // leaves the caller's objects untouched; the permission is looked up again for every row.
        List<JSONObject> safeRows=new ArrayList<>(); for(JSONObject row:rows)try{JSONObject c=new JSONObject(row.toString()); if(!Session.permitted(DataStore.get(activity),"showgain")){c.remove("gain");c.remove("الربح");c.remove("الصافي");} safeRows.add(c);}catch(JSONException e){throw new IllegalStateException(e);}
        // The item order defines which: 0 text, 1 PDF share, 2 system print, 3 Bluetooth, 4 CSV.
        new Ui.Dialog(activity).setTitle(title)
            .setItems(new String[]{"مشاركة نص","مشاركة ملف PDF","طباعة النظام","طابعة إيصالات Bluetooth","تصدير CSV"},(d,which)->{
                try {
                    // Text is built in memory and refused above 150,000 characters with an
                    // IOException whose message suggests PDF or CSV; the catch below shows it
                    // through Ui.error.
                    if(which==0){StringBuilder text=new StringBuilder(title+"\n"); for(JSONObject row:safeRows)text.append("\n").append(readable(row)).append("\n"); if(text.length()>150_000)throw new IOException("التقرير طويل؛ استخدم PDF أو CSV"); activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,text.toString()),"مشاركة"));return;}
                    if(which==4){share(activity,csv(activity,safeRows),"text/csv");return;}
                    // Choices 1–3 all build the PDF first; the final else handles the Bluetooth
                    // choice.
                    File pdf=pdf(activity,title,safeRows); if(which==1)share(activity,pdf,"application/pdf");else if(which==2)print(activity,pdf,title);else bluetooth(activity,pdf);
                } catch(Exception e){Ui.error(activity,e);}
            }).show();
    }

    /** Draws a compact transaction receipt. Price visibility is user-controlled. */
    static File receiptImage(Context context, JSONObject item, boolean showPrice) throws IOException { Paint label=new Paint(Paint.ANTI_ALIAS_FLAG); label.setTypeface(Ui.font(context,false)); label.setTextAlign(Paint.Align.CENTER); Paint bold=new Paint(label); bold.setTypeface(Ui.font(context,true)); java.util.ArrayList<String[]> lines=new java.util.ArrayList<>(); int result=item.optInt("result",-1); lines.add(new String[]{"b",result==1?"تمت العملية بنجاح":result==0?"عملية غير ناجحة":"عملية تحتاج مراجعة"}); lines.add(new String[]{"p",item.optString("service")}); lines.add(new String[]{"b",item.optString("phone")}); if(!item.optString("code").isEmpty())lines.add(new String[]{"p","الكود: "+item.optString("code")}); lines.add(new String[]{"b","الرصيد: "+item.optString("qty")}); if(showPrice)lines.add(new String[]{"p","السعر: "+item.optString("price")}); if(!item.optString("name").isEmpty()&&!"زبون عام".equals(item.optString("name")))lines.add(new String[]{"p","باسم: "+item.optString("name")}); lines.add(new String[]{"p",item.optString("date")+"  "+item.optString("time")}); int width=720, height=170+lines.size()*64+60; Bitmap bmp=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888); Canvas canvas=new Canvas(bmp); canvas.drawColor(Color.WHITE); Paint ink=new Paint(); ink.setColor(Ui.NAVY); canvas.drawRect(0,0,width,130,ink); bold.setColor(Color.WHITE); bold.setTextSize(52); canvas.drawText("رصيدك",width/2f,86,bold); int y=210; for(String[] line:lines){Paint p="b".equals(line[0])?bold:label; int lineColor=result==0&&line==lines.get(0)?ShopTools.RED:Ui.NAVY; p.setColor(lineColor); p.setTextSize("b".equals(line[0])?38:30); canvas.drawText(line[1],width/2f,y,p); y+=64;} label.setColor(Ui.MUTED); label.setTextSize(22); canvas.drawText("إيصال من سجل رصيدك",width/2f,height-30,label); File out=new File(new File(context.getCacheDir(),"exports"),"receipt-"+System.currentTimeMillis()+".png"); out.getParentFile().mkdirs(); try(FileOutputStream output=new FileOutputStream(out)){bmp.compress(Bitmap.CompressFormat.PNG,100,output);} finally{bmp.recycle();} return out; }

    /** Lets the user choose whether to include the product price, then shares the image. */
    static void shareReceipt(Activity activity, JSONObject item) { LinearLayout box=Ui.column(activity); ImageView preview=new ImageView(activity); preview.setAdjustViewBounds(true); box.addView(preview,new LinearLayout.LayoutParams(-1,-2)); CheckBox price=Ui.check(box,"إظهار السعر",true); File[] current=new File[1]; Runnable refresh=()->{try{current[0]=receiptImage(activity,item,price.isChecked());preview.setImageBitmap(android.graphics.BitmapFactory.decodeFile(current[0].getPath()));}catch(IOException error){Ui.error(activity,error);}}; price.setOnCheckedChangeListener((b,c)->refresh.run()); refresh.run(); Ui.dialog(activity,"مشاركة الإيصال",box,"مشاركة",()->share(activity,current[0],"image/png")); }

    /** Simple paginated PDF writer using Android's built-in text layout. */
    static File pdf(Context context, String title, List<JSONObject> rows) throws IOException {
        // Each call writes a new file named by the current millisecond, so repeated exports never
        // overwrite an earlier file unless two land in the same millisecond.
        File dir = new File(context.getCacheDir(), "exports"); dir.mkdirs(); File out = new File(dir, "syvivio-" + System.currentTimeMillis() + ".pdf");
        // Pages are 595×842 points (A4). Text is laid out in a 515-point column with a 40-point
        // left margin and drawn between y=36 and y=770.
        PdfDocument document=new PdfDocument(); int number=1, pageWidth=595, top=36, bottomLimit=770, left=40, width=515; TextPaint paint=new TextPaint(Paint.ANTI_ALIAS_FLAG); paint.setTypeface(Ui.font(context,false)); paint.setColor(Ui.NAVY); paint.setTextSize(12f);
        // The first section is the title plus a date line; every row then becomes one section via
        // readable.
        java.util.ArrayList<String> sections=new java.util.ArrayList<>(); sections.add(title+"\nرصيدك · "+DataStore.date()); for(JSONObject row:rows)sections.add(readable(row));
        PdfDocument.Page shown=document.startPage(new PdfDocument.PageInfo.Builder(pageWidth,842,number).create()); int y=top; Canvas canvas=shown.getCanvas();
        // For each section, counts how many lines from start fit in the room left on the page. If
        // none fit, the page is closed, a new one started, and the same lines retried. Example:
        // with 17-point lines and 60 points of room, three lines fit (51), and the fourth would
        // need 68.
        for(String section:sections){StaticLayout layout=new StaticLayout(section,paint,width,Layout.Alignment.ALIGN_NORMAL,1.2f,0,false); int start=0; while(start<layout.getLineCount()){int room=bottomLimit-y,end=start;while(end<layout.getLineCount()&&layout.getLineBottom(end)-layout.getLineTop(start)<=room)end++; if(end==start){document.finishPage(shown);shown=document.startPage(new PdfDocument.PageInfo.Builder(pageWidth,842,++number).create());canvas=shown.getCanvas();y=top;continue;}
            // Draws only the fitting slice: the clip hides lines below it, and the translate
            // shifts the layout up by the slice's first line top so that line lands at y. Sections
            // are separated by 16 points, and a new page is started once y passes the bottom
            // limit.
            int sectionHeight=layout.getLineBottom(end-1)-layout.getLineTop(start); canvas.save();canvas.clipRect(left,y,left+width,y+sectionHeight);canvas.translate(left,y-layout.getLineTop(start));layout.draw(canvas);canvas.restore();y+=sectionHeight+16;start=end;} if(y>bottomLimit){document.finishPage(shown);shown=document.startPage(new PdfDocument.PageInfo.Builder(pageWidth,842,++number).create());canvas=shown.getCanvas();y=top;}}
        // The last open page must be finished before writeTo; the document is closed even if
        // writing fails.
        document.finishPage(shown); try(FileOutputStream output=new FileOutputStream(out)){document.writeTo(output);} finally{document.close();} return out;
    }

    private static File csv(Context context, List<JSONObject> rows) throws IOException {
        File dir = new File(context.getCacheDir(), "exports"); dir.mkdirs();
        File out = new File(dir, "syvivio-" + System.currentTimeMillis() + ".csv");
        LinkedHashSet<String> fields = new LinkedHashSet<>();
        // Columns are the union of labelled or Arabic keys over all rows, in first-seen order, so
        // every row gets the same columns.
        for (JSONObject row : rows) { Iterator<String> it = row.keys(); while (it.hasNext()) {
            String key = it.next();
            if (LABELS.containsKey(key) || key.matches(".*[\u0600-\u06ff].*")) fields.add(key);
        } }
        // The status and payment columns appear only if at least one row has that key.
        boolean hasResult=false, hasInvoiceType=false; for (JSONObject row:rows) { hasResult |= row.has("result"); hasInvoiceType |= row.has("iscash"); }
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(out), "UTF-8")) {
            // The leading byte-order mark lets spreadsheet programs read the Arabic text as UTF-8.
            writer.write('\uFEFF'); List<String> headers = new ArrayList<>(); for (String key : fields) headers.add(quote(LABELS.containsKey(key) ? LABELS.get(key) : key));
            if (hasResult) headers.add(quote("الحالة")); if (hasInvoiceType) headers.add(quote("الدفع"));
            // Rows end with CRLF.
            writer.write(join(headers) + "\r\n");
            for (JSONObject row : rows) {
                List<String> cells = new ArrayList<>();
                // isNull is also true for keys the row lacks, so missing fields become empty
                // cells.
                for (String key : fields) cells.add(quote(row.isNull(key) ? "" : row.optString(key)));
                if (hasResult) cells.add(quote(row.has("result")?HistoryScreen.status(row.optInt("result")):""));
                if (hasInvoiceType) cells.add(quote(row.has("iscash")?("n".equals(row.optString("iscash"))?"بالدين":"نقداً"):""));
                writer.write(join(cells) + "\r\n");
            }
        }
        return out;
    }

    static String quote(String value) {
        // Values starting with =, +, @, -, tab or CR get a leading apostrophe so spreadsheets
        // treat them as text rather than formulas. Plain negative numbers are exempt: "=SUM(A1)"
        // becomes "'=SUM(A1)", while "-12.5" stays as it is. (?s) lets the check span multi-line
        // values.
        if (value.matches("(?s)^[=+@\\-\\t\\r].*") && !value.matches("-[0-9]+(\\.[0-9]+)?")) value="'"+value;
        // Every value is wrapped in double quotes, with inner quotes doubled, so commas and line
        // breaks stay inside one cell.
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
    /**
     * Joins the cells with commas and leaves no trailing separator.
     */
    private static String join(List<String> values) { StringBuilder out = new StringBuilder(); for (String value : values) { if (out.length() > 0) out.append(','); out.append(value); } return out.toString(); }
    static void share(Activity activity, File file, String type) {
        Uri uri = ExportProvider.uri(activity, file);
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData carries the URI so the read grant reaches the app picked in the chooser,
        // not just the chooser itself.
        intent.setClipData(ClipData.newRawUri("تقرير رصيدك", uri));
        activity.startActivity(Intent.createChooser(intent, "مشاركة الملف"));
    }

    /** Uses Android's standard document-to-print adapter. */
    private static void print(Activity activity, File file, String title) {
        ((PrintManager) activity.getSystemService(Context.PRINT_SERVICE)).print(title, new PrintDocumentAdapter(){
            // Reports the file as one document without a page count and always marks the layout as
            // changed, since the PDF is already fixed.
            @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras){
                if(cancellationSignal.isCanceled())callback.onLayoutCancelled();
                else callback.onLayoutFinished(new PrintDocumentInfo.Builder(file.getName()).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(),true);
            }
            // Ignores the requested page ranges and copies the whole PDF in 16 KB chunks, checking
            // for cancellation between chunks, then reports all pages as written.
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback){
                try(FileInputStream input=new FileInputStream(file);FileOutputStream output=new FileOutputStream(destination.getFileDescriptor())){
                    byte[] buffer=new byte[16384]; int count; while((count=input.read(buffer))!=-1){if(signal.isCanceled()){callback.onWriteCancelled();return;}output.write(buffer,0,count);} callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }catch(IOException e){callback.onWriteFailed(e.getMessage());}
            }
        },null);
    }

    /** Direct ESC/POS raster printing for paired thermal receipt printers. */
    private static void bluetooth(Activity activity, File file) {
        // From API 31 connecting needs BLUETOOTH_CONNECT. The code requests it and returns, and
        // the message asks the user to choose printing again.
        if(Build.VERSION.SDK_INT>=31&&activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){
            activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},605);
            Ui.message(activity,"الطابعة","امنح إذن الأجهزة القريبة ثم اختر الطباعة مجدداً."); return;
        }
        BluetoothManager manager=(BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter=manager==null?null:manager.getAdapter();
        // The ActionError carries a title, message, button label and the "bluetooth" action key;
        // it propagates to export's catch and Ui.error.
        if(adapter==null||!adapter.isEnabled())throw new ActionError("Bluetooth غير مفعّل","فعّل Bluetooth واقرن الطابعة من إعدادات الهاتف، ثم اختر الطباعة مجدداً.","فتح إعدادات Bluetooth","bluetooth");
        // Only already paired devices are offered. Copying the set into a list keeps each dialog
        // index matched to its device.
        List<BluetoothDevice> devices=new ArrayList<>(adapter.getBondedDevices());
        if(devices.isEmpty())throw new ActionError("لا توجد طابعة مقترنة","أضف الطابعة من إعدادات Bluetooth في الهاتف (اقتران)، ثم اختر الطباعة مجدداً.","فتح إعدادات Bluetooth","bluetooth");
        String[] names=new String[devices.size()];
        for(int i=0;i<names.length;i++)names[i]=devices.get(i).getName();
        // Socket I/O runs on a separate named thread so the dialog callback returns at once;
        // results go back to the UI thread through runOnUiThread.
        new Ui.Dialog(activity).setTitle("اختر طابعة ESC/POS").setItems(names,(choice,which)->new Thread(()->{
            // Try-with-resources closes the renderer, descriptor and socket in reverse order, even
            // when printing fails.
            try(BluetoothSocket socket=devices.get(which).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));ParcelFileDescriptor descriptor=ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);PdfRenderer renderer=new PdfRenderer(descriptor)){
                // ESC @ resets the printer before image data is sent.
                socket.connect(); OutputStream output=socket.getOutputStream(); output.write(new byte[]{0x1B,0x40});
                for(int p=0;p<renderer.getPageCount();p++)try(PdfRenderer.Page page=renderer.openPage(p)){
                    // Each page is scaled to 384 dots wide, keeping its aspect ratio; an A4 page
                    // gives round(842×384/595)=543 rows. The white fill matters because unpainted
                    // pixels would stay transparent, read as gray 0 and print black.
                    int width=384,height=Math.round(page.getHeight()*(float)width/page.getWidth());Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);bitmap.eraseColor(Color.WHITE);page.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    // Sends the page in bands of at most 128 rows; 543 rows become four bands of
                    // 128 and one of 31. Each band starts with the GS v 0 raster header: width 48
                    // bytes (384/8) and the band height low byte first. A pixel whose weighted
                    // luminance (299/587/114 per mille) is below 160 sets its bit, with the
                    // leftmost pixel in the high bit.
                    for(int y=0;y<bitmap.getHeight();y+=128){int band=Math.min(128,bitmap.getHeight()-y);output.write(new byte[]{0x1D,0x76,0x30,0,48,0,(byte)band,(byte)(band>>8)});byte[] raster=new byte[(width/8)*band];for(int py=0;py<band;py++)for(int px=0;px<width;px++){int color=bitmap.getPixel(px,y+py);int gray=(Color.red(color)*299+Color.green(color)*587+Color.blue(color)*114)/1000;if(gray<160)raster[py*(width/8)+px/8]|=(byte)(0x80>>(px%8));}output.write(raster);}bitmap.recycle();
                }
                // Three line feeds push the last band past the tear edge before the success
                // message is posted to the UI thread.
                output.write(new byte[]{0x0A,0x0A,0x0A});output.flush();activity.runOnUiThread(()->Ui.message(activity,"الطباعة","تم إرسال التقرير للطابعة."));
            }catch(Exception e){activity.runOnUiThread(()->Ui.error(activity,e));}
        },"receipt-print").start()).show();
    }
}
