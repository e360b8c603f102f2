/*
 * Starts MainActivity under Robolectric with the same MAIN/LAUNCHER intent a home screen sends. It
 * then prints the toolbar title, the details text and the button label instead of asserting on
 * them.
 */
package com.dorrario.hd.ios.themelightog;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Opens MainActivity as the launcher does and prints what the screen shows.
 * Run it with the README's start command; it is an example, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() drives the activity through create, start and resume, so the views read below
        // are already inflated and filled in.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Details: " + ((TextView) activity.findViewById(R.id.txt_details)).getText());
        System.out.println("Button:  " + ((Button) activity.findViewById(R.id.btn_download)).getText());
    }
}
