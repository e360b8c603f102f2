/* Stand-in for the ads SDK, which is not rebuilt here: it keeps the calls the app makes and never loads an ad. */
package com.google.android.gms.ads;

public class VideoOptions {

    public static class Builder {
        /** Sets whether videos start muted. */
        public Builder setStartMuted(boolean startMuted) {
            // Ignores the flag, unlike the SDK.
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
