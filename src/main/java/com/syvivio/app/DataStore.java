/*
 * Keeps a shop's records in one SQLite database and hands them out as JSONObject rows. get()
 * builds a single shared instance: prepare() puts the database file in place, and open() applies
 * the asset schema, adds missing columns, seeds an empty store and runs one-off imports and
 * repairs. Reads go through rows()/one(), which turn cursor rows into JSON, and writes go through
 * insert/update/sql. Transfer replies come back through NetworkRequest tokens. open() bumps a
 * generation counter, so replies begun before a restore or reset are dropped. restore() and
 * reset() refuse to run while any token is still open.
 */
package com.syvivio.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods lock the instance. Unlocked readers such as one(), setting() and profile() still
 * reach the database only through the locked rows(). The db field is replaced by every open(), so
 * nothing outside should keep it.
 */
public final class DataStore {

    private static final String DATABASE = "syvivio.db";
    /**
     * Marker response text. setOperationState maps an event carrying it to state 'sent', and
     * lateReply accepts a reply only while the event's response still equals it.
     */
    static final String SENT_TEXT = "\u0623\u064f\u0631\u0633\u0644 \u0627\u0644\u0637\u0644\u0628 \u0644\u0644\u0634\u0631\u0643\u0629\u061b \u0644\u0645 \u064a\u064f\u0644\u062a\u0642\u0637 \u0631\u062f\u0647\u0627";

    /**
     * Created lazily by get() under the class lock. If the constructor throws, it stays null and
     * the next get() tries again.
     */
    private static DataStore instance;

    private final Context context;
    private SQLiteDatabase db;
    /**
     * Incremented by every open(). A NetworkRequest copies it at start, so a completion that
     * arrives after a restore or reset sees a different value and writes nothing.
     */
    private long generation;
    /**
     * Number of requests begun and not yet ended. requireIdle needs zero, so a token that is never
     * ended blocks restore and reset.
     */
    private int activeRequests;
    /**
     * Bumped whenever the suggestion list may change: on open, on a hide, and when a transfer
     * succeeds. It is volatile so it can be read without taking the lock.
     */
    volatile long suggestionRevision;

    /**
     * Token for one outgoing request. It records the database generation at start, and the
     * DataStore lock guards its closed flag.
     */
    static final class NetworkRequest {
        final long generation;
        boolean closed;
        NetworkRequest(long generation) { this.generation = generation; }
    }
    synchronized NetworkRequest beginNetworkRequest() { activeRequests++; return new NetworkRequest(generation); }
    /**
     * Safe to call more than once. The closed flag makes sure only the first call decrements the
     * counter.
     */
    synchronized void endNetworkRequest(NetworkRequest request) {
        if (!request.closed) { request.closed = true; activeRequests--; }
    }
    /**
     * Called under the lock by restore() and reset() before they touch any file.
     */
    private void requireIdle() throws IOException {
        if (activeRequests != 0) throw new IOException("\u0627\u0646\u062a\u0638\u0631 \u0627\u0646\u062a\u0647\u0627\u0621 \u0637\u0644\u0628 \u0627\u0644\u0634\u0631\u0643\u0629 \u0642\u0628\u0644 \u0627\u0633\u062a\u0639\u0627\u062f\u0629 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a \u0623\u0648 \u062a\u0635\u0641\u064a\u0631\u0647\u0627");
    }

    /**
     * Writes a reply only if the token is still open, the generation has not changed, and the
     * event's operation_meta row is still 'pending' with the same request id. It returns false
     * when any check fails.
     */
    synchronized boolean completeTransfer(NetworkRequest request, long eventId,
            String requestId, String response, int status, long balanceProfileId, BigDecimal balance) {
        if (request.closed || request.generation != generation
                || !requestId.equals(one("SELECT request_id FROM operation_meta WHERE event_id=? AND state='pending'",
                String.valueOf(eventId)).optString("request_id"))) return false;
        // complete() opens a nested transaction inside this one. The event update, operation
        // state, job status and balance therefore commit together or not at all.
        db.beginTransaction();
        try {
            complete(eventId, response, status);
            // A null balance means the reply carried none, so the stored balance is left as it
            // was.
            if (balance != null) saveBalance(balanceProfileId, balance);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return true;
    }

    /**
     * Takes no token, so it can run after the request has ended or the database has been reopened.
     * It applies only while the event's response still equals SENT_TEXT, which stops a second
     * reply from overwriting the first.
     */
    synchronized boolean lateReply(long eventId, String requestId, String response, int status,
            long balanceProfileId, BigDecimal balance) {
        if (!requestId.equals(one("SELECT request_id FROM operation_meta WHERE event_id=?",
                String.valueOf(eventId)).optString("request_id"))
                || !SENT_TEXT.equals(one("SELECT response FROM event WHERE id=?",
                String.valueOf(eventId)).optString("response"))) return false;
        db.beginTransaction();
        try {
            // update() throws if the event row has gone. That rolls back the whole transaction.
            update("event", eventId, object("response", response, "result", status));
            setOperationState(eventId, response, status);
            // Any status other than 1 sets a 'done' job with this request id back to 'due', so it
            // can be sent again.
            if (status != 1) reopenJob(requestId);
            if (balance != null) saveBalance(balanceProfileId, balance);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return true;
    }

    /**
     * Saves a queried balance only if the token is still open and from the current generation. A
     * null balance is ignored.
     */
    synchronized void completeQuery(NetworkRequest request, long balanceProfileId, BigDecimal balance) {
        if (!request.closed && request.generation == generation && balance != null) saveBalance(balanceProfileId, balance);
    }

    /**
     * Copies wallet and bill values to every non-cash MTN profile whose balance column text equals
     * that of updateBalanceProfileId. For example, if profiles 4 and 5 share that text and only
     * 5's name contains the literal, 4 gets wallet and 5 gets bill.
     */
    synchronized void completeWallets(NetworkRequest request, long updateBalanceProfileId,
            BigDecimal wallet, BigDecimal bill) {
        if (request.closed || request.generation != generation) return;
        String primaryBalance = profile(updateBalanceProfileId).optString("balance");
        for (long id : MTN) {
            if (isMtnCash(id)) continue;
            JSONObject p = profile(id);
            // An empty balance text on the primary profile matches nothing, so no profile is
            // updated.
            if (!p.has("id") || primaryBalance.isEmpty()
                    || !primaryBalance.equals(p.optString("balance"))) continue;
            boolean bills = p.optString("name").contains("\u0641\u0648\u0627\u062a\u064a\u0631");
            BigDecimal value = bills ? bill : wallet;
            if (value != null) saveBalance(id, value);
        }
    }

    /**
     * Saves the balance, then copies it to peers that share this profile's balance text and SIM
     * slot. Among MTN profiles only cash ones share with each other. SYRIATEL profiles share among
     * all SYRIATEL ids, and an id in neither array is also compared against SYRIATEL peers.
     */
    private void saveBalance(long profileId, BigDecimal balance) {
        saveOneBalance(profileId, balance, true);
        boolean mtnFamily = contains(MTN, profileId);
        boolean cashFamily = isMtnCash(profileId);
        // A non-cash MTN profile never spreads its balance; completeWallets handles those.
        if (mtnFamily && !cashFamily) return;
        JSONObject source = profile(profileId);
        String value = source.optString("balance");
        if (value.isEmpty()) return;
        long[] family = mtnFamily ? MTN : SYRIATEL;
        for (long id : family) {
            if (id == profileId || (mtnFamily && !isMtnCash(id))) continue;
            JSONObject peer = profile(id);
            if (peer.has("id") && value.equals(peer.optString("balance"))
                    && source.optInt("sim", 0) == peer.optInt("sim", 0)) {
                saveOneBalance(id, balance, true);
            }
        }
    }

    private static boolean contains(long[] values, long wanted) {
        for (long value : values) if (value == wanted) return true;
        return false;
    }

    /**
     * balances is keyed by profile_id, so INSERT OR REPLACE keeps one row per profile with the
     * newest amount and time. Any runtime failure in the low-balance check is swallowed, so the
     * amount stays saved.
     */
    private void saveOneBalance(long profileId, BigDecimal balance, boolean alert) {
        sql("INSERT OR REPLACE INTO balances VALUES(?,?,?)",
                profileId, Numbers.text(balance), System.currentTimeMillis());
        if (!alert) return;
        try { ShopTools.checkLowBalance(context, this, profileId, balance); }
        catch (RuntimeException ignored) { }
    }

    static final long[] SYRIATEL = {1, 6, 7, 100001, 100002};

    static final long[] MTN = {2, 3, 4, 5, 8, 100003, 100004};

    /**
     * Subset of MTN. isMtnCash and saveBalance use it to separate cash profiles from the others.
     */
    static final long[] MTN_CASH = {100003, 100004};

    /**
     * Keeps only the application context, so the singleton holds no activity. The first call runs
     * prepare() and open() on the calling thread.
     */
    public static synchronized DataStore get(Context context) {
        if (instance == null) {
            instance = new DataStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * getExternalFilesDir returns null when external storage is not available. Storage then falls
     * back to internal files.
     */
    public static File root(Context context) {
        File external = context.getExternalFilesDir(null);
        return external == null ? context.getFilesDir() : external;
    }

    public static File folder(Context context) {
        return new File(root(context), "shop");
    }

    public static File file(Context context) {
        return new File(folder(context), DATABASE);
    }

    /** Finds a single existing shop database elsewhere and copies it into the shop folder. */
    public static synchronized void prepare(Context context) {
        // Once the database file exists, nothing is searched or moved.
        if (file(context).exists()) return;
        List<File> found = new ArrayList<>();
        // Looks one level deep: each subdirectory of root except the shop folder, hidden ones and
        // 'backups'. Inside each, it takes the .db files that pass isShopDatabase.
        File[] roots = root(context).listFiles();
        if (roots != null) {
            for (File candidate : roots) {
                if (!candidate.isDirectory() || candidate.equals(folder(context))
                        || candidate.getName().startsWith(".")
                        || candidate.getName().equals("backups")) continue;
                File[] nested = candidate.listFiles();
                if (nested == null) continue;
                for (File nestedFile : nested) {
                    if (nestedFile.getName().endsWith(".db") && isShopDatabase(nestedFile)) {
                        found.add(nestedFile);
                    }
                }
            }
        }
        // With more than one candidate it will not choose, and nothing is copied.
        if (found.size() > 1) {
            throw new IllegalStateException("\u062a\u0648\u062c\u062f \u0623\u0643\u062b\u0631 \u0645\u0646 \u0642\u0627\u0639\u062f\u0629 \u0628\u064a\u0627\u0646\u0627\u062a\u061b \u0627\u062d\u062a\u0641\u0638 \u0628\u0646\u0633\u062e\u0643 \u062b\u0645 \u0627\u062e\u062a\u0631 \u0627\u0644\u0627\u0633\u062a\u0631\u062c\u0627\u0639 \u064a\u062f\u0648\u064a\u0627\u064b");
        }
        if (found.size() == 1) {
            File legacyDatabase = found.get(0);
            // The copy is built in a hidden sibling that the scan above skips, then renamed into
            // place. The shop folder therefore appears only once it is complete, and a staging
            // folder left from an earlier failed run is cleared first.
            File staging = new File(root(context), ".shop-migration");
            try {
                if (staging.exists()) deleteTree(staging);
                staging.mkdirs();
                copy(legacyDatabase, new File(staging, DATABASE));
                // The WAL and shared-memory files are copied with it, so changes not yet
                // checkpointed in the source are kept.
                for (String suffix : new String[] {"-wal", "-shm"}) {
                    if (new File(legacyDatabase + suffix).exists()) {
                        copy(new File(legacyDatabase + suffix), new File(staging, DATABASE + suffix));
                    }
                }
                if (!isShopDatabase(new File(staging, DATABASE))) throw new IOException("\u0641\u0634\u0644 \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u0645\u0646\u0642\u0648\u0644\u0629");
                // File.delete() removes only an empty directory. A shop folder that already holds
                // files stops the move.
                if (folder(context).exists() && !folder(context).delete()) throw new IOException("\u0645\u062c\u0644\u062f \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a \u063a\u064a\u0631 \u0641\u0627\u0631\u063a");
                if (!staging.renameTo(folder(context))) throw new IOException("\u062a\u0639\u0630\u0631 \u0625\u0643\u0645\u0627\u0644 \u0646\u0642\u0644 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a");
            } catch (IOException e) {
                // Only copies were made, so the found database is left untouched on failure.
                throw new IllegalStateException("\u0644\u0645 \u062a\u064f\u062d\u0630\u0641 \u0628\u064a\u0627\u0646\u0627\u062a\u0643. \u062a\u0639\u0630\u0631 \u062a\u062c\u0647\u064a\u0632 \u0642\u0627\u0639\u062f\u0629 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a", e);
            }
        } else if (!folder(context).exists() && !folder(context).mkdirs()) {
            throw new IllegalStateException("\u062a\u0639\u0630\u0631 \u0625\u0646\u0634\u0627\u0621 \u0645\u062c\u0644\u062f \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a");
        }
    }

    /**
     * Returns the private license store. If it has no "secret", it searches every other
     * preferences file in shared_prefs for a string "secret" made of exactly 64 lowercase hex
     * characters.
     */
    public static SharedPreferences licensePreferences(Context context) {
        SharedPreferences local = context.getSharedPreferences("syvivio_license_v1", Context.MODE_PRIVATE);
        if (local.contains("secret")) return local;
        File dataDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        File[] files = dataDir.listFiles();
        List<SharedPreferences> legacy = new ArrayList<>();
        if (files != null) {
            for (File xml : files) {
                if (!xml.getName().endsWith(".xml")
                        || xml.getName().equals("syvivio_license_v1.xml")) continue;
                SharedPreferences value = context.getSharedPreferences(
                        xml.getName().substring(0, xml.getName().length() - 4), Context.MODE_PRIVATE);
                Object secret = value.getAll().get("secret");
                if (secret instanceof String
                        && ((String) secret).matches("[a-f0-9]{64}")) legacy.add(value);
            }
        }
        // Two or more matching files throw instead of guessing which identity to use. With none,
        // the empty local store is returned.
        if (legacy.size() > 1) {
            throw new IllegalStateException(
                    "\u062a\u0639\u0630\u0631 \u062a\u062d\u062f\u064a\u062f \u0647\u0648\u064a\u0629 \u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643 \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632");
        }
        if (legacy.size() == 1) {
            SharedPreferences.Editor editor = local.edit();
            editor.putString("secret", legacy.get(0).getString("secret", ""));
            editor.putBoolean("registered", legacy.get(0).getBoolean("registered", false));
            // commit() writes synchronously, so a failed write is caught here and not lost in the
            // background.
            if (!editor.commit()) {
                throw new IllegalStateException("\u062a\u0639\u0630\u0631 \u062d\u0641\u0638 \u0647\u0648\u064a\u0629 \u0627\u0644\u062c\u0647\u0627\u0632");
            }
        }
        return local;
    }

    public static boolean isShopDatabase(File file) {
        SQLiteDatabase foreign = null;
        try {
            // Opens the file read-only with an empty corruption handler, so checking a damaged
            // file does not delete it as the default handler would.
            foreign = SQLiteDatabase.openDatabase(file.toString(), null,
                    SQLiteDatabase.OPEN_READONLY, corrupted -> { });
            // The first entry of each row is the table name and the rest are columns that must
            // exist. A missing table gives no rows from table_info, so its first required column
            // fails the check.
            String[][] required = {
                {"main", "id", "name", "phonecall", "sale_qty", "sale_price"},
                {"profile", "id", "name", "value", "sim", "publicid", "type", "buy_qty", "buy_price", "sale_qty", "sale_price"},
                {"settings", "id", "name", "value"},
                {"event", "id", "callid", "qty", "profilename", "price", "result", "phone", "code", "gain", "iscash"},
                {"pay", "id", "callid", "qty", "direction"}
            };
            for (String[] spec : required) {
                Set<String> columns = new HashSet<>();
                try (Cursor cursor = foreign.rawQuery("PRAGMA table_info(" + spec[0] + ")", null)) {
                    while (cursor.moveToNext()) columns.add(cursor.getString(1).toLowerCase(Locale.ROOT));
                }
                for (int index = 1; index < spec.length; index++) {
                    if (!columns.contains(spec[index])) return false;
                }
            }
            // quick_check returns the single row "ok" only when it finds no problems.
            try (Cursor cursor = foreign.rawQuery("PRAGMA quick_check", null)) {
                return cursor.moveToFirst() && "ok".equals(cursor.getString(0));
            }
        } catch (Exception notShop) {
            return false;
        } finally {
            if (foreign != null) foreign.close();
        }
    }

    /**
     * Brings an older database up to the asset schema. It drops every trigger and view, then adds
     * each column that a table created from the schema has and the real table lacks.
     */
    private void completeOldDatabase(JSONArray assetSchema) throws Exception {
        List<String[]> runtimeObjects = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(
                "SELECT type,name FROM sqlite_master WHERE type IN ('trigger','view')", null)) {
            while (cursor.moveToNext()) {
                runtimeObjects.add(new String[] {cursor.getString(0), cursor.getString(1)});
            }
        }
        for (String[] object : runtimeObjects) {
            String type = "view".equals(object[0]) ? "VIEW" : "TRIGGER";
            // Inner double quotes are doubled, so any object name can be quoted safely in the DROP
            // statement.
            db.execSQL("DROP " + type + " IF EXISTS \""
                    + object[1].replace("\"", "\"\"") + "\"");
        }
        // An in-memory database built from the same schema statements acts as the reference for
        // which tables and columns should exist.
        SQLiteDatabase reference = SQLiteDatabase.create(null);
        try {
            for (int index = 0; index < assetSchema.length(); index++) {
                reference.execSQL(assetSchema.getString(index));
            }
            List<String> tables = new ArrayList<>();
            try (Cursor cursor = reference.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'", null)) {
                while (cursor.moveToNext()) tables.add(cursor.getString(0));
            }
            for (String table : tables) {
                Set<String> existing = new HashSet<>();
                // Column names are compared in lower case, matching SQLite's case-insensitive
                // column names.
                try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                    while (cursor.moveToNext()) {
                        existing.add(cursor.getString(1).toLowerCase(Locale.ROOT));
                    }
                }
                try (Cursor cursor = reference.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                    while (cursor.moveToNext()) {
                        String column = cursor.getString(1);
                        if (existing.contains(column.toLowerCase(Locale.ROOT))) continue;
                        // table_info column 2 is the declared type and column 4 the default
                        // expression. Both are copied into ADD COLUMN, so older rows get the same
                        // default.
                        String type = cursor.isNull(2) ? "" : cursor.getString(2);
                        String value = cursor.isNull(4) ? null : cursor.getString(4);
                        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column
                                + " " + type + (value == null ? "" : " DEFAULT " + value));
                    }
                }
            }
        } finally {
            reference.close();
        }
        // An empty profile table is left for seed(), which open() runs next.
        if (rows("SELECT id FROM profile LIMIT 1").isEmpty()) return;
        db.execSQL("INSERT OR IGNORE INTO parents(id,name,can_delete) VALUES(1,'المجموعة الرئيسية',0)");
        JSONArray templates = asset("profiles.json");
        for (int index = 0; index < templates.length(); index++) {
            JSONObject profile = templates.getJSONObject(index);
            long profileId = profile.getLong("id");
            // Template profiles already present are skipped. An insert that still fails is treated
            // as a duplicate and skipped as well.
            if (profile(profileId).has("id")) continue;
            try {
                insert("profile", profile);
            } catch (RuntimeException ignoredDuplicate) {
                continue;
            }
            // Makes sure each newly added profile has a main row with the fixed name, then points
            // the profile's publicid at the lowest such row id.
            if (rows("SELECT id FROM main WHERE phonecall=? AND name='زبون عام'",
                    String.valueOf(profileId)).isEmpty()) {
                db.execSQL("INSERT INTO main(name,phone,code,phonecall) VALUES('زبون عام','','',?)",
                        new Object[] {profileId});
            }
            db.execSQL("UPDATE profile SET publicid=(SELECT MIN(id) FROM main"
                    + " WHERE phonecall=? AND name='زبون عام') WHERE id=?",
                    new Object[] {profileId, profileId});
        }
    }

    private DataStore(Context context) {
        this.context = context;
        // prepare() runs first, so any database found elsewhere has been moved into place before
        // it is opened or created.
        prepare(context);
        open();
    }

    /**
     * Opens or creates the database, then makes the schema and data current. Bumping generation
     * here makes every request token from before this point stale.
     */
    private void open() {
        generation++;
        suggestionRevision++;
        // On corruption the handler closes the handle and renames the file to damaged-<millis>.db
        // in the shop folder. It deletes the side files and records the new name under "damaged"
        // in shop_state. If the rename fails, nothing is recorded.
        db = SQLiteDatabase.openOrCreateDatabase(file(context).getPath(), null, broken -> {
            try { if (broken.isOpen()) broken.close(); } catch (RuntimeException ignored) { }
            File preserved = new File(folder(context), "damaged-" + System.currentTimeMillis() + ".db");
            if (file(context).renameTo(preserved)) {
                for (String suffix : new String[] {"-wal", "-shm", "-journal"}) {
                    new File(file(context) + suffix).delete();
                }
                context.getSharedPreferences("shop_state", Context.MODE_PRIVATE)
                        .edit().putString("damaged", preserved.getName()).commit();
            }
        });
        // WAL mode is why snapshot() must checkpoint before copying only the main file.
        db.enableWriteAheadLogging();
        try {
            // These statements run on every open against an existing database. Any statement that
            // fails on objects that already exist makes open() throw.
            JSONArray schema = asset("schema.json");
            for (int index = 0; index < schema.length(); index++) {
                db.execSQL(schema.getString(index));
            }
            completeOldDatabase(schema);
            // pay.kind is checked for and added here, apart from the asset schema.
            boolean kindExists = false;
            try (Cursor cursor = db.rawQuery("PRAGMA table_info(pay)", null)) {
                int nameIndex = cursor.getColumnIndexOrThrow("name");
                while (cursor.moveToNext()) {
                    if ("kind".equalsIgnoreCase(cursor.getString(nameIndex))) kindExists = true;
                }
            }
            if (!kindExists) db.execSQL("ALTER TABLE pay ADD COLUMN kind TEXT");
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_customer_service_name"
                    + " ON main(phonecall,name COLLATE NOCASE,id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_event_service_id ON event(profilename,id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_event_service_code ON event(profilename,code,id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_event_service_phone ON event(profilename,phone,id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_event_customer ON event(callid,id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_event_date ON event(date)");
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_event_phone ON event(phone,date)");
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_pay_customer ON pay(callid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_operation_repeat ON operation_meta(repeat_session)"
                    + " WHERE repeat_session IS NOT NULL");
            // These tables are created here, outside the asset schema, so completeOldDatabase
            // never adds columns to them.
            db.execSQL("CREATE TABLE IF NOT EXISTS jobs("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,kind TEXT NOT NULL,payload TEXT NOT NULL,"
                    + "due INTEGER NOT NULL,status TEXT NOT NULL DEFAULT 'pending',note TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE IF NOT EXISTS balances("
                    + "profile_id INTEGER PRIMARY KEY,amount TEXT NOT NULL,updated_at INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS favorites("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,label TEXT NOT NULL,payload TEXT NOT NULL)");
            // Older hide rows with no marker get the current highest event id. They are then
            // treated as hidden after every existing event.
            db.execSQL("UPDATE hidden_suggestions SET hidden_after_event="
                    + "(SELECT COALESCE(MAX(id),0) FROM event) WHERE hidden_after_event IS NULL");
            db.execSQL("CREATE TABLE IF NOT EXISTS day_close("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,day TEXT NOT NULL,data TEXT NOT NULL,"
                    + "created_at INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS audit_log("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,action TEXT NOT NULL,record_id INTEGER,"
                    + "created_at INTEGER NOT NULL)");
            // Seeds only when there are no profiles, so a moved or restored database keeps its own
            // catalog.
            if (rows("SELECT id FROM profile LIMIT 1").isEmpty()) seed();
            // setDefault writes only missing names, so values the user changed survive every open.
            setDefault("suresend", "1");
            setDefault("updatebalance", "1");
            setDefault("enableNofit", "1");
            setDefault("fastfirst", "1");
            importSavedNumbers();
            // Generated once: 16 random bytes written as 32 lowercase hex characters, kept for as
            // long as the database lasts.
            if (setting("shop_id", "").isEmpty()) {
                byte[] id = new byte[16];
                new SecureRandom().nextBytes(id);
                StringBuilder value = new StringBuilder();
                for (byte part : id) value.append(String.format(Locale.US, "%02x", part & 0xff));
                putSetting("shop_id", value.toString());
            }
            reconcileMtnReceipts();
        } catch (Exception error) {
            throw new IllegalStateException("\u062a\u0639\u0630\u0631 \u0641\u062a\u062d \u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0645\u062d\u0644", error);
        }
    }

    /**
     * One-time repair, guarded by a settings flag. The flag is written inside the same transaction
     * as the repair, so the pass and its flag commit together.
     */
    private void reconcileMtnReceipts() {
        if (enabled("mtn_transfer_receipts_v2", false)) return;
        db.beginTransaction();
        try {
            String failureTerms = setting("failure_terms", "");
            long lastId = 0;
            // Pages through candidates 100 at a time. Because lastId moves past every row seen,
            // rows left in review do not come back and the loop ends.
            while (true) {
                List<JSONObject> candidates = rows(
                        "SELECT e.id,e.profilename,e.phone,e.response,o.command_quantity"
                        + " FROM event e JOIN operation_meta o ON o.event_id=e.id"
                        + " WHERE e.id>? AND e.result=-1 AND e.is_show=1 AND o.state='review'"
                        + " AND o.request_id<>''"
                        + " AND (e.response LIKE '%transferred%' OR e.response LIKE '%يوجد رصيد%')"
                        + " ORDER BY e.id LIMIT 100", Long.toString(lastId));
                if (candidates.isEmpty()) break;
                for (JSONObject row : candidates) {
                    lastId = row.optLong("id");
                    String response = row.optString("response");
                    // A reply the parser reads as failure is marked failed whatever its profile.
                    if (ReplyParser.status(response, failureTerms) == 0) {
                        complete(lastId, response, 0);
                        continue;
                    }
                    // Marked success only for MTN profiles whose reply matches the stored command
                    // quantity and phone and also parses as success. Other rows stay in review.
                    if (contains(MTN, row.optLong("profilename")) && ReplyParser.matchesMtnReceipt(
                            response, row.optString("command_quantity"), row.optString("phone"))
                            && ReplyParser.status(response, failureTerms) == 1) {
                        complete(lastId, response, 1);
                    }
                }
            }
            putSetting("mtn_transfer_receipts_v2", "1");
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Reads a whole asset as UTF-8 and parses it as a JSON array. Malformed content throws, and
     * open() then fails.
     */
    private JSONArray asset(String name) throws Exception {
        try (InputStream input = context.getAssets().open(name);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int count;
            while ((count = input.read(chunk)) != -1) output.write(chunk, 0, count);
            return new JSONArray(output.toString("UTF-8"));
        }
    }

    /**
     * Fills an empty database in one transaction: parent 1, each template profile with a main row
     * whose id is the profile's publicid, and the gain bands from prices.json.
     */
    private void seed() throws Exception {
        db.beginTransaction();
        try {
            db.execSQL("INSERT OR IGNORE INTO parents(id,name,can_delete) VALUES(1,'المجموعة الرئيسية',0)");
            JSONArray profiles = asset("profiles.json");
            for (int index = 0; index < profiles.length(); index++) {
                JSONObject profile = profiles.getJSONObject(index);
                insert("profile", profile);
                // INSERT OR IGNORE keeps an existing main row with that id instead of failing.
                db.execSQL("INSERT OR IGNORE INTO main(id,name,phone,code,phonecall) VALUES(?,'زبون عام','','',?)",
                        new Object[] {profile.getInt("publicid"), profile.getInt("id")});
            }
            JSONArray gains = asset("prices.json");
            for (int index = 0; index < gains.length(); index++) {
                insert("gain", gains.getJSONObject(index));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * One-time move of numbers saved in the transfer_numbers_v2 preferences into favorites or due
     * jobs. The done flag is written in the same transaction, and the preferences themselves are
     * left unchanged.
     */
    private void importSavedNumbers() throws JSONException {
        if (enabled("saved_numbers_imported_v1", false)) return;
        String stored = context.getSharedPreferences("transfer_numbers_v2", Context.MODE_PRIVATE)
                .getString("numbers", "[]");
        JSONArray numbers = new JSONArray(stored);
        db.beginTransaction();
        try {
            for (int index = 0; index < numbers.length(); index++) {
                // A non-object entry throws JSONException, which rolls back the import and makes
                // open() fail.
                JSONObject source = numbers.getJSONObject(index);
                String phone = Numbers.latin(source.optString("phone"));
                // A 9-digit number starting with 9 gets a leading 0; for example "933123456"
                // becomes "0933123456".
                if (phone.length() == 9 && phone.startsWith("9")) phone = "0" + phone;
                boolean syrian = phone.startsWith("093") || phone.startsWith("098")
                        || phone.startsWith("099");
                String category = source.optString("type");
                // Chooses the profile from the type and the prefix check. CASH gives 100001 or
                // 100003, POSTPAID gives 7 or 5, and anything else gives 6 or 4, the first of each
                // pair when syrian is true.
                long profileId = "CASH".equals(category)
                        ? (syrian ? 100001L : 100003L)
                        : ("POSTPAID".equals(category) ? (syrian ? 7L : 5L) : (syrian ? 6L : 4L));
                TransferDraft draft = new TransferDraft();
                draft.profileId = profileId;
                draft.phone = phone;
                draft.quantity = Numbers.latin(source.optString("value"));
                draft.notes = source.optString("note");
                if (!draft.quantity.isEmpty()) {
                    // If pricing rejects the quantity, the draft keeps no price but is still
                    // imported.
                    try { draft.price = Numbers.text(price(profile(profileId), draft.quantity)); }
                    catch (IllegalArgumentException ignored) { /* keep the saved number only */ }
                }
                String label = phone + (draft.notes.isEmpty() ? "" : " · " + draft.notes);
                if (source.optBoolean("saveAsFavorite")) {
                    insert("favorites", object("label", label, "payload", draft.json().toString()));
                } else {
                    // A non-favorite entry becomes a transfer job that is due at once, labelled
                    // with the phone and note.
                    insert("jobs", object("kind", "transfer", "payload", draft.json().toString(),
                            "due", System.currentTimeMillis(), "status", "due", "note", label));
                }
            }
            putSetting("saved_numbers_imported_v1", "1");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads every row into memory under the lock. Use visitRows to stop early on large results.
     */
    public synchronized List<JSONObject> rows(String query, String... arguments) {
        List<JSONObject> result = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(query, arguments)) {
            while (cursor.moveToNext()) result.add(cursorRow(cursor));
        }
        return result;
    }

    /**
     * Returning false stops the scan after the current row.
     */
    interface RowVisitor { boolean visit(JSONObject row); }

    /**
     * The visitor runs while the lock is held. Monitors are re-entrant, so it may call this
     * instance's other methods.
     */
    synchronized void visitRows(String query, String[] arguments, RowVisitor visitor) {
        try (Cursor cursor = db.rawQuery(query, arguments)) {
            while (cursor.moveToNext() && visitor.visit(cursorRow(cursor))) { }
        }
    }

    /**
     * Integers become longs, floats become text through plain(), and everything else is read as a
     * string. When two columns share a name, the later one wins.
     */
    private static JSONObject cursorRow(Cursor cursor) {
        JSONObject row = new JSONObject();
        for (int column = 0; column < cursor.getColumnCount(); column++) {
            try {
                switch (cursor.getType(column)) {
                    case Cursor.FIELD_TYPE_NULL:
                        row.put(cursor.getColumnName(column), JSONObject.NULL); break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        row.put(cursor.getColumnName(column), cursor.getLong(column)); break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row.put(cursor.getColumnName(column), plain(cursor.getDouble(column))); break;
                    default:
                        row.put(cursor.getColumnName(column), cursor.getString(column));
                }
            } catch (JSONException error) { throw new IllegalStateException(error); }
        }
        return row;
    }

    /**
     * Folds text for search matching. Text made of digits and phone punctuation goes through
     * Numbers.latin. Other text has the listed code point range removed and several letters mapped
     * onto one form.
     */
    static String fold(String value) {
        value = value == null ? "" : value.trim();
        // Text made only of digits (in any script) and phone punctuation is normalized as a number.
        if (value.matches("[\\p{Nd}+()\\s-]+")) {
            return Numbers.latin(value);
        }
        return value.replaceAll("[\u064b-\u065f\u0670\u0640]", "")
                .replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627')
                .replace('\u0629', '\u0647').replace('\u0649', '\u064a');
    }
    /**
     * SQL version of the five single-letter replacements in fold(). It does not strip the
     * character range or normalize digits, so the two agree only on text without those.
     */
    static String foldSql(String expression) {
        return "replace(replace(replace(replace(replace(" + expression
                + ",'\u0623','\u0627'),'\u0625','\u0627'),'\u0622','\u0627')"
                + ",'\u0629','\u0647'),'\u0649','\u064a')";
    }

    /**
     * Rounds to 6 places half-up and writes plain decimal text. For example 2.50000001 gives
     * "2.5", 1200.0 gives "1200" rather than an exponent form, and 0.0000001 rounds to "0".
     */
    static String plain(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
        BigDecimal amount = BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP);
        return amount.signum() == 0 ? "0" : amount.stripTrailingZeros().toPlainString();
    }

    /**
     * Returns the first row, or an empty object when nothing matches. Callers test for a key with
     * has() to tell the two apart.
     */
    public JSONObject one(String query, String... arguments) {
        List<JSONObject> result = rows(query, arguments);
        return result.isEmpty() ? new JSONObject() : result.get(0);
    }

    /**
     * Prefixes the U+200E character when the trimmed value looks numeric, such as "0933", "1e5" or
     * "-.5", so the stored text no longer parses as a number.
     */
    static String keepText(String value) {
        return value != null && value.trim().matches("[+-]?[0-9][0-9.eE+-]*|[+-]?\\.[0-9][0-9eE+-]*")
                ? "\u200e" + value : value;
    }

    private ContentValues values(String table, JSONObject object) {
        ContentValues values = values(object);
        // Only account.name and the note column of pay and purch get that treatment.
        String textColumn = "account".equals(table) ? "name"
                : ("pay".equals(table) || "purch".equals(table)) ? "note" : null;
        if (textColumn != null && values.containsKey(textColumn) && values.get(textColumn) != null) {
            values.put(textColumn, keepText(values.getAsString(textColumn)));
        }
        return values;
    }

    /**
     * JSON null becomes SQL NULL, numbers are written in their string form, and booleans become 1
     * or 0. Anything else, nested JSON included, is stored as its string form.
     */
    private ContentValues values(JSONObject object) {
        ContentValues values = new ContentValues();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value == JSONObject.NULL) values.putNull(key);
            else if (value instanceof Number) values.put(key, value.toString());
            else if (value instanceof Boolean) values.put(key, ((Boolean) value) ? 1 : 0);
            else values.put(key, String.valueOf(value));
        }
        return values;
    }

    public synchronized long insert(String table, JSONObject values) {
        // insertOrThrow throws on a constraint failure instead of returning -1, so a failed insert
        // also aborts the caller's transaction.
        return db.insertOrThrow(table, null, values(table, values));
    }

    public synchronized void update(String table, long id, JSONObject values) {
        // Anything other than exactly one changed row throws. A missing id inside a transaction
        // therefore rolls the whole transaction back.
        if (db.update(table, values(table, values), "id=?", new String[] {String.valueOf(id)}) != 1) {
            throw new IllegalStateException("السجل غير موجود");
        }
    }

    public synchronized void delete(String table, long id) {
        // Deleting an id that does not exist does nothing.
        db.delete(table, "id=?", new String[] {String.valueOf(id)});
    }

    public synchronized void sql(String query, Object... arguments) {
        db.execSQL(query, arguments);
    }

    /**
     * Runs through the account's purch rows: type "d", or type "c" paid with "p", subtracts the
     * price. Any type other than "e" or "o" bought on credit ("n") adds it. For example a credit
     * purchase of 500 and a "d" row of 200 leave 300.
     */
    public synchronized BigDecimal supplierDebt(long account) {
        BigDecimal debt = BigDecimal.ZERO;
        for (JSONObject row : rows("SELECT type,iscash,price FROM purch WHERE account=?", String.valueOf(account))) {
            String type = row.optString("type");
            String cash = row.optString("iscash");
            BigDecimal value = Numbers.decimal(row.optString("price", "0"));
            if ("d".equals(type) || ("c".equals(type) && "p".equals(cash))) {
                debt = debt.subtract(value);
            } else if (!"e".equals(type) && !"o".equals(type) && "n".equals(cash)) {
                debt = debt.add(value);
            }
        }
        return debt;
    }

    /**
     * Estimates stock since the latest opening row (type 'o'). It returns null when no opening row
     * exists.
     */
    public synchronized BigDecimal estimatedStock(long profile) {
        JSONObject open = one("SELECT stamp FROM purch WHERE type='o' AND profile=? ORDER BY stamp DESC,ID DESC LIMIT 1",
                String.valueOf(profile));
        if (!open.has("stamp")) return null;
        BigDecimal total = BigDecimal.ZERO;
        // The stamp>= test includes the opening row itself, so its value is the starting amount.
        // For example, opening 10000, a purchase of 5000 and successful events of 3000 give 12000.
        for (JSONObject row : rows("SELECT value FROM purch WHERE profile=? AND stamp>=? AND type IN ('p','o')",
                String.valueOf(profile), open.optString("stamp"))) {
            total = total.add(Numbers.decimal(row.optString("value", "0")));
        }
        for (JSONObject row : rows("SELECT qty FROM event WHERE profilename=? AND stamp>=? AND result=1",
                String.valueOf(profile), open.optString("stamp"))) {
            total = total.subtract(Numbers.decimal(row.optString("qty", "0")));
        }
        return total;
    }
    /**
     * Adds up the raw command quantities of the visible, successful operations in one repeat
     * session for this phone and profile.
     */
    synchronized BigDecimal repeatTotal(String sessionId, String phone, long profileId) {
        BigDecimal total = BigDecimal.ZERO;
        try (Cursor cursor = db.rawQuery(
                "SELECT o.command_quantity FROM operation_meta o"
                + " JOIN event e ON e.id=o.event_id"
                + " WHERE o.repeat_session=? AND e.phone=? AND e.profilename=?"
                + " AND e.is_show=1 AND o.state='success' AND e.result=1",
                new String[] {sessionId, phone, String.valueOf(profileId)})) {
            while (cursor.moveToNext()) total = total.add(Numbers.decimal(cursor.getString(0)));
        }
        return total;
    }

    public synchronized long record(TransferDraft draft, JSONObject profile) {
        // A request id already recorded returns its event id negated. A negative result therefore
        // means a duplicate, and nothing new is written.
        JSONObject existing = one("SELECT event_id FROM operation_meta WHERE request_id=?", draft.requestId);
        if (existing.has("event_id")) return -existing.optLong("event_id");
        BigDecimal quantity = Numbers.positive(draft.quantity).divide(TransferDraft.scale(profile));
        BigDecimal price = Numbers.nonnegative(draft.price);
        if (price.signum() < 0) throw new IllegalArgumentException("السعر لا يمكن أن يكون سالباً");
        BigDecimal cost = Numbers.positive(profile.optString("buy_qty"));
        BigDecimal buy = Numbers.decimal(profile.optString("buy_price"));
        BigDecimal gain = Pricing.profit(quantity, price, cost, buy);
        db.beginTransaction();
        try {
            // With no customer the event is charged to the profile's publicid row. A record-only
            // draft is stored as already succeeded; any other draft waits at result -1.
            long id = insert("event", object(
                "callid", draft.customerId > 0 ? draft.customerId : profile.optLong("publicid"),
                "date", draft.date, "time", time(), "qty", Numbers.text(quantity),
                "profilename", draft.profileId, "phone", draft.phone, "code", draft.code,
                "gain", Numbers.text(gain), "iscash", draft.debt ? "n" : "y",
                "price", Numbers.text(price), "notes", draft.notes,
                "result", draft.recordOnly ? 1 : -1,
                "response", draft.recordOnly ? "تسجيل يدوي" : "بانتظار رد الشركة",
                "stamp", System.currentTimeMillis()));
            // command_quantity keeps the draft's quantity as entered, before division by the
            // profile scale, and the state starts as 'manual' or 'pending'.
            sql("INSERT INTO operation_meta(event_id,request_id,state,command_quantity,"
                + "updated_at,repeat_session) VALUES(?,?,?,?,?,?)",
                id, draft.requestId, draft.recordOnly ? "manual" : "pending", draft.quantity,
                System.currentTimeMillis(), draft.repeatSession);
            // A record-only operation closes its job at once because no reply will come.
            if (draft.recordOnly) completeJob(draft.requestId);
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets the event's response and result, updates the operation state and, on success, closes
     * the matching job. It nests inside any transaction the caller already holds.
     */
    private void complete(long id, String response, int result) {
        db.beginTransaction();
        try {
            sql("UPDATE event SET response=?,result=? WHERE id=?", response, result, id);
            setOperationState(id, response, result);
            if (result == 1) {
                completeJob(one("SELECT request_id FROM operation_meta WHERE event_id=?",
                        String.valueOf(id)).optString("request_id"));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    private void setOperationState(long id, String response, int result) {
        // Maps 1 to success, 0 to failed and anything else, such as -1, to review. The SENT_TEXT
        // response overrides all of these with 'sent'.
        String state = result == 1 ? "success" : result == 0 ? "failed" : "review";
        if (SENT_TEXT.equals(response)) state = "sent";
        sql("UPDATE operation_meta SET state=?,updated_at=? WHERE event_id=?",
                state, System.currentTimeMillis(), id);
        if ("success".equals(state)) {
            // Hides made after this transfer stay in effect.
            sql("DELETE FROM hidden_suggestions WHERE phone="
                    + "(SELECT phone FROM event WHERE id=?) AND hidden_after_event<?", id, id);
            suggestionRevision++;
        }
    }
    /**
     * Checks every done job, parsing its payload JSON. A payload that does not parse is skipped
     * rather than stopping the others.
     */
    private void reopenJob(String requestId) {
        for (JSONObject job : rows("SELECT id,payload FROM jobs WHERE status='done'")) {
            try {
                if (requestId.equals(new JSONObject(job.optString("payload"))
                        .optString("requestId"))) {
                    update("jobs", job.optLong("id"), object("status", "due"));
                }
            } catch (JSONException ignored) { }
        }
    }
    /**
     * Sets a result by hand without touching the response text. The empty response passed on means
     * the state is never 'sent'.
     */
    synchronized void settle(long id, int result) {
        db.beginTransaction();
        try {
            update("event", id, object("result", result));
            String requestId = one("SELECT request_id FROM operation_meta WHERE event_id=?",
                    String.valueOf(id)).optString("request_id");
            setOperationState(id, "", result);
            if (result == 1 && !requestId.isEmpty()) completeJob(requestId);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * Closes every pending or due job whose payload carries this request id. Payloads that do not
     * parse are ignored.
     */
    private void completeJob(String requestId) {
        for (JSONObject job : rows("SELECT id,payload FROM jobs WHERE status IN ('pending','due')")) {
            try {
                if (requestId.equals(new JSONObject(job.optString("payload")).optString("requestId")))
                    update("jobs", job.optLong("id"), object("status", "done"));
            } catch (JSONException ignored) { }
        }
    }

    /**
     * Takes keys and values in turn, so an odd count or a non-String key throws. Null values leave
     * the key out, so values() never writes them.
     */
    public static JSONObject object(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < pairs.length; index += 2) {
                result.put((String) pairs[index], pairs[index + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return result;
    }

    public String setting(String name, String fallback) {
        // The fallback is used only when no settings row has that name.
        return one("SELECT value FROM settings WHERE name=?", name).optString("value", fallback);
    }

    /**
     * Only the exact text "1" counts as on; for example "true" reads as off.
     */
    public boolean enabled(String name, boolean fallback) {
        return "1".equals(setting(name, fallback ? "1" : "0"));
    }

    public void putSetting(String name, String value) {
        // Looking up the id by name makes INSERT OR REPLACE rewrite the existing row in place. A
        // new name passes NULL for the id.
        sql("INSERT OR REPLACE INTO settings(id,name,value) VALUES("
                + "(SELECT id FROM settings WHERE name=?),?,?)", name, name, value);
    }

    private void setDefault(String name, String value) {
        // Inserts only when the name is absent and never overwrites.
        sql("INSERT INTO settings(name,value) SELECT ?,? WHERE NOT EXISTS"
                + "(SELECT 1 FROM settings WHERE name=?)", name, value, name);
    }

    public List<JSONObject> profiles() {
        return rows("SELECT * FROM profile ORDER BY theorder,id");
    }

    public JSONObject profile(long id) {
        return one("SELECT * FROM profile WHERE id=?", String.valueOf(id));
    }

    /**
     * Only profiles of type "g" have bands. Every other type gets an empty list and plain rate
     * pricing.
     */
    public List<Pricing.Band> bands(JSONObject profile) {
        List<Pricing.Band> result = new ArrayList<>();
        if (!"g".equals(profile.optString("type"))) return result;
        for (JSONObject row : rows("SELECT qty,price FROM gain WHERE profile=? ORDER BY qty", profile.optString("id"))) {
            result.add(new Pricing.Band(row.optString("qty"), row.optString("price")));
        }
        return result;
    }

    /**
     * Checks the whole input before writing anything. It then replaces the bands of each profile
     * named in it within one transaction, and profiles not named keep their bands.
     */
    public synchronized void replaceCatalog(JSONArray bands) {
        Map<Long, List<JSONObject>> grouped = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < bands.length(); index++) {
            JSONObject band = bands.optJSONObject(index);
            if (band == null) throw new IllegalArgumentException("جدول أسعار غير صالح");
            String category = band.optString("cat");
            // Only "mtn", "syr" and "mtn_cash" map to profiles 4, 6 and 100003. Any other
            // category, or a profile not in the table, rejects the whole catalog.
            long profileId = "mtn".equals(category) ? 4
                    : ("syr".equals(category) ? 6 : ("mtn_cash".equals(category) ? 100003 : 0));
            if (profileId == 0 || !profile(profileId).has("id")) {
                throw new IllegalArgumentException("خدمة جدول الأسعار غير موجودة");
            }
            String quantity = Numbers.text(Numbers.positive(band.optString("qty")));
            String price = Numbers.text(Numbers.positive(band.optString("price")));
            // Duplicates are detected after Numbers.text normalization, per profile, so one
            // quantity may appear under different profiles.
            if (!seen.add(profileId + ":" + quantity)) {
                throw new IllegalArgumentException("كمية مكررة في جدول الأسعار");
            }
            if (!grouped.containsKey(profileId)) grouped.put(profileId, new ArrayList<>());
            grouped.get(profileId).add(object("profile", profileId, "qty", quantity, "price", price));
        }
        db.beginTransaction();
        try {
            for (Map.Entry<Long, List<JSONObject>> entry : grouped.entrySet()) {
                sql("DELETE FROM gain WHERE profile=?", entry.getKey());
                for (JSONObject band : entry.getValue()) insert("gain", band);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Uses the customer's own sale_qty/sale_price when the customer belongs to this service and
     * has a positive price, without bands. Otherwise it falls back to the profile's pricing.
     */
    public BigDecimal customerPrice(JSONObject profile, String quantity, long customer) {
        JSONObject sale = one("SELECT sale_qty,sale_price FROM main WHERE id=? AND phonecall=?",
                String.valueOf(customer), profile.optString("id"));
        if (sale.has("sale_price") && Numbers.decimal(sale.optString("sale_price")).signum() > 0) {
            return Pricing.price(Numbers.positive(quantity), Numbers.positive(sale.optString("sale_qty")),
                    Numbers.positive(sale.optString("sale_price")), Collections.<Pricing.Band>emptyList());
        }
        return price(profile, quantity);
    }

    /**
     * Works like customerPrice in reverse: it turns an amount of money into a quantity using the
     * same choice of rate.
     */
    public BigDecimal customerQuantity(JSONObject profile, String amount, long customer) {
        JSONObject sale = one("SELECT sale_qty,sale_price FROM main WHERE id=? AND phonecall=?",
                String.valueOf(customer), profile.optString("id"));
        if (sale.has("sale_price") && Numbers.decimal(sale.optString("sale_price")).signum() > 0) {
            return Pricing.quantity(Numbers.positive(amount), Numbers.positive(sale.optString("sale_qty")),
                    Numbers.positive(sale.optString("sale_price")), Collections.<Pricing.Band>emptyList());
        }
        return quantity(profile, amount);
    }

    public BigDecimal price(JSONObject profile, String quantity) {
        // A missing sale_qty counts as 1000 and a missing sale_price as 0.
        return Pricing.price(Numbers.positive(quantity), Numbers.positive(profile.optString("sale_qty", "1000")),
                Numbers.decimal(profile.optString("sale_price", "0")), bands(profile));
    }

    public BigDecimal quantity(JSONObject profile, String price) {
        // Here a missing sale_price counts as 1, and the price must be positive.
        return Pricing.quantity(Numbers.positive(price), Numbers.positive(profile.optString("sale_qty", "1000")),
                Numbers.positive(profile.optString("sale_price", "1")), bands(profile));
    }

    /** Returns wholesale customers whose name, phone or code matches the filter. */
    public List<JSONObject> wholesaleCustomers(long serviceId, String filter, int limit) {
        // The name is matched in lower case. Phone and code get their own normalized terms, and an
        // empty filter matches every customer up to the limit.
        final String term = (filter == null ? "" : filter.trim())
                .toLowerCase(Locale.ROOT);
        final String phoneTerm = Numbers.phone(filter == null ? "" : filter.trim());
        final String codeTerm = Numbers.latin(filter == null ? "" : filter.trim());
        return findWholesaleCustomers(serviceId, limit, (name, phone, code) ->
                term.isEmpty()
                        || name.toLowerCase(Locale.ROOT).contains(term)
                        || (!phoneTerm.isEmpty() && Numbers.phone(phone).contains(phoneTerm))
                        || (!codeTerm.isEmpty() && Numbers.latin(code).contains(codeTerm)));
    }

    public List<JSONObject> wholesaleMatches(long serviceId, String phone, String code) {
        final String phonePart = Numbers.phone(phone);
        final String codePart = Numbers.latin(code == null ? "" : code);
        // Both parts empty returns nothing. Otherwise an empty part matches anything and a given
        // part must match exactly once normalized.
        if (phonePart.isEmpty() && codePart.isEmpty()) return Collections.emptyList();
        return findWholesaleCustomers(serviceId, 0, (name, rowPhone, rowCode) ->
                (phonePart.isEmpty() || phonePart.equals(Numbers.phone(rowPhone)))
                        && (codePart.isEmpty() || codePart.equals(Numbers.latin(rowCode))));
    }

    private interface CustomerMatch { boolean accepts(String name, String phone, String code); }

    /**
     * Runs through one service's visible customers, leaving out fixed-name rows and the profile's
     * publicid row, ordered by name ignoring case. Matching happens in Java so the Numbers
     * normalization can apply.
     */
    private synchronized List<JSONObject> findWholesaleCustomers(long serviceId, int limit,
            CustomerMatch match) {
        List<JSONObject> result = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT m.* FROM main m JOIN profile p ON p.id=m.phonecall"
                + " WHERE m.phonecall=? AND COALESCE(m.is_show,1)=1"
                + " AND m.name<>'زبون عام' AND m.id<>COALESCE(p.publicid,0)"
                + " ORDER BY m.name COLLATE NOCASE,m.id", new String[] {String.valueOf(serviceId)})) {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            int phoneIndex = cursor.getColumnIndexOrThrow("phone");
            int codeIndex = cursor.getColumnIndexOrThrow("code");
            // A limit of zero or less means no cap, and the scan stops once the cap is reached.
            while ((limit <= 0 || result.size() < limit) && cursor.moveToNext()) {
                if (match.accepts(cursor.getString(nameIndex),
                        cursor.isNull(phoneIndex) ? "" : cursor.getString(phoneIndex),
                        cursor.isNull(codeIndex) ? "" : cursor.getString(codeIndex))) {
                    result.add(cursorRow(cursor));
                }
            }
        }
        return result;
    }

    public List<String> suggestions() {
        List<String> phones = new ArrayList<>();
        for (JSONObject row : suggestionRows()) phones.add(row.optString("phone"));
        return phones;
    }

    /**
     * Lists each visible phone once, newest first, capped at 300. It leaves out phones of hidden
     * customers and phones in hidden_suggestions, and takes the name from the customer on the
     * phone's latest event unless that row has the fixed name.
     */
    public List<JSONObject> suggestionRows() {
        return rows("SELECT t.phone,COALESCE(c.name,'') name FROM (SELECT e.phone,MAX(e.id) last FROM event e"
                + " LEFT JOIN main m ON m.id=e.callid WHERE e.phone<>'' AND e.is_show=1"
                + " AND COALESCE(m.is_show,1)=1"
                + " AND e.phone NOT IN (SELECT phone FROM main WHERE is_show=0 AND phone<>'')"
                + " AND e.phone NOT IN (SELECT phone FROM hidden_suggestions) GROUP BY e.phone) t"
                + " JOIN event l ON l.id=t.last LEFT JOIN main c ON c.id=l.callid"
                + " AND c.name<>'زبون عام' ORDER BY t.last DESC LIMIT 300");
    }

    public synchronized void hideSuggestion(String phone) {
        // Stores the current highest event id, or 0 with no events. A transfer that later succeeds
        // with a higher id removes this hide.
        sql("INSERT OR REPLACE INTO hidden_suggestions(phone,hidden_after_event) "
                + "SELECT ?,COALESCE(MAX(id),0) FROM event", phone);
        suggestionRevision++;
    }

    /** Sets the non-empty phone and code on an existing customer, leaving the other fields alone. */
    public void attachNumber(long customer, String phone, String code) {
        JSONObject changes = new JSONObject();
        try {
            // Empty values are skipped, so existing data is not cleared. update() throws if the
            // customer does not exist.
            if (!phone.isEmpty()) changes.put("phone", Numbers.latin(phone));
            if (!code.isEmpty()) changes.put("code", Numbers.latin(code));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        if (changes.length() > 0) update("main", customer, changes);
    }

    /**
     * Deletes events dated more than the given number of days back and returns how many there
     * were. Dates are compared as text after '/' becomes '-', so only zero-padded year-first dates
     * order correctly.
     */
    public synchronized int deleteOlderEvents(int days) {
        if (days < 1) throw new IllegalArgumentException("أدخل عدد أيام صحيحاً");
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.DAY_OF_YEAR, -days);
        String until = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(cutoff.getTime());
        // Keeps credit events and every event at or after its profile's latest opening row, which
        // estimatedStock still counts. A profile with no opening row compares against the largest
        // 64-bit integer, so all its old events may go.
        String protection = " AND COALESCE(iscash,'y')<>'n'"
                + " AND CAST(stamp AS INTEGER)<COALESCE((SELECT MAX(CAST(o.stamp AS INTEGER))"
                + " FROM purch o WHERE o.type='o' AND o.profile=event.profilename),"
                + "9223372036854775807)";
        int count = Integer.parseInt(one("SELECT COUNT(*) n FROM event WHERE"
                + " replace(date,'/','-')<?" + protection, until).optString("n", "0"));
        // operation_meta rows go first, because their subquery reads the event rows deleted next.
        sql("DELETE FROM operation_meta WHERE event_id IN (SELECT id FROM event WHERE"
                + " replace(date,'/','-')<?" + protection + ")", until);
        sql("DELETE FROM event WHERE replace(date,'/','-')<?" + protection, until);
        return count;
    }

    /**
     * Maps customer id to credit sales on successful events minus payments, where each payment is
     * qty*direction. For example, sales of 5000 and a payment of 2000 with direction 1 give 3000.
     * A customer with only payments ends up negative.
     */
    public Map<Long, BigDecimal> debts() {
        Map<Long, BigDecimal> result = new HashMap<>();
        for (JSONObject row : rows("SELECT callid id, SUM(price) total FROM event WHERE iscash='n' AND result=1 AND callid IS NOT NULL GROUP BY callid")) {
            result.put(row.optLong("id"), sum(row, "total"));
        }
        for (JSONObject row : rows("SELECT callid id, SUM(qty*direction) total FROM pay WHERE callid IS NOT NULL GROUP BY callid")) {
            BigDecimal current = result.get(row.optLong("id"));
            result.put(row.optLong("id"), (current == null ? BigDecimal.ZERO : current).subtract(sum(row, "total")));
        }
        return result;
    }

    public BigDecimal debt(long customer) {
        // The same figure as debts() for one customer. COALESCE turns missing sums into 0.
        JSONObject row = one("SELECT COALESCE((SELECT SUM(price) FROM event WHERE callid=? AND iscash='n' AND result=1),0)"
                + "-COALESCE((SELECT SUM(qty*direction) FROM pay WHERE callid=?),0) total",
                String.valueOf(customer), String.valueOf(customer));
        return sum(row, "total");
    }

    /**
     * Reads a number from a row value, whether it is missing, null, numeric or text, treating
     * absent and blank as zero.
     */
    static BigDecimal sum(JSONObject row, String name) {
        Object value = row.opt(name);
        if (value == null || value == JSONObject.NULL) return BigDecimal.ZERO;
        if (value instanceof Number) return new BigDecimal(value.toString());
        String text = value.toString().trim();
        if (text.isEmpty()) return BigDecimal.ZERO;
        try {
            // An exact parse keeps the full decimal precision.
            return new BigDecimal(text);
        } catch (NumberFormatException ignored) {
            // Fall back to the tolerant parser for formatted text.
            return Numbers.decimal(text);
        }
    }

    /**
     * Both use the device's default time zone and Latin digits.
     */
    public static String date() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String time() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

    public File snapshot() throws IOException {
        // Writes to the cache directory with a timestamped name. The caller owns the file and must
        // delete it.
        File target = new File(context.getCacheDir(), "syvivio-backup-" + System.currentTimeMillis() + ".db");
        synchronized (this) {
            // A FULL checkpoint moves the WAL into the main file, so copying that file alone holds
            // every committed change. A nonzero first column means it could not finish, and the
            // copy is refused.
            try (Cursor checkpoint = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null)) {
                if (!checkpoint.moveToFirst() || checkpoint.getInt(0) != 0) throw new IOException("قاعدة البيانات مشغولة؛ أعد النسخ بعد انتهاء العملية");
            }
            // The copy runs under the lock, so no write through this instance can land partway
            // through it.
            copy(file(context), target);
        }
        if (!isShopDatabase(target)) {
            target.delete();
            throw new IOException("فشل التحقق من النسخة الاحتياطية");
        }
        return target;
    }

    /**
     * Order matters. Check idle, validate the backup, make a rollback copy, then stage and verify
     * a candidate. Only after that close the database and rename the candidate over it.
     */
    public synchronized void restore(File backup) throws IOException {
        requireIdle();
        if (!isShopDatabase(backup)) throw new IOException("الملف ليس نسخة بيانات صالحة");
        File rollback = safetyCopy("before-restore-");
        context.getSharedPreferences("send_route", Context.MODE_PRIVATE).edit().clear().apply();
        File candidate = new File(folder(context), DATABASE + ".restore");
        try {
            copy(backup, candidate);
            if (!isShopDatabase(candidate)) throw new IOException("تعذر تجهيز النسخة؛ لم يتغير شيء");
        } catch (IOException error) {
            candidate.delete();
            throw error;
        } finally {
            for (String suffix : new String[] {"-wal", "-shm", "-journal"}) {
                new File(candidate + suffix).delete();
            }
        }
        // Closing the database and removing its side files stops the new main file from being
        // paired with the old WAL.
        closeAndClearSides();
        try {
            if (!candidate.renameTo(file(context))) throw new IOException("تعذر استبدال قاعدة البيانات");
            // open() bumps generation, so replies to requests begun before the restore are
            // ignored.
            open();
        } catch (Exception error) {
            // On any failure the rollback copy is put back and reopened. The original error is
            // attached as the cause.
            candidate.delete();
            closeAndClearSides();
            copy(rollback, file(context));
            open();
            throw new IOException("تعذر الاستعادة؛ بقيت بياناتك السابقة", error);
        }
    }

    /**
     * Closes the database, ignoring failures, and deletes its side files so that whatever main
     * file comes next opens clean.
     */
    private void closeAndClearSides() {
        try {
            if (db != null && db.isOpen()) db.close();
        } catch (RuntimeException ignored) { }
        for (String suffix : new String[] {"-wal", "-shm", "-journal"}) {
            new File(file(context) + suffix).delete();
        }
    }

    /**
     * Saves a checked backup in root/backups, a folder that prepare() skips. It then keeps only
     * the six newest before-restore and before-reset files by modification time; for example, with
     * eight files the two oldest are deleted.
     */
    private File safetyCopy(String prefix) throws IOException {
        File directory = new File(root(context), "backups");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("تعذر إنشاء مجلد النسخ؛ لم يتغير شيء");
        }
        File safetyFile = new File(directory, prefix + System.currentTimeMillis() + ".db");
        File temporary = snapshot();
        try { copy(temporary, safetyFile); }
        finally { temporary.delete(); }
        if (!isShopDatabase(safetyFile)) throw new IOException("فشل التحقق من نسخة الأمان؛ لم يتغير شيء");
        File[] old = directory.listFiles((parent, name) ->
                name.matches("before-(restore|reset)-[0-9]+\\.db"));
        if (old != null) {
            Arrays.sort(old, (left, right) ->
                    Long.compare(right.lastModified(), left.lastModified()));
            for (int index = 6; index < old.length; index++) old[index].delete();
        }
        return safetyFile;
    }

    /**
     * Deletes the database and its side files, then reopens so a fresh store is created and
     * seeded. It returns the safety copy, and on any failure puts that copy back and reopens it.
     */
    public synchronized File reset() throws IOException {
        requireIdle();
        File rollback = safetyCopy("before-reset-");
        context.getSharedPreferences("send_route", Context.MODE_PRIVATE).edit().clear().apply();
        db.close();
        try {
            for (String suffix : new String[] {"", "-wal", "-shm", "-journal"}) {
                File sibling = new File(file(context) + suffix);
                if (sibling.exists() && !sibling.delete()) throw new IOException("تعذر حذف " + sibling.getName());
            }
            open();
            return rollback;
        } catch (Exception error) {
            closeAndClearSides();
            copy(rollback, file(context));
            open();
            throw new IOException("تعذر التصفير؛ بقيت بياناتك السابقة", error);
        }
    }

    static boolean isMtnCash(long profileId) {
        for (long candidate : MTN_CASH) if (candidate == profileId) return true;
        return false;
    }

    /**
     * Rewrites the commands of one carrier's profiles from the profiles.json templates and stores
     * the dealer code. All checks run before any write, and the profile updates and the setting
     * then commit together.
     */
    public synchronized void configureCarrier(
            boolean syrian, int sim, String mainCode, String dealerCode, String cashCode) throws Exception {
        if (sim != 0 && sim != 1) throw new IllegalArgumentException("اختر مكان الشريحة");
        mainCode = Numbers.latin(mainCode == null ? "" : mainCode).trim();
        dealerCode = Numbers.latin(dealerCode == null ? "" : dealerCode).trim();
        cashCode = Numbers.latin(cashCode == null ? "" : cashCode).trim();
        String key = syrian ? "code_syr" : "code_mtn";
        boolean dealerChanged = !dealerCode.equals(carrierCode(syrian));
        JSONArray templates = asset("profiles.json");
        Map<Long, JSONObject> template = new HashMap<>();
        for (int index = 0; index < templates.length(); index++) {
            JSONObject profile = templates.getJSONObject(index);
            template.put(profile.getLong("id"), profile);
        }
        List<Object[]> changes = new ArrayList<>();
        for (long id : syrian ? SYRIATEL : MTN) {
            JSONObject current = profile(id);
            JSONObject base = template.get(id);
            if (!current.has("id") || base == null) continue;
            // MTN cash profiles take cashCode; every other profile takes mainCode.
            String code = !syrian && isMtnCash(id) ? cashCode : mainCode;
            String value = base.optString("value"), balance = base.optString("balance");
            // Looks for the two marker runs in the template. They decide whether the command needs
            // a secret code or a dealer code.
            boolean secret = value.contains("$$$$$") || balance.contains("$$$$$");
            boolean dealer = value.contains("&&&&&") || balance.contains("&&&&&");
            JSONObject values = object("sim", sim);
            // With no code, when there is a secret-code marker, no dealer marker, or no dealer change,
            // only the SIM slot is changed and the current commands are kept.
            if (code.isEmpty() && (secret || !dealer || !dealerChanged)) {
                // The current commands stay; a new dealer code needs a stored secret code.
                if (dealer && dealerChanged && current.optString("value").indexOf('$') < 0) {
                    throw new IllegalArgumentException("\u0627\u0643\u062a\u0628 \u0627\u0644\u0631\u0645\u0632 \u0627\u0644\u0633\u0631\u064a \u0645\u0639 \u0627\u0644\u0643\u0648\u062f \u0627\u0644\u062c\u062f\u064a\u062f \u0644\u064a\u064f\u0637\u0628\u064e\u0651\u0642 \u0639\u0644\u0649 \u0627\u0644\u062e\u062f\u0645\u0627\u062a");
                }
            } else if (dealer && dealerCode.isEmpty()) {
                throw new IllegalArgumentException("أدخل كود الموزع");
            } else {
                // Otherwise both command texts are rebuilt from the template with the new code and
                // dealer code.
                values.put("value", CommandTemplate.configure(value, code, dealerCode));
                values.put("balance", CommandTemplate.configure(balance, code, dealerCode));
            }
            changes.add(new Object[] {id, values});
        }
        db.beginTransaction();
        try {
            for (Object[] change : changes) update("profile", (Long) change[0], (JSONObject) change[1]);
            putSetting(key, dealerCode);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Not ready while any matching profile's command still contains '$' or '&'. For the MTN side
     * only profiles whose cash type matches are checked, and missing profiles are ignored.
     */
    public boolean carrierReady(boolean syrian, boolean cash) {
        for (long id : syrian ? SYRIATEL : MTN) {
            if (!syrian && isMtnCash(id) != cash) continue;
            JSONObject profile = profile(id);
            if (profile.has("id") && (profile.optString("value").contains("$")
                    || profile.optString("value").contains("&"))) return false;
        }
        return true;
    }

    /**
     * Prefers the saved setting. Otherwise it reads the digits captured by the regex from one
     * profile's command text, or returns empty when nothing matches.
     */
    public String carrierCode(boolean syrian) {
        String saved = setting(syrian ? "code_syr" : "code_mtn", "");
        if (!saved.isEmpty()) return saved;
        Matcher match = syrian
                ? Pattern.compile("^\\*150\\*2\\*([0-9]+)\\*[0-9]+\\*1#$")
                        .matcher(profile(6).optString("balance"))
                : Pattern.compile("^\\*160\\*([0-9]+)\\*963p\\*m#$")
                        .matcher(profile(8).optString("value"));
        return match.find() ? match.group(1) : "";
    }

    /**
     * Returns the digit group captured from profile 6's value, or empty text when the pattern does
     * not match.
     */
    public String syriatelPin() {
        Matcher match = Pattern.compile("^\\*150\\*1\\*([0-9]+)\\*1\\*m\\*p\\*p#$")
                .matcher(profile(6).optString("value"));
        return match.find() ? match.group(1) : "";
    }

    /**
     * Reads profile 100003 for cash and profile 4 otherwise, each with its own pattern. It returns
     * empty text when nothing matches.
     */
    public String mtnPin(boolean cash) {
        Matcher match = Pattern.compile(cash ? "^\\*151\\*1\\*([0-9]+)\\*p\\*m#$" : "^\\*150\\*([0-9]+)\\*p\\*m#$")
                .matcher(profile(cash ? 100003 : 4).optString("value"));
        return match.find() ? match.group(1) : "";
    }

    public int carrierSim(boolean syrian) {
        // With no sim value stored, the first branch gives slot 0 and the other slot 1.
        return profile(syrian ? 6 : 4).optInt("sim", syrian ? 0 : 1);
    }

    /**
     * Overwrites the target. The sync before closing makes sure the data is on disk before a
     * verification or rename that relies on it.
     */
    public static void copy(File source, File target) throws IOException {
        try (FileInputStream input = new FileInputStream(source);
                FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[32768];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            output.getFD().sync();
        }
    }

    /**
     * Deletes children before their parent. Any file that cannot be removed throws, so the tree is
     * never reported as gone while part of it remains.
     */
    private static void deleteTree(File target) throws IOException {
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        if (!target.delete()) throw new IOException("تعذر حذف ملف مؤقت");
    }

    /**
     * Returns the notice about the damaged file that open() kept, once: the name is removed from
     * shop_state as it is read. Null when nothing was found damaged.
     */
    static String damagedNotice(Context context) {
        SharedPreferences state = context.getSharedPreferences("shop_state", Context.MODE_PRIVATE);
        String damaged = state.getString("damaged", null);
        if (damaged == null) return null;
        state.edit().remove("damaged").commit();
        return "وُجدت بيانات المحل تالفة، فحُفظت باسم " + damaged
                + " في مجلد البيانات وبدأ المحل ببيانات جديدة. لاسترجاع بياناتك استورد آخر نسخة احتياطية من «صيانة البيانات».";
    }

    /**
     * Reads the customers of a backup, read-only, and returns {customers in the file, new ones}.
     * General customers (the fixed name and the profiles' publicid rows) are not counted. A
     * customer is new when its service exists here and has no customer of the same name. With
     * apply, the new ones are added in one transaction with their name, phone and code only.
     */
    synchronized int[] importCustomers(File backup, boolean apply) throws IOException {
        int[] result = new int[2];
        // Names added in this pass, so a name repeated in the file counts once without apply too.
        Set<String> added = new HashSet<>();
        SQLiteDatabase source = SQLiteDatabase.openDatabase(backup.toString(), null,
                SQLiteDatabase.OPEN_READONLY, corrupted -> { });
        if (apply) db.beginTransaction();
        try (Cursor cursor = source.rawQuery("SELECT name,phone,code,phonecall FROM main"
                + " WHERE name<>'زبون عام' AND id NOT IN"
                + " (SELECT publicid FROM profile WHERE publicid IS NOT NULL)", null)) {
            while (cursor.moveToNext()) {
                result[0]++;
                String name = cursor.getString(0);
                long service = cursor.getLong(3);
                if (cursor.isNull(3) || !profile(service).has("id")) continue;
                if (one("SELECT id FROM main WHERE phonecall=? AND name=? COLLATE NOCASE",
                        String.valueOf(service), name).has("id")
                        || !added.add(service + "\n" + name.toLowerCase(Locale.ROOT))) continue;
                result[1]++;
                if (apply) insert("main", object("name", name,
                        "phone", cursor.isNull(1) ? "" : cursor.getString(1),
                        "code", cursor.isNull(2) ? "" : cursor.getString(2), "phonecall", service));
            }
            if (apply) db.setTransactionSuccessful();
        } finally {
            if (apply) db.endTransaction();
            source.close();
        }
        return result;
    }
}
