/*
 * Tests for the centers page, which is built from a JSON list stored in the "centers_cache"
 * setting and read back as the page's visible text. The first test grants a license and admin
 * access, fills the cache, then checks three things: how entries are shown, how the search box
 * filters them, and which intents or clipboard contents the call, WhatsApp, copy and map buttons
 * produce. The second test opens the page with nothing cached and checks the empty-list message.
 */
package com.syvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import org.junit.Test;

/** The centers page from its cached list; the fetch is the network helper's. */
public class CentersTest extends AppTest {

    @Test public void cachedCentersAreSearchedAndReachedByCallWhatsAppCopyAndMap() {
        licensed();
        admin();
        // Three centers are cached: one with city, address, owner and a local number; one with an
        // international number and whatsapp false; one with no phone, which the page must leave
        // out.
        DataStore.get(app()).putSetting("centers_cache", "{\"centers\":["
                + "{\"name\":\"مركز النور\",\"city\":\"حلب\",\"address\":\"الجميلية\",\"owner\":\"أبو سامر\",\"phone\":\"0933 123 456\"},"
                + "{\"name\":\"مركز الشام\",\"city\":\"دمشق\",\"phone\":\"00963944000111\",\"whatsapp\":false},"
                + "{\"name\":\"بلا رقم\",\"city\":\"حمص\"}]}");
        MainActivity a = Pages.open("centers");
        String shown = Pages.texts(a.getWindow().getDecorView());
        // Local numbers are shown in international form: the leading 0 of 0933 123 456 becomes
        // +963, and 00963944000111 likewise becomes +963 944 000 111.
        assertTrue(shown.contains("مركز النور\n📍 حلب · الجميلية\nصاحب المحل: أبو سامر\n+963 933 123 456\n"));
        assertTrue(shown.contains("مركز الشام\n📍 دمشق\n+963 944 000 111\n"));
        assertTrue(!shown.contains("بلا رقم"));

        Pages.type(a, "ابحث بالاسم أو المدينة", "دمشق");
        shown = Pages.texts(a.getWindow().getDecorView());
        assertTrue(!shown.contains("مركز النور"));
        // Only مركز الشام is left after filtering by دمشق, and its whatsapp flag is false, so no
        // WhatsApp button appears anywhere.
        assertTrue(!shown.contains("واتساب"));
        Pages.type(a, "ابحث بالاسم أو المدينة", "بيروت");
        assertTrue(Pages.texts(a.getWindow().getDecorView()).contains("لا نتائج؛ جرّب كلمة أخرى."));

        // Searching by the owner's name leaves only مركز النور, so each button below acts on that
        // one center.
        Pages.type(a, "ابحث بالاسم أو المدينة", "أبو سامر");
        Pages.click(a, "اتصال");
        Intent call = Pages.started(a);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial URI keeps the number as stored, with its spaces percent-encoded.
        assertEquals("tel:0933%20123%20456", call.getDataString());
        Pages.click(a, "واتساب");
        // The WhatsApp link uses digits only, with 963 in place of the leading 0.
        assertEquals("https://wa.me/963933123456", Pages.started(a).getDataString());
        Pages.click(a, "نسخ الرقم");
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0933 123 456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Pages.click(a, "على الخريطة");
        Intent map = Pages.started(a);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map query is the city and address line followed by سوريا, URI-encoded.
        assertEquals("geo:0,0?q=" + android.net.Uri.encode("حلب · الجميلية سوريا"), map.getDataString());
    }

    @Test public void anEmptyCacheSaysNothingIsPublished() {
        MainActivity a = Pages.open("centers");
        assertTrue(Pages.texts(a.getWindow().getDecorView()).contains("لا توجد مراكز منشورة بعد."));
    }
}
