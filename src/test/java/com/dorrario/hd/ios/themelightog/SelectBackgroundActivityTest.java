/*
 * Robolectric tests for SelectBackgroundActivity's background picker. open() builds the activity
 * with an optional Payload extra, which decides whether ads are set up, and tap() clicks a grid
 * tile the way a user would. Picking a built-in tile or a cropped gallery photo must save the
 * choice to the HDCallScreen preferences, open MessageActivity and finish the picker.
 */
package com.dorrario.hd.ios.themelightog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SelectBackgroundActivityTest {

	private SelectBackgroundActivity open(String payload) {
		Intent intent = new Intent();
		if (payload != null) {
			intent.putExtra("Payload", payload);
		}
		return Robolectric.buildActivity(SelectBackgroundActivity.class, intent).setup().get();
	}

	private void tap(SelectBackgroundActivity activity, int position) {
		GridView grid = (GridView) activity.findViewById(R.id.myGrid);
		// performItemClick needs a view, so the tile is built through the adapter's own getView
		// with no recycled view, and position is passed as the id too.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	private void assertMessageActivityOpened(Activity activity) {
		assertEquals("com.dorrario.hd.themes.MessageActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backgroundTileIsStoredAndMessageScreenOpens() {
		SelectBackgroundActivity activity = open("paid");
		GridView grid = (GridView) activity.findViewById(R.id.myGrid);
		// There are ten tiles with the gallery icon first: position 0 opens the photo picker, and
		// tile 4 is expected to map to background4.
		assertEquals(10, grid.getAdapter().getCount());
		assertEquals(R.drawable.gallery_image_icon, grid.getAdapter().getItem(0));

		tap(activity, 4);
		SharedPreferences prefs = activity.getSharedPreferences("HDCallScreen", Activity.MODE_PRIVATE);
		assertEquals(R.drawable.background4, prefs.getInt("Background", 0));
		// The default of true makes the test fail if CustomBackground was never written, not only
		// if it was written as true.
		assertFalse(prefs.getBoolean("CustomBackground", true));
		assertMessageActivityOpened(activity);
	}

	@Test
	public void galleryPhotoIsCroppedAndSavedAsCustomBackground() throws IOException {
		SelectBackgroundActivity activity = open("paid");
		tap(activity, 0);
		// Tile 0 starts a chooser with request code 0, and the real GET_CONTENT intent sits inside
		// it as EXTRA_INTENT.
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0, chooser.requestCode);
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		File picked = new File(activity.getCacheDir(), "picked.png");
		ImageIO.write(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB), "png", picked);
		// Feeds the picked file back as the chooser's result, which must lead straight to a crop
		// request.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(Crop.REQUEST_CROP, crop.requestCode);
		assertEquals(Uri.fromFile(picked), crop.intent.getData());
		// The 3:2 aspect matches the 90 by 60 test images, and the crop is written to the cache
		// file named cropped.
		assertEquals(3, crop.intent.getIntExtra("aspect_x", 0));
		assertEquals(2, crop.intent.getIntExtra("aspect_y", 0));
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(Uri.fromFile(new File(activity.getCacheDir(), "cropped")), output);

		// Writes the cropped image where the crop screen would have, because Robolectric only
		// records started activities and does not run them.
		ImageIO.write(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath()));
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

		File saved = new File(Environment.getExternalStorageDirectory(), "HDCALLBGLIGHT.jpg");
		try (FileInputStream in = new FileInputStream(saved)) {
			// 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG from the crop must have been
			// re-encoded as JPEG.
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}
		assertTrue(activity.getSharedPreferences("HDCallScreen", Activity.MODE_PRIVATE).getBoolean("CustomBackground", false));
		assertMessageActivityOpened(activity);
	}

	@Test
	public void adsOnlyWithoutPayloadAndUpAndBackClose() {
		SelectBackgroundActivity paid = open("paid");
		assertNull(paid.interstitialAd);
		// The Up arrow arrives as android.R.id.home and must finish the activity, just as back
		// does below.
		shadowOf(paid).clickMenuItem(android.R.id.home);
		assertTrue(paid.isFinishing());

		SelectBackgroundActivity unpaid = open(null);
		// No Payload extra is the unpaid case: the activity shows a warning toast but carries on,
		// and only then does it create an interstitial.
		assertEquals("Something wrong", ShadowToast.getTextOfLatestToast());
		assertNull(unpaid.payload);
		assertNotNull(unpaid.interstitialAd);
		unpaid.onBackPressed();
		assertTrue(unpaid.isFinishing());
	}
}
