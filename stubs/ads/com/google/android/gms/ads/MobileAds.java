package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google's ads SDK, which no registry here serves: the ad service is not rebuilt, so
 * initializing it does nothing and no ad is shown.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
