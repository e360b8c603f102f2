/* Stand-in for the ads SDK, which is not rebuilt here: it keeps the calls the app makes and never loads an ad. */
package com.google.android.gms.ads;

public class VideoController {

    public static abstract class VideoLifecycleCallbacks {
        /** Told when a video ends, which never happens here. */
        public void onVideoEnd() {
        }
    }

    /**
     * Drops the callbacks, where the SDK keeps them.
     */
    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }
}
