/* Stand-in for the ads SDK, which is not rebuilt here: it keeps the calls the app makes and never loads an ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Initializes the ads SDK; the stand-in has nothing to set up. */
    public static void initialize(Context context, String appId) {
    }
}
