package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the Mobile Ads SDK entry point (not served here): initialising does nothing. */
public final class MobileAds {
    public static void initialize(Context context) {
    }
}
