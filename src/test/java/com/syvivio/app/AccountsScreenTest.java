package com.syvivio.app;

import static com.syvivio.app.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import org.json.JSONObject;
import org.junit.Test;

public class AccountsScreenTest extends AppTest {

    @Test public void customersAddSearchEditArchiveAndShowAgain() {
        MainActivity a = open("customers", 0);
        click(root(a), "إضافة زبون");
        fill(dialog(), "اسم الزبون", "سامر");
        fill(dialog(), "رقم الهاتف", "0933123456");
        fill(dialog(), "كود الزبون", "77");
        save();
        JSONObject samer = a.db.one("SELECT * FROM main WHERE name='سامر'");
        assertEquals("0933123456", samer.optString("phone"));
        assertEquals(1, samer.optInt("parent_id"));
        a.db.insert("main", DataStore.object("name", "ليث", "phone", "0944000000"));
        a.render();
        assertEquals(1, views(root(a), "ليث").size());
        fill(root(a), "بحث بالاسم أو الرقم أو الكود", "0933");
        click(root(a), "بحث");
        assertEquals(0, views(root(a), "ليث").size());
        click(root(a), "سامر", "تعديل");
        fill(dialog(), "اسم الزبون", "سامر علي");
        save();
        assertEquals("سامر علي", a.db.one("SELECT name FROM main WHERE id=?", "" + samer.optLong("id")).optString("name"));
        click(root(a), "سامر علي", "تعديل");
        click(dialog(), "حذف الاسم من القائمة");
        save();
        assertEquals(0, a.db.one("SELECT is_show FROM main WHERE id=?", "" + samer.optLong("id")).optInt("is_show"));
        assertEquals(0, views(root(a), "سامر علي").size());
        ((CheckBox) view(root(a), "عرض العملاء المؤرشفين")).setChecked(true);
        idle();
        click(root(a), "سامر علي", "تعديل");
        click(dialog(), "إعادة إظهار الزبون");
        assertEquals(1, a.db.one("SELECT is_show FROM main WHERE id=?", "" + samer.optLong("id")).optInt("is_show"));
        assertEquals(1, views(root(a), "سامر علي").size());
    }
}
