/*
 * Stand-in for the Google Mobile Ads SDK's banner view (an ad service; the served SDK does not
 * resolve here). A plain stand-in: an empty view that never loads an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing, so the listener never hears onAdLoaded or onAdFailedToLoad, unlike the SDK.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }
}
