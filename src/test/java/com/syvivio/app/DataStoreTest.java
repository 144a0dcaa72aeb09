/*
 * Tests for DataStore against the app's own database file, reached through the shared instance
 * that DataStore.get returns. They cover the seeded service templates and their general customers,
 * and how configureCarrier fills the PINs, carrier codes and templates. They also check that data
 * survives a close and reopen, how importCustomers counts and adds customers from a snapshot, and
 * how a corrupt file is set aside with a one-time notice. reopen uses reflection to close the
 * store and clear the static instance, so the next get() builds a new store from the file.
 */
package com.syvivio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import org.json.JSONObject;
import org.junit.Test;

public class DataStoreTest extends AppTest {
    private static final String GENERAL = "زبون عام";

    /** Closes the store as a process end does, so the next get() opens the file again. */
    private static DataStore reopen(DataStore db) throws Exception {
        // closeAndClearSides is private, so it is looked up and made accessible by reflection;
        // clearing the static instance afterwards makes get() open the file again instead of
        // handing back the closed object.
        Method close = DataStore.class.getDeclaredMethod("closeAndClearSides");
        close.setAccessible(true);
        close.invoke(db);
        set(DataStore.class, "instance", null);
        return DataStore.get(app());
    }

    @Test public void aFreshStoreSeedsEachTemplateWithItsGeneralCustomer() {
        DataStore db = DataStore.get(app());
        StringBuilder seen = new StringBuilder();
        for (JSONObject p : db.profiles()) {
            // A general customer's row id is its profile's publicid, and its phonecall column
            // points back at the profile id.
            JSONObject general = db.one("SELECT * FROM main WHERE id=?", p.optString("publicid"));
            assertEquals(GENERAL, general.optString("name"));
            assertEquals(p.optLong("id"), general.optLong("phonecall"));
            // Each entry is id, company, kind and a plus for wholesale, so the expected string
            // pins all four for every template; ids 100001 to 100004 are the cash templates.
            seen.append(p.optLong("id")).append(TransferEngine.company(p.optLong("id")))
                    .append(MainActivity.kindOf(p)).append(MainActivity.wholesale(p) ? "+" : "").append(' ');
        }
        assertEquals("1syrunits+ 2mtnunits+ 3mtnbills+ 4mtnunits 5mtnbills 6syrunits 7syrbills 8mtnunits+"
                + " 100001syrcash 100002syrcash+ 100003mtncash 100004mtncash+ ", seen.toString());
        assertTrue(DataStore.isShopDatabase(DataStore.file(app())));
    }

    @Test public void carrierCodesFillEveryTemplate() throws Exception {
        DataStore db = DataStore.get(app());
        // Before any codes are set, Syriatel is not ready.
        assertFalse(db.carrierReady(true, false));
        // The three strings come back as the PIN, the carrier code and, for MTN only, the cash PIN
        // returned by mtnPin(true).
        db.configureCarrier(true, 0, "1234", "55", "");
        db.configureCarrier(false, 1, "4321", "66", "9876");
        assertEquals("1234", db.syriatelPin());
        assertEquals("4321", db.mtnPin(false));
        assertEquals("9876", db.mtnPin(true));
        // After the code_syr and code_mtn settings are emptied, carrierCode still returns 55 and
        // 66.
        db.putSetting("code_syr", "");
        db.putSetting("code_mtn", "");
        assertEquals("55", db.carrierCode(true));
        assertEquals("66", db.carrierCode(false));
        assertTrue(db.carrierReady(true, false) && db.carrierReady(false, false) && db.carrierReady(false, true));
        // Every profile's value and balance template must expand with sample inputs without
        // throwing; the loop asserts nothing else.
        for (JSONObject p : db.profiles()) {
            CommandTemplate.expand(p.optString("value"), "0933123456", "77", "500");
            CommandTemplate.expand(p.optString("balance"), "", "", "");
        }
        // Profile 6 with PIN 1234, amount 500 and phone 0933123456 expands to the code shown, with
        // the phone appearing twice.
        assertEquals("*150*1*1234*1*500*0933123456*0933123456#",
                CommandTemplate.expand(db.profile(6).optString("value"), "0933123456", "", "500"));
    }

    @Test public void aStoreOpenedAgainKeepsItsData() throws Exception {
        DataStore db = DataStore.get(app());
        String shop = db.setting("shop_id", "");
        // phonecall 6 ties this customer to profile 6.
        long customer = db.insert("main", DataStore.object("name", "سامر", "phone", "0933123456",
                "code", "", "phonecall", 6));
        db.putSetting("fastfirst", "0");
        // The reads below come from a newly opened store.
        db = reopen(db);
        assertEquals("سامر", db.one("SELECT name FROM main WHERE id=?", "" + customer).optString("name"));
        assertEquals(shop, db.setting("shop_id", ""));
        assertEquals("0", db.setting("fastfirst", ""));
        // Opening the file again does not seed the templates a second time; there are still
        // twelve.
        assertEquals(12, db.profiles().size());
    }

    @Test public void importCustomersCountsThenAddsOnlyNewOnesOfKnownServices() throws Exception {
        DataStore db = DataStore.get(app());
        db.insert("main", DataStore.object("name", "سامر", "phone", "0933123456", "code", "", "phonecall", 6));
        db.insert("main", DataStore.object("name", "وسيم", "phone", "0944123456", "code", "77", "phonecall", 2));
        long extra = db.insert("profile", DataStore.object("name", "خدمة", "value", "*1*p*m#", "sim", 0));
        db.insert("main", DataStore.object("name", "هاني", "phone", "", "code", "", "phonecall", extra));
        db.insert("main", DataStore.object("name", GENERAL, "phone", "", "code", "", "phonecall", extra));
        db.sql("UPDATE main SET name='عام MTN' WHERE id=?", db.profile(2).optLong("publicid"));
        // The snapshot is taken before وسيم and the extra service are deleted, so the backup still
        // holds both.
        File backup = db.snapshot();
        db.sql("DELETE FROM main WHERE name=?", "وسيم");
        db.delete("profile", extra);
        // With false the pair is only counted: the next assertion shows nothing was inserted. The
        // second number is 1, because only وسيم is new; سامر is still present and هاني's service
        // has been deleted.
        assertArrayEquals(new int[] {3, 1}, db.importCustomers(backup, false));
        assertEquals(0, db.rows("SELECT id FROM main WHERE name=?", "وسيم").size());
        assertArrayEquals(new int[] {3, 1}, db.importCustomers(backup, true));
        JSONObject added = db.one("SELECT * FROM main WHERE name=?", "وسيم");
        // The added row keeps its phone, code and service from the backup.
        assertEquals("0944123456|77|2", added.optString("phone") + "|" + added.optString("code")
                + "|" + added.optLong("phonecall"));
        // Once وسيم is back, the same backup has nothing new to add, so the second number drops to
        // 0.
        assertArrayEquals(new int[] {3, 0}, db.importCustomers(backup, false));
        backup.delete();
    }

    @Test public void aDamagedDatabaseIsKeptAndNoticedOnce() throws Exception {
        DataStore.folder(app()).mkdirs();
        // A file of filler bytes followed by plain text stands where the database should be.
        try (FileOutputStream out = new FileOutputStream(DataStore.file(app()))) {
            out.write(new byte[4096]);
            out.write("not a database".getBytes("UTF-8"));
        }
        DataStore db = DataStore.get(app());
        // get() still yields a store with all twelve templates, so a fresh database took the
        // damaged file's place.
        assertEquals(12, db.profiles().size());
        String notice = DataStore.damagedNotice(app());
        // The notice names the kept copy as damaged- followed by digits and .db; the regex pulls
        // out that name to check the file sits in the store's folder.
        String kept = notice.replaceAll(".*(damaged-[0-9]+\\.db).*", "$1");
        assertTrue(notice, new File(DataStore.folder(app()), kept).isFile());
        // The notice is given once; a second call returns null.
        assertNull(DataStore.damagedNotice(app()));
    }
}
