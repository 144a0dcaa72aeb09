package com.syvivio.app;

import android.content.Context;
import android.widget.TextView;
import java.math.BigDecimal;
import java.util.List;
import org.json.JSONObject;

final class ShopTools {
    static final int RED = 0xFFB02A37;
    static final int AMBER = 0xFFB26A00;
    static void showFailedStatus(TextView view) { throw new UnsupportedOperationException(); }
    static int duplicateMinutes(DataStore db) { throw new UnsupportedOperationException(); }
    static void guardDuplicate(MainActivity a, TransferDraft draft, Runnable proceed) { throw new UnsupportedOperationException(); }
    static boolean isLow(JSONObject profile, BigDecimal amount) { throw new UnsupportedOperationException(); }
    static void checkLowBalance(Context context, DataStore db, long profileId, BigDecimal balance) { throw new UnsupportedOperationException(); }
    static Runnable lowBalanceCard(MainActivity a, Runnable onEdit) { throw new UnsupportedOperationException(); }
    static void debtReminder(MainActivity a, long customerId) { throw new UnsupportedOperationException(); }
    static void sendStatement(MainActivity a, long customerId, List<JSONObject> rows) { throw new UnsupportedOperationException(); }
    static void todaySummary(MainActivity a) { throw new UnsupportedOperationException(); }
    static void followUpPage(MainActivity a) { throw new UnsupportedOperationException(); }
    static int followUpCount(DataStore db) { throw new UnsupportedOperationException(); }
    static void dayClosePage(MainActivity a) { throw new UnsupportedOperationException(); }
    static void batchPage(MainActivity a) { throw new UnsupportedOperationException(); }
}
