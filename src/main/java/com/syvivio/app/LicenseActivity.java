package com.syvivio.app;

import android.app.Activity;

public final class LicenseActivity extends Activity {
}
