/*
 * Stand-in for the Google Mobile Ads SDK (an ad service; the served SDK does not resolve here).
 * A plain stand-in: initialising reports completion at once, and no ad is ever served.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Completes at once with a null status; the SDK completes later with a real status object.
        listener.onInitializationComplete(null);
    }
}
