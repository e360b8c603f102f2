/*
 * Robolectric tests of MainActivity's launch screen. They check the labels it shows, the hidden ad
 * views, where the download button sends the user, and how the screen changes when the package
 * com.dorrario.hd.themes is installed. Each test builds a fresh activity through launch().
 * Whatever is set on the application's package manager beforehand therefore decides which path the
 * activity takes.
 */
package com.dorrario.hd.ios.themelightog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the activity with no intent and drives it to resumed, so any package or resolve data
     * must be set before this is called.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensWithTitleDetailsAndDownloadButtonAndHiddenAds() {
        MainActivity activity = launch();
        assertEquals("Call Screen Theme Light", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertTrue(((TextView) activity.findViewById(R.id.txt_details)).getText().toString().contains("Call Screen"));
        assertEquals("DOWNLOAD NOW", ((Button) activity.findViewById(R.id.btn_download)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.NativeadView).getVisibility());
    }

    @Test
    public void downloadOpensStoreListingElseWebListing() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent
        // that nothing resolves. At first only the web URI resolves, so the click must land on the
        // web listing.
        application.checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dorrario.hd.themes"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());

        MainActivity activity = launch();
        activity.findViewById(R.id.btn_download).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Once the market URI resolves as well, the same button is expected to prefer it over the
        // web listing.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorrario.hd.themes"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        activity.findViewById(R.id.btn_download).performClick();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void withMainAppInstalledHidesLauncherEntryAndOpensThemeScreen() {
        PackageInfo mainApp = new PackageInfo();
        mainApp.packageName = "com.dorrario.hd.themes";
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // Installing a package with this name puts the activity on its installed-app path, which
        // the following asserts read from the labels and the component setting.
        shadowOf(packageManager).installPackage(mainApp);

        MainActivity activity = launch();
        // The activity is expected to disable its own component, which takes it off the launcher.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                packageManager.getComponentEnabledSetting(new ComponentName(activity, MainActivity.class)));
        assertTrue(((TextView) activity.findViewById(R.id.txt_details)).getText().toString().startsWith("Thank you"));
        Button button = (Button) activity.findViewById(R.id.btn_download);
        assertEquals("Open Call Screen Theme", button.getText().toString());

        button.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.dorrario.hd.themes.ThemeActivity", started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("SelectTheme", false));
        // Masking with FLAG_ACTIVITY_NEW_TASK checks that bit alone, so other flags on the intent
        // cannot fail the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
