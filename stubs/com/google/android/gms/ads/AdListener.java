/* Stand-in for the ads SDK, which is not rebuilt here: it keeps the calls the app makes and never loads an ad. */
package com.google.android.gms.ads;

public class AdListener {
    /** Told when an ad has loaded, which never happens here. */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
