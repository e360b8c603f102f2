/*
 * Lets the user choose the call-screen background for OutService, from a grid of built-in
 * drawables or from a gallery photo cropped to 3:2. Built-in picks store the drawable ID under
 * "Background" and clear "CustomBackground"; gallery picks go through the crop library and
 * handleCropResult, which writes a JPEG to external storage and sets "CustomBackground". Either
 * way the activity opens a screen in the companion themes package and finishes. When readPayload
 * gives no payload, banner and interstitial ads are loaded, and the interstitial is shown on each
 * exit path once loaded.
 */
package com.dorrario.hd.ios.themelightog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SelectBackgroundActivity extends ActionBarActivity {

	/**
	 * Shown in the grid; slot 0 is the gallery icon, which starts photo picking rather than naming
	 * a background.
	 */
	public Integer[] backgroundResIds = { R.drawable.gallery_image_icon,
			R.drawable.background1, R.drawable.background2,
			R.drawable.background3, R.drawable.background4,
			R.drawable.background5, R.drawable.background6,
			R.drawable.background7, R.drawable.background8,
			R.drawable.background9 };

	/**
	 * Indexed by grid position when saving, so it must stay aligned with backgroundResIds; slot 0
	 * is never stored.
	 */
	public Integer[] backgroundChoices = { R.drawable.gallery_image_icon,
			R.drawable.background1, R.drawable.background2,
			R.drawable.background3, R.drawable.background4,
			R.drawable.background5, R.drawable.background6,
			R.drawable.background7, R.drawable.background8,
			R.drawable.background9 };

	InterstitialAd interstitialAd;

	Toolbar toolbar;

	/**
	 * Null means ads are loaded and shown. It comes from the "Payload" extra, or else from the
	 * companion package's preferences.
	 */
	String payload = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_background);

		GridView myGrid = (GridView) findViewById(R.id.myGrid);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Select Background");
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getIntent().hasExtra("Payload")) {
			payload = getIntent().getStringExtra("Payload");
		} else {
			payload = readPayload();
		}

		if (payload == null) {
			MobileAds.initialize(getApplicationContext(),
					"YOUR_ADMOB_APP_ID");

			final AdView adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("YOUR_TEST_DEVICE_ID").build();

			adView.loadAd(adRequest);
			// The banner stays hidden until onAdLoaded shows it, so a failed load leaves no empty
			// space.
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
			interstitialAd.setAdUnitId(getResources().getString(
					R.string.int_ad_unit_id));
			requestInterstitialAd();
		}

		myGrid.setAdapter(new ThemeImageAdapter(this, backgroundResIds));

		myGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {

				// Position 0 asks for any image with request code 0, which onActivityResult uses
				// to send the result to cropping.
				if (position == 0) {

					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(
							Intent.createChooser(intent, "Select Photo"), 0);

				} else {
					SharedPreferences.Editor editor = getSharedPreferences(
							"HDCallScreen", MODE_PRIVATE).edit();
					editor.putInt("Background", backgroundChoices[position]);
					editor.putBoolean("CustomBackground", false);
					editor.commit();
					Intent intent = new Intent();
					ComponentName cn = new ComponentName(
							"com.dorrario.hd.themes",
							"com.dorrario.hd.themes.MessageActivity");
					intent.setComponent(cn);

					startActivity(intent);
					finish();
					// Runs after finish; the interstitial is still shown if it has loaded by then.
					if (payload == null && interstitialAd != null
							&& interstitialAd.isLoaded()) {
						interstitialAd.show();
					}
				}

			}
		});

	}

	/**
	 * Crops to a 3:2 aspect and writes the result to "cropped" in the cache directory, overwriting
	 * any earlier crop.
	 */
	private void startCrop(Uri source) {
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		new Crop(source)
				.output(outputUri)
				.withAspect(3, 2).start(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		// RESULT_ERROR from the crop library is let through so handleCropResult can show its
		// message.
		if (resultCode == Activity.RESULT_OK || resultCode == Crop.RESULT_ERROR) {

			if (resultCode == Activity.RESULT_OK && requestCode == 0) {

				if (result != null)
					startCrop(result.getData());

			} else if (requestCode == Crop.REQUEST_CROP) {

				handleCropResult(resultCode, result);
			}
		}
	}

	/**
	 * On success it decodes the cropped image and saves it as JPEG at quality 50 to the
	 * external-storage path that OutService reads. The flag is set only after the file is written,
	 * so a failed write leaves the previous background choice in place.
	 */
	private void handleCropResult(int resultCode, Intent result) {

		if (resultCode == Activity.RESULT_OK) {

			Bitmap thumbnail;
			try {
				thumbnail = MediaStore.Images.Media.getBitmap(
						this.getContentResolver(), Crop.getOutput(result));
				String path = Environment.getExternalStorageDirectory()
						+ "/HDCALLBGLIGHT.jpg";
				File file = new File(path);
				FileOutputStream ostream = new FileOutputStream(file);
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, ostream);
				ostream.flush();
				ostream.close();
				SharedPreferences.Editor editor = getSharedPreferences(
						"HDCallScreen", MODE_PRIVATE).edit();
				editor.putBoolean("CustomBackground", true);
				editor.commit();
				Intent intent = new Intent();
				ComponentName cn = new ComponentName("com.dorrario.hd.themes",
						"com.dorrario.hd.themes.MessageActivity");
				intent.setComponent(cn);
				startActivity(intent);
				finish();
				if (payload == null && interstitialAd != null
						&& interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void requestInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("YOUR_TEST_DEVICE_ID").build();

		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Reads "Payload" from the companion package's "CallScreenDesignIN" preferences; it returns
	 * null, and ads are then shown, when that package is not installed or the key is missing.
	 */
	public String readPayload() {
		SharedPreferences sharedPreferences = null;
		try {
			sharedPreferences = getApplicationContext().createPackageContext(
					"com.dorrario.hd.themes", Context.CONTEXT_IGNORE_SECURITY)
					.getSharedPreferences("CallScreenDesignIN", MODE_PRIVATE);
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(getApplicationContext(), "Something wrong",
					Toast.LENGTH_SHORT).show();
		}

		if (sharedPreferences == null) {
			return null;
		}
		return sharedPreferences.getString("Payload", null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Both exit paths show a loaded interstitial and then finish.
			if (payload == null && interstitialAd != null
					&& interstitialAd.isLoaded()) {
				interstitialAd.show();
			}
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		if (payload == null && interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
		finish();
	}

}
