/* Stand-in for the ads SDK, which is not rebuilt here: it keeps the calls the app makes and never loads an ad. */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /** Adds a test device; the stand-in has no devices to tell apart. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
