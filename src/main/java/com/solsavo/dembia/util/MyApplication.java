/*
 * Initializes the Mobile Ads SDK with the app ID from resources when the application process
 * starts.
 */
package com.solsavo.dembia.util;

import android.app.Application;

import com.solsavo.dembia.R;
import com.google.android.gms.ads.MobileAds;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, getString(R.string.admob_app_id));
    }
}
