/*
 * Shows a details text and a single button, loads banner, native express and interstitial ads, and
 * checks whether the companion theme package is installed. When that package is present, onCreate
 * disables this activity's own component and relabels the button. The click handler then branches
 * on the button's current text: "DOWNLOAD NOW" opens the store listing, and any other label
 * launches the theme activity inside the companion package. After either action an interstitial is
 * shown if one has finished loading. The interstitialAd field must be created and given its unit
 * id before loadInterstitialAd() runs, since that method calls into it.
 */
package com.dorrario.hd.ios.themelightog;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;

public class MainActivity extends AppCompatActivity {

    private PackageManager packageManager = null;
    Button downloadButton;
    TextView detailsText;
    LinearLayout callIconLayout;
    Toolbar toolbar;
    InterstitialAd interstitialAd;
    VideoController videoController;

    /**
     * Success is judged only by whether getPackageInfo throws NameNotFoundException; the returned
     * info and the GET_ACTIVITIES flag play no part in the result.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds a request marked with a test device id and starts loading into the shared
     * interstitialAd field, which is null until onCreate assigns it.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("9C95A29767A5FB48B1091A39E63EC86D").build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(toolbar);

        callIconLayout = (LinearLayout) findViewById(R.id.lout_call_icon_dependency);
        downloadButton = (Button) findViewById(R.id.btn_download);
        detailsText = (TextView) findViewById(R.id.txt_details);

        final NativeExpressAdView nativeAdView = (NativeExpressAdView) findViewById(R.id.NativeadView);
        nativeAdView.loadAd(new AdRequest.Builder().addTestDevice("9C95A29767A5FB48B1091A39E63EC86D").build());
        // Starts hidden and only the listener's onAdLoaded() callback makes it visible, so after a failed
        // load it stays GONE and takes no space.
        nativeAdView.setVisibility(View.GONE);

        nativeAdView.setVideoOptions(new VideoOptions.Builder()
                .setStartMuted(true)
                .build());

        // The controller comes from the native ad view, and its only callback logs when video
        // playback finishes.
        videoController = nativeAdView.getVideoController();

        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                Log.d("Ads", "Video playback is finished.");
                super.onVideoEnd();
            }
        });

        nativeAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                nativeAdView.setVisibility(View.VISIBLE);
            }
        });

        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.ad_app_id));

        final AdView adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().addTestDevice("9C95A29767A5FB48B1091A39E63EC86D").build());
        // Same pattern as the native ad: hidden until onAdLoaded() fires in the listener below.
        adView.setVisibility(View.GONE);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.int_ad_unit_id));

        loadInterstitialAd();

        // Stored in the field so the same manager serves both the install check and the component
        // change below.
        packageManager = getPackageManager();
        if (isPackageInstalled("com.dorrario.hd.themes", packageManager)) {
            // Hide this launcher entry once the main theme app is present
            ComponentName componentName = new ComponentName(this, MainActivity.class);
            // DONT_KILL_APP keeps this process alive after the component is disabled, so the text
            // and button changes that follow still reach the screen.
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            detailsText.setText("Thank you for download theme for call screen. For apply this theme to call screen please open Call Screen > Call Screen Theme > INSTALLED Tab and select theme. **Note : App icon will hide automatically from launcher.");
            downloadButton.setText("Open Call Screen Theme");
        }

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The match ignores case, so any label other than DOWNLOAD NOW, including the one
                // set when the package is installed, goes to the else branch.
                if (downloadButton.getText().toString().equalsIgnoreCase("DOWNLOAD NOW")) {
                    try {
                        // The market: scheme needs a store app to handle it; if none exists,
                        // ActivityNotFoundException triggers the fallback to the web URL.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorrario.hd.themes")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dorrario.hd.themes")));
                    }

                    // Shown only when isLoaded() reports true; otherwise the click goes on without an ad.
                    if(interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                } else {
                    Intent themeIntent = new Intent();
                    // An explicit component targets one activity by package and class name instead
                    // of resolving an action.
                    themeIntent.setComponent(new ComponentName("com.dorrario.hd.themes", "com.dorrario.hd.themes.ThemeActivity"));
                    // FLAG_ACTIVITY_NEW_TASK starts the target in its own task rather than on top
                    // of this activity's stack.
                    themeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    themeIntent.putExtra("SelectTheme", true);
                    startActivity(themeIntent);

                    if(interstitialAd != null && interstitialAd.isLoaded()){
                        interstitialAd.show();
                    }
                }
            }
        });
    }

}
