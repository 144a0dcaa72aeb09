package com.syvivio.app;

import android.content.Context;

final class MaintenanceService {
    static void schedule(Context context) { }
    static void backupSoon(Context context) { }
    static String folderIssue(Context context) { return ""; }
}
