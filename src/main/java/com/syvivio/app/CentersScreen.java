/*
 * Builds the distribution-centres screen. The list saved in the "centers_cache" setting is shown
 * at once and filtered again on every edit of the search field. A background thread then fetches a
 * fresh list, saves it and redraws on the UI thread. Each centre becomes a card with dial,
 * WhatsApp, copy and map actions. The parse and phone helpers are pure functions used by the
 * screen.
 */
package com.syvivio.app;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** دليل مراكز التوزيع: بحث محلي، قائمة محفوظة، اتصال/واتساب/نسخ. */
final class CentersScreen {
    private CentersScreen() {}

    /**
     * Keeps only entries of the "centers" array that have both a non-empty name and a non-empty
     * phone. Malformed JSON or a missing array gives an empty list instead of an exception, so
     * "{}" yields [].
     */
    static List<JSONObject> parse(String raw) {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(raw).optJSONArray("centers");
            if (array == null) return out;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null && !item.optString("name").isEmpty()
                        && !item.optString("phone").isEmpty()) out.add(item);
            }
        } catch (JSONException ignored) {}
        return out;
    }

    /**
     * Converts the number to Latin digits and keeps only digits and plus signs. A leading "+" or
     * "00" is dropped, and a single leading "0" becomes 963. For example, "0933 123 456" becomes
     * "0933123456" and then "963933123456".
     */
    static String whatsappDigits(String phone) {
        String value = Numbers.latin(phone == null ? "" : phone).replaceAll("[^0-9+]", "");
        if (value.startsWith("+")) value = value.substring(1);
        else if (value.startsWith("00")) value = value.substring(2);
        else if (value.startsWith("0")) value = "963" + value.substring(1);
        // This final pass removes any plus signs left inside the number.
        return value.replaceAll("[^0-9]", "");
    }

    /**
     * Only 12-digit 963 numbers are regrouped, so "963933123456" becomes "+963 933 123 456". Any
     * other number is returned exactly as stored.
     */
    static String readable(String phone) {
        String digits = whatsappDigits(phone);
        if (digits.matches("963[0-9]{9}")) {
            return "+963 " + digits.substring(3, 6) + " " + digits.substring(6, 9)
                    + " " + digits.substring(9);
        }
        return phone;
    }

    static void show(MainActivity activity) {
        activity.page("مراكز التوزيع", "مراكز معتمدة لشراء الرصيد والاشتراك");
        EditText search = Ui.words(activity.body, "ابحث بالاسم أو المدينة", "");
        TextView status = Ui.label(activity.body, "جارٍ تحميل القائمة…");
        LinearLayout list = Ui.column(activity);
        activity.body.addView(list);
        // The list is copied into a mutable list because the network callback clears and refills
        // this same list object that render reads.
        List<JSONObject> centers = new ArrayList<>(parse(activity.db.setting("centers_cache", "{}")));
        // Render rebuilds every card on each call. Matching is a case-sensitive substring test
        // over name, city, address and owner, and an empty query shows every centre.
        Runnable render = () -> {
            list.removeAllViews();
            String query = Ui.value(search);
            int visible = 0;
            for (JSONObject center : centers) {
                String haystack = center.optString("name") + " " + center.optString("city")
                        + " " + center.optString("address") + " " + center.optString("owner");
                if (!query.isEmpty() && !haystack.contains(query)) continue;
                card(activity, list, center);
                visible++;
            }
            if (visible == 0) Ui.label(list, centers.isEmpty()
                    ? "لا توجد مراكز منشورة بعد." : "لا نتائج؛ جرّب كلمة أخرى.");
        };
        Ui.changes(search, render);
        render.run();

        // The cache is written on the worker thread before the UI update is posted.
        new Thread(() -> {
            try {
                JSONObject remote = Network.get(LicenseManager.server() + "/download/centers.json");
                activity.db.putSetting("centers_cache", remote.toString());
                List<JSONObject> fresh = parse(remote.toString());
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing()) return;
                    centers.clear(); centers.addAll(fresh); status.setText(fresh.size()
                            + " مركز · محدّثة الآن"); render.run();
                });
            } catch (Exception error) {
                // On failure the cards already shown stay in place. Only the status text changes,
                // and its wording depends on whether a cached list exists.
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    status.setTextColor(ShopTools.RED);
                    status.setText(centers.isEmpty() ? "تعذر تحميل القائمة؛ تحقق من الإنترنت."
                            : "لا اتصال؛ هذه آخر قائمة محفوظة.");
                });
            }
        }, "centers").start();
    }

    private static void card(MainActivity activity, LinearLayout parent, JSONObject center) {
        LinearLayout box = Ui.card(parent, center.optString("name"));
        // The " · address" part is appended only when the address is non-empty.
        String place = center.optString("city") + (center.optString("address").isEmpty() ? "" : " · "
                + center.optString("address"));
        if (!place.trim().isEmpty()) {
            Ui.label(box, "📍 " + place.trim()).setTextColor(Ui.NAVY);
        }
        if (!center.optString("owner").isEmpty()) {
            Ui.label(box, "صاحب المحل: " + center.optString("owner"));
        }
        TextView phone = Ui.label(box, readable(center.optString("phone")));
        // Forcing left-to-right direction keeps "+963 …" from being reordered inside the
        // right-to-left layout.
        phone.setTextDirection(View.TEXT_DIRECTION_LTR);
        phone.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        phone.setTextSize(18f); phone.setTextColor(Ui.NAVY); phone.setTextIsSelectable(true);
        if (!center.optString("notes").isEmpty()) Ui.label(box, center.optString("notes"));
        LinearLayout contact = Ui.row(box);
        int soft = Color.rgb(231, 244, 245);
        // Uses the raw stored phone, not the regrouped form. ACTION_DIAL only opens the dialer and
        // does not place the call.
        Ui.action(contact, "اتصال", Ui.TEAL, Color.WHITE, 46, () -> activity.startActivity(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(center.optString("phone"))))));
        // The button is shown unless "whatsapp" is explicitly false, so a missing key counts as
        // true.
        if (center.optBoolean("whatsapp", true)) {
            Ui.action(contact, "واتساب", Color.rgb(11, 138, 112), Color.WHITE, 46, () ->
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://wa.me/" + whatsappDigits(center.optString("phone"))))));
        }
        LinearLayout extra = Ui.row(box);
        Ui.action(extra, "نسخ الرقم", soft, Ui.NAVY, 42, () -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("رقم المركز", center.optString("phone")));
            Toast.makeText(activity, "نُسخ الرقم", Toast.LENGTH_SHORT).show();
        });
        // Shown only when there is a place. The query adds "سوريا" to the place text, tries a geo:
        // URI first and falls back to a web maps URL when no app handles geo:.
        if (!place.trim().isEmpty()) Ui.action(extra, "على الخريطة", soft, Ui.NAVY, 42, () -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("geo:0,0?q=" + Uri.encode(place.trim() + " سوريا"))));
            } catch (ActivityNotFoundException ignored) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://maps.google.com/?q=" + Uri.encode(place.trim() + " سوريا"))));
            }
        });
    }
}
