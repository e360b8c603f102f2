/*
 * Shows an outgoing-call screen as a system overlay window and keeps it in step with the call.
 * onCreate builds the window parameters, inflates both layouts and attaches the full-screen one;
 * onStartCommand, which always runs after it, fills in the number, contact name, photo and
 * background and starts the timer. onClick drives decline, speaker, mute and the swap between the
 * full screen and a status-bar-height strip; backLayoutShown records which of the two views is
 * attached. The call ends either through the decline button or when CallStateListener reports
 * IDLE, and both paths reset audio and end in removeCallViews, which is also reached from
 * onDestroy.
 */
package com.dorrario.hd.ios.themelightog;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.image.blur.BlurUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OutService extends Service implements OnClickListener,
		OnKeyListener {

	/**
	 * Only one of these is attached to the window manager at a time; backLayoutShown says which,
	 * and removeCallViews nulls both once the attached one is removed.
	 */
	View mainLayout, backLayout;

	String phoneNumber, contactName;

	ImageView muteButton, speakerButton, declineButton, contactImage,
			backgroundImage;

	TextView numberText, nameText;

	Chronometer callTimer;

	SharedPreferences prefs;

	private WindowManager windowManager;

	private LayoutParams mainParams, backParams;

	/**
	 * Read from the "CallBack" extra; when true, declining the call starts a component in the
	 * companion themes package with the number and name.
	 */
	Boolean callBackEnabled = true;

	/**
	 * backLayoutShown is true while the status-bar strip is attached in place of the full screen;
	 * numberFormat and backPressEnabled come from the start intent's extras.
	 */
	Boolean backLayoutShown = false, numberFormat = false, backPressEnabled = false;

	RelativeLayout tapToBackLayout;

	ImageView defaultButton;

	Handler handler;

	CallStateListener callStateListener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Returns the display name of the first contact that matches the number through PhoneLookup,
	 * or null when the cursor is null or empty.
	 */
	public static String getContactName(Context context, String number) {
		String name = null;
		Uri lookupUri = Uri.withAppendedPath(
				PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(lookupUri,
				new String[] { "display_name" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(cursor.getColumnIndex("display_name"));
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return name;
	}

	/**
	 * Builds "(AAA)BBB-CCCC" by cutting at fixed offsets from the end; e.g. "1234567890" becomes
	 * "123456-7890", then "123)456-7890", then "(123)456-7890", and "11234567890" gives
	 * "1(123)456-7890". A number with fewer than 10 characters gives a negative substring index
	 * and a null one throws; either exception is caught, and because number is reassigned only in
	 * the last step, it comes back unchanged.
	 */
	public static String formatNumber(String number) {
		String formatted;
		try {
			formatted = number.substring(0, number.length() - 4) + "-"
					+ number.substring(number.length() - 4, number.length());
			formatted = formatted.substring(0, formatted.length() - 8) + ")"
					+ formatted.substring(formatted.length() - 8, formatted.length());
			number = formatted.substring(0, formatted.length() - 12) + "("
					+ formatted.substring(formatted.length() - 12, formatted.length());
		} catch (Exception e) {
			Log.i("Failed", "Number convert failed " + e);
		}
		return number;
	}

	/**
	 * Handles clicks from the mute, speaker, decline and default buttons on the main layout and
	 * from the tap-to-back strip.
	 */
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btn_call_decline:

			// end the call through the hidden ITelephony interface
			TelephonyManager tm = (TelephonyManager) getApplicationContext()
					.getSystemService(Context.TELEPHONY_SERVICE);

			try {
				Class c = null;
				try {
					// A null class or method from a failed step makes the next call throw a
					// NullPointerException, which the outer catch handles, so a failed lookup
					// skips the rest of the reflection chain.
					c = Class.forName(tm.getClass().getName());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				Method m = null;
				try {
					m = c.getDeclaredMethod("getITelephony");
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				m.setAccessible(true);
				Object telephonyService = null;
				try {
					telephonyService = m.invoke(tm);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				try {
					c = Class.forName(telephonyService.getClass().getName());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				try {
					m = c.getDeclaredMethod("endCall");
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				m.setAccessible(true);
				try {
					m.invoke(telephonyService);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				// no phone service, or no way to end the call through it
				e.printStackTrace();
			}

			try {
				// Waits 500 ms and then resets speaker, mute and audio mode, so the next call does
				// not start with the speaker on or the microphone muted.
				Thread.sleep(500);
			} catch (InterruptedException e) {

			}
			AudioManager callDecAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			callDecAudioManager.setSpeakerphoneOn(false);
			callDecAudioManager.setMicrophoneMute(false);
			callDecAudioManager.setMode(AudioManager.MODE_NORMAL);

			// Removes the overlay before stopSelf; onDestroy calls removeCallViews again, which
			// does nothing because both views are already null.
			removeCallViews();

			this.stopSelf();

			if (callBackEnabled) {

				// The intent carries the dialled number and the contact name, which is null when
				// no contact matched.
				ComponentName cn = new ComponentName("com.dorrario.hd.themes",
						"com.dorrario.hd.themes.ServiceCallBackActivity");
				Intent intent = new Intent();
				intent.setComponent(cn);
				intent.putExtra("Number", phoneNumber);
				intent.putExtra("Name", contactName);
				startService(intent);

			}

			Log.i("LOG", "Button Decline");
			break;
		case R.id.btn_speaker:
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {

			}
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (!audioManager.isSpeakerphoneOn()) {
				// The mode is set to MODE_IN_CALL before the speaker is turned on, and put back to
				// MODE_NORMAL after turning it off; the icon is swapped to match the new state.
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				audioManager.setSpeakerphoneOn(true);
				Bitmap speaker_full = ((BitmapDrawable) getResources()
						.getDrawable(R.drawable.ic_speaker_select)).getBitmap();
				speakerButton.setImageBitmap(speaker_full);
			} else {
				audioManager.setSpeakerphoneOn(false);
				audioManager.setMode(AudioManager.MODE_NORMAL);
				Bitmap speaker_empty = ((BitmapDrawable) getResources()
						.getDrawable(R.drawable.ic_speaker_normal)).getBitmap();
				speakerButton.setImageBitmap(speaker_empty);
			}
			break;

		case R.id.btn_call_default:
			// Swaps the full-screen overlay for the status-bar-height strip, so the rest of the
			// screen can be used during the call.
			tapToBackLayout.setVisibility(View.VISIBLE);
			windowManager.removeView(mainLayout);
			windowManager.addView(backLayout, backParams);
			backLayoutShown = true;
			break;

		case R.id.TapToBackLayout:
			tapToBackLayout.setVisibility(View.GONE);
			// The main view is added back before the strip is removed, so the call screen is
			// re-attached before the strip goes away.
			windowManager.addView(mainLayout, mainParams);
			windowManager.removeView(backLayout);
			backLayoutShown = false;
			break;

		case R.id.btn_mute:
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {

			}
			AudioManager mutemanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Same toggle pattern as the speaker: set the mode and mute together, then change the
			// icon to match.
			if (!mutemanager.isMicrophoneMute()) {

				mutemanager.setMode(AudioManager.MODE_IN_CALL);
				mutemanager.setMicrophoneMute(true);
				Bitmap mute_full = ((BitmapDrawable) getResources()
						.getDrawable(R.drawable.ic_mute_select)).getBitmap();
				muteButton.setImageBitmap(mute_full);

			} else {
				mutemanager.setMicrophoneMute(false);
				mutemanager.setMode(AudioManager.MODE_NORMAL);
				Bitmap mute_empty = ((BitmapDrawable) getResources()
						.getDrawable(R.drawable.ic_mute_normal)).getBitmap();
				muteButton.setImageBitmap(mute_empty);
			}
			break;

		}

	}

	/**
	 * Looks up the contact ID for phoneNumber, sets the contact photo and picks the background. A
	 * blurred copy of the photo is used when blur is on and a photo exists; otherwise the cropped
	 * file from external storage is used when CustomBackground is set, otherwise the drawable ID
	 * stored under "Background", which defaults to background6.
	 */
	private void loadCallImages() {
		Log.i("incoming number down", phoneNumber + "");

		try {
			Uri photo_uri = Uri.withAppendedPath(
					PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));
			Cursor cur = getContentResolver()
					.query(photo_uri,
							new String[] { PhoneLookup.DISPLAY_NAME,
									PhoneLookup._ID }, null, null, null);

			String userIdStr = "";
			// The ID stays empty when no contact matches, and then only the background is set;
			// contactImage keeps the image from the layout.
			if (cur != null && cur.moveToFirst()) {
				cur.moveToFirst();
				userIdStr = cur.getString(cur.getColumnIndex(PhoneLookup._ID));
			}
			if (cur != null) {
				cur.close();
			}

			if (userIdStr != "") {
				Long userId = Long.parseLong(userIdStr);
				InputStream input = openContactPhoto(userId);
				// openContactPhoto returns null when the contact has no display photo, so the
				// unknown-contact icon is shown instead.
				if (input != null) {
					Bitmap image = BitmapFactory.decodeStream(input);
					Log.e("bitmap", image + "");
					contactImage.setImageBitmap(image);

					if (isBlurPhoto(getApplicationContext())) {

						backgroundImage.setImageDrawable(null);
						// BlurUtil.blur is called with 30 as its second argument.
						backgroundImage.setImageBitmap(BlurUtil.blur(image, 30));

					} else {

						if (isCustomBackground(getApplicationContext())) {

							// This is the same path that SelectBackgroundActivity writes its
							// cropped JPEG to.
							String path = Environment
									.getExternalStorageDirectory()
									+ "/HDCALLBGLIGHT.jpg";
							System.out.println("path " + path);
							Bitmap bm = BitmapFactory.decodeFile(path);

							backgroundImage.setImageBitmap(bm);

						} else {

							prefs = PreferenceManager
									.getDefaultSharedPreferences(getApplicationContext());
							prefs = getSharedPreferences("HDCallScreen",
									Context.MODE_PRIVATE);
							int backgroundResId = prefs.getInt("Background",
									R.drawable.background6);
							Log.i("Image", backgroundResId + "");
							backgroundImage.setImageResource(backgroundResId);

						}

					}

				} else {
					contactImage.setImageResource(R.drawable.ic_unknown);

					if (isCustomBackground(getApplicationContext())) {

						String path = Environment
								.getExternalStorageDirectory()
								+ "/HDCALLBGLIGHT.jpg";
						System.out.println("path " + path);
						Bitmap bm = BitmapFactory.decodeFile(path);

						backgroundImage.setImageBitmap(bm);

					} else {

						prefs = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						prefs = getSharedPreferences("HDCallScreen",
								Context.MODE_PRIVATE);
						int backgroundResId = prefs.getInt("Background",
								R.drawable.background6);
						Log.i("Image", backgroundResId + "");
						backgroundImage.setImageResource(backgroundResId);

					}

				}
				if (input != null) {
					input.close();
				}
			} else {
				if (isCustomBackground(getApplicationContext())) {

					String path = Environment.getExternalStorageDirectory()
							+ "/HDCALLBGLIGHT.jpg";
					System.out.println("path " + path);
					Bitmap bm = BitmapFactory.decodeFile(path);

					backgroundImage.setImageBitmap(bm);

				} else {

					prefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					prefs = getSharedPreferences("HDCallScreen",
							Context.MODE_PRIVATE);
					int backgroundResId = prefs.getInt("Background", R.drawable.background6);
					Log.i("Image", backgroundResId + "");
					backgroundImage.setImageResource(backgroundResId);

				}

			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
			if (isCustomBackground(getApplicationContext())) {

				String path = Environment.getExternalStorageDirectory()
						+ "/HDCALLBGLIGHT.jpg";
				System.out.println("path " + path);
				Bitmap bm = BitmapFactory.decodeFile(path);

				backgroundImage.setImageBitmap(bm);

			} else {

				prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				prefs = getSharedPreferences("HDCallScreen",
						Context.MODE_PRIVATE);
				int backgroundResId = prefs.getInt("Background", R.drawable.background6);
				Log.i("Image", backgroundResId + "");
				backgroundImage.setImageResource(backgroundResId);

			}

		}
	}

	/**
	 * Returns 0 when the platform has no status_bar_height dimension; the value becomes the height
	 * of the strip window in backParams.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Opens the contact's display photo through ContactsContract; an IOException, raised when
	 * there is no such photo, makes it return null.
	 */
	public InputStream openContactPhoto(long id) {
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
		Uri photoUri = Uri.withAppendedPath(uri, Contacts.Photo.DISPLAY_PHOTO);
		InputStream inputStream = null;
		try {
			inputStream = getContentResolver().openAssetFileDescriptor(
					photoUri, "r").createInputStream();
		} catch (IOException e) {
			// the contact has no display photo
		}
		return inputStream;
	}

	/**
	 * Registered in onCreate after a 2-second delay; IDLE means the call has ended, so audio is
	 * reset and the service stops itself, which removes the overlay through onDestroy.
	 */
	public class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				Log.d("DEBUG", "IDLE" + incomingNumber);
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audioManager.setSpeakerphoneOn(false);
				audioManager.setMicrophoneMute(false);
				audioManager.setMode(AudioManager.MODE_NORMAL);
				OutService.this.stopSelf();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.d("DEBUG", "OFFHOOK" + incomingNumber);
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.d("DEBUG", "RINGING" + incomingNumber);
				break;
			}
		}
	}

	/**
	 * Returns true once a cropped custom image has been saved; SelectBackgroundActivity clears the
	 * flag when a built-in background is chosen.
	 */
	public boolean isCustomBackground(Context context) {

		PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences preferences = getSharedPreferences("HDCallScreen",
				Context.MODE_PRIVATE);

		return preferences.getBoolean("CustomBackground", false);
	}

	/**
	 * Reads the "prefanimation" string as an int, default "0"; a value that is not a number throws
	 * NumberFormatException from onCreate.
	 */
	public int getAnimationStyle(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences preferences = getSharedPreferences(
				"PrefCallscreenThemeLight", Context.MODE_MULTI_PROCESS);

		return Integer.parseInt(preferences.getString("prefanimation", "0"));
	}

	/**
	 * Removes whichever view is attached and nulls both views, so a second call, such as from
	 * onDestroy after a decline, does nothing.
	 */
	public void removeCallViews() {

		if (backLayoutShown) {
			if (backLayout != null && windowManager != null) {
				windowManager.removeView(backLayout);
				backLayout = null;
				mainLayout = null;
			}
		} else {
			if (mainLayout != null && windowManager != null) {
				windowManager.removeView(mainLayout);
				mainLayout = null;
				backLayout = null;
			}
		}

	}

	/**
	 * Defaults to true when the preference has never been written.
	 */
	public boolean isFullscreen(Context context) {

		PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences preferences = getSharedPreferences(
				"PrefCallscreenThemeLight", Context.MODE_MULTI_PROCESS);
		return preferences.getBoolean("preffullscreen", true);
	}

	public boolean isBlurPhoto(Context context) {

		PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences preferences = getSharedPreferences(
				"PrefCallscreenThemeLight", Context.MODE_MULTI_PROCESS);

		return preferences.getBoolean("prefblurphoto", false);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i("OnCreate", "Called");

		// Both branches make a TYPE_SYSTEM_ERROR overlay that shows over the lock screen, turns
		// the screen on and dismisses the keyguard. The true branch adds FLAG_LAYOUT_IN_SCREEN and
		// the false branch adds FLAG_FULLSCREEN.
		if (isFullscreen(getApplicationContext())) {
			mainParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
					PixelFormat.TRANSLUCENT);
		} else {
			mainParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
					PixelFormat.TRANSLUCENT);
		}

		mainParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		// The strip is full width and one status bar high, pinned to the top; it is not focusable,
		// so key input passes to whatever is beneath it.
		backParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				getStatusBarHeight(), WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,

				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		backParams.gravity = Gravity.TOP;

		backParams.x = 0;
		backParams.y = 0;

		backParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		Log.i("mLayoutParams", "Done");

		windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

		LayoutInflater inflater = LayoutInflater.from(this);
		mainLayout = inflater.inflate(R.layout.activity_outgoing_layout1, null);
		backLayout = inflater.inflate(R.layout.activity_outgoing_layout_back,
				null);

		Log.i("mWindowManager", "Done");

		// The main view must be focusable to receive the back key in onKey.
		mainLayout.setOnKeyListener(this);
		mainLayout.setFocusable(true);
		mainLayout.setFocusableInTouchMode(true);

		muteButton = (ImageView) mainLayout.findViewById(R.id.btn_mute);
		speakerButton = (ImageView) mainLayout.findViewById(R.id.btn_speaker);
		declineButton = (ImageView) mainLayout
				.findViewById(R.id.btn_call_decline);

		contactImage = (ImageView) mainLayout.findViewById(R.id.img_contact);

		backgroundImage = (ImageView) mainLayout
				.findViewById(R.id.img_background);

		defaultButton = (ImageView) mainLayout
				.findViewById(R.id.btn_call_default);

		tapToBackLayout = (RelativeLayout) backLayout
				.findViewById(R.id.TapToBackLayout);

		callTimer = (Chronometer) mainLayout.findViewById(R.id.txt_contact_sec);

		numberText = (TextView) mainLayout
				.findViewById(R.id.txt_contact_number);

		nameText = (TextView) mainLayout.findViewById(R.id.txt_contact_name);

		declineButton.setOnClickListener(this);
		declineButton.setOnClickListener(this);
		muteButton.setOnClickListener(this);
		speakerButton.setOnClickListener(this);
		tapToBackLayout.setOnClickListener(this);
		defaultButton.setOnClickListener(this);

		// phoneNumber is still null here because it is only set in onStartCommand, so this always
		// logs "null".
		Log.i("NameSet", phoneNumber + "");

		// Values 0 to 4 pick a platform window animation; any other value falls back to the
		// activity animation.
		switch (getAnimationStyle(getApplicationContext())) {
		case 0:
			mainParams.windowAnimations = android.R.style.Animation_Activity;
			break;
		case 1:
			mainParams.windowAnimations = android.R.style.Animation_Toast;
			break;
		case 2:
			mainParams.windowAnimations = android.R.style.Animation_Dialog;
			break;
		case 3:
			mainParams.windowAnimations = android.R.style.Animation_Translucent;
			break;
		case 4:
			mainParams.windowAnimations = android.R.style.Animation_InputMethod;
			break;
		default:
			mainParams.windowAnimations = android.R.style.Animation_Activity;
			break;
		}

		windowManager.addView(mainLayout, mainParams);

		handler = new Handler();

		// Registering a call-state listener reports the current state at once. An IDLE report
		// before the outgoing call goes off-hook would stop the service, and the 2-second delay
		// gives the call time to go off-hook first.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				callStateListener = new CallStateListener();
				TelephonyManager mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				mTM.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

			}
		}, 2000);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops the pending registration, if it has not run yet, so no listener is registered
		// after the service is gone.
		handler.removeCallbacksAndMessages(null);
		if (callStateListener != null) {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
					.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		}

		removeCallViews();
		Log.i("Service", "onDestroy");

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Removes the overlay but does not stop the service; returning false lets the key event
		// continue to other handlers.
		if (keyCode == KeyEvent.KEYCODE_BACK && backPressEnabled) {

			removeCallViews();
		}
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Bundle.getBoolean gives false for a missing key, so callBackEnabled turns false when
		// extras exist but carry no "CallBack" entry. A null intent keeps the earlier flags and
		// uses a placeholder number.
		if (intent != null && intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			phoneNumber = extras.getString("OutNumber");
			numberFormat = extras.getBoolean("NumberFormat");
			backPressEnabled = extras.getBoolean("Backpress");
			callBackEnabled = extras.getBoolean("CallBack");
		} else {
			phoneNumber = "0123456789";
		}

		loadCallImages();

		Log.i("NumberOnStart", phoneNumber);

		if (numberFormat) {
			numberText.setText(formatNumber(phoneNumber));
		} else {
			numberText.setText(phoneNumber);
		}
		Log.i("NumberSet", phoneNumber + "");

		contactName = getContactName(getApplicationContext(), phoneNumber);

		if (contactName == null) {
			nameText.setText("Unknown");
		} else {
			nameText.setText(contactName);
		}

		Log.i("NameSet", "Done");
		callTimer.setVisibility(View.VISIBLE);
		// The timer's base is reset on every start command, so it counts from zero each time a
		// number is delivered.
		callTimer.setBase(SystemClock.elapsedRealtime());
		callTimer.start();
		Log.i("Timer", "Done");

		// The service is not recreated after the system kills it, so a redelivered intent never
		// reaches the placeholder-number path.
		return START_NOT_STICKY;
	}

}
