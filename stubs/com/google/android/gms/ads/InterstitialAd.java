/* Stand-in for the ads SDK, which is not rebuilt here: it keeps the calls the app makes and never loads an ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * This requests nothing here, unlike the SDK's loadAd.
     */
    public void loadAd(AdRequest adRequest) {
    }

    /** Whether an ad has loaded: never here. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad; there is none here. */
    public void show() {
    }
}
