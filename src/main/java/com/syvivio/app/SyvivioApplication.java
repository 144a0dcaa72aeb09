/*
 * Passes the application instance to LicenseManager.init when the Android process starts.
 */
package com.syvivio.app;

import android.app.Application;

public final class SyvivioApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        LicenseManager.init(this);
    }
}
