/*
 * Robolectric tests for the window overlay OutService shows for a call. Each test starts the
 * service with extras built by call(), reads the views the service exposes and counts the windows
 * in the shadow window manager. controller holds the last started service, so a test can destroy
 * it before starting the next. ContactsProvider is registered afresh before each test to answer
 * number lookups and photo opens. Call-state changes go through the shadow TelephonyManager, and
 * the main looper is advanced by hand so timers run.
 */
package com.dorrario.hd.ios.themelightog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.ImageIO;

import standin.ContactsProvider;
import standin.PhoneService;

@RunWith(RobolectricTestRunner.class)
public class OutServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private ContactsProvider contacts;
	private ServiceController<OutService> controller;

	@Before
	public void setUp() {
		// Registers the provider under the contacts authority, so the service's phone lookups and
		// display-photo opens reach it.
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
	}

	private OutService start(Intent intent) {
		controller = Robolectric.buildService(OutService.class, intent);
		// Runs onCreate and then onStartCommand with flags 0 and start id 1, so the overlay window
		// is already added when this returns.
		return controller.create().startCommand(0, 1).get();
	}

	/**
	 * numberFormat turns on the (555)123-4567 style, backpress lets the back key close the
	 * overlay, and callBack asks for the call-back screen after a decline, as the tests below
	 * check.
	 */
	private Intent call(String number, boolean numberFormat, boolean backpress, boolean callBack) {
		return new Intent().putExtra("OutNumber", number).putExtra("NumberFormat", numberFormat)
				.putExtra("Backpress", backpress).putExtra("CallBack", callBack);
	}

	private ShadowWindowManagerImpl windows() {
		// The shadow records every view added to or removed from the window manager, which is how
		// the tests see the overlay open, swap and close.
		return Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
	}

	private static Bitmap bitmapOf(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private Bitmap drawable(int id) {
		return ((BitmapDrawable) context.getResources().getDrawable(id)).getBitmap();
	}

	/** A photo with a hard edge between its black left half and white right half. */
	private static byte[] photo() throws IOException {
		// The left 40 columns stay black because a new TYPE_INT_RGB image starts at zero, and
		// columns 40 to 79 are set to white.
		BufferedImage image = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
		for (int x = 40; x < 80; x++) {
			for (int y = 0; y < 80; y++) {
				image.setRGB(x, y, 0xFFFFFF);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private void setCallState(int state) {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
	}

	@Test
	public void overlayShowsContactWithBlurredPhotoAndRunningTimer() throws IOException {
		contacts.addContact(7, "Alice", "5551234567", photo());
		context.getSharedPreferences("PrefCallscreenThemeLight", Context.MODE_PRIVATE).edit()
				.putBoolean("prefblurphoto", true).putString("prefanimation", "2").commit();
		OutService service = start(call("5551234567", true, false, false));

		assertEquals(1, windows().getViews().size());
		assertEquals(service.mainLayout, windows().getViews().get(0));
		assertEquals("(555)123-4567", service.numberText.getText().toString());
		assertEquals("Alice", service.nameText.getText().toString());
		Bitmap contactPhoto = bitmapOf(service.contactImage);
		// The contact photo itself is expected unblurred, so its top-left pixel keeps the photo's
		// pure black.
		assertEquals(0xFF000000, contactPhoto.getPixel(0, 0));
		Bitmap background = bitmapOf(service.backgroundImage);
		// At column 40 the box blur averages black and white neighbours, so the blue channel falls
		// between the two ends. A value near 0 or 255 would mean no blur was applied.
		int edge = background.getPixel(40, 40) & 0xFF;
		assertTrue("blurred edge is grey: " + edge, edge > 0x20 && edge < 0xE0);
		assertEquals(android.R.style.Animation_Dialog,
				((android.view.WindowManager.LayoutParams) service.mainLayout.getLayoutParams()).windowAnimations);

		// Android's window manager shows the overlay; Robolectric leaves it hidden until told.
		((ViewRootImpl) service.mainLayout.getParent()).dispatchAppVisibility(true);
		// Going off-hook is expected to start the call timer, and 3.5 s of looper time then reads
		// as 00:03, counting whole seconds only.
		setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals(View.VISIBLE, service.callTimer.getVisibility());
		assertEquals("00:03", service.callTimer.getText().toString());
	}

	@Test
	public void backgroundComesFromPrefsWithoutContactPhoto() throws IOException {
		OutService service = start(null);
		assertEquals("0123456789", service.numberText.getText().toString());
		assertEquals("Unknown", service.nameText.getText().toString());
		assertTrue(bitmapOf(service.contactImage).sameAs(drawable(R.drawable.ic_unknown)));
		assertTrue(bitmapOf(service.backgroundImage).sameAs(drawable(R.drawable.background6)));
		controller.destroy();

		// This contact has no photo, so the provider has no display photo for it and the unknown
		// icon stays. The background then comes from the saved Background resource id.
		contacts.addContact(8, "Bob", "5550000000", null);
		context.getSharedPreferences("HDCallScreen", Context.MODE_PRIVATE).edit()
				.putInt("Background", R.drawable.background2).commit();
		service = start(call("5550000000", false, false, false));
		assertEquals("5550000000", service.numberText.getText().toString());
		assertEquals("Bob", service.nameText.getText().toString());
		assertTrue(bitmapOf(service.contactImage).sameAs(drawable(R.drawable.ic_unknown)));
		assertTrue(bitmapOf(service.backgroundImage).sameAs(drawable(R.drawable.background2)));
		controller.destroy();

		// CustomBackground makes the service load this external file instead of a resource, and a
		// width of 30 pixels proves the file was read.
		File custom = new File(Environment.getExternalStorageDirectory(), "HDCALLBGLIGHT.jpg");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", custom);
		context.getSharedPreferences("HDCallScreen", Context.MODE_PRIVATE).edit()
				.putBoolean("CustomBackground", true).commit();
		service = start(call("5550000000", false, false, false));
		assertEquals(30, bitmapOf(service.backgroundImage).getWidth());
	}

	@Test
	public void numberFormatKeepsTooShortNumbers() {
		// A seven-digit number is expected to come back unchanged, unlike the ten-digit number
		// formatted in the first test.
		assertEquals("1234567", OutService.formatNumber("1234567"));
	}

	@Test
	public void muteAndSpeakerToggleAudioAndIcons() {
		OutService service = start(call("5551234567", false, false, false));
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		service.muteButton.performClick();
		assertTrue(audio.isMicrophoneMute());
		assertTrue(bitmapOf(service.muteButton).sameAs(drawable(R.drawable.ic_mute_select)));
		service.muteButton.performClick();
		assertFalse(audio.isMicrophoneMute());
		assertTrue(bitmapOf(service.muteButton).sameAs(drawable(R.drawable.ic_mute_normal)));

		service.speakerButton.performClick();
		assertTrue(audio.isSpeakerphoneOn());
		assertTrue(bitmapOf(service.speakerButton).sameAs(drawable(R.drawable.ic_speaker_select)));
		service.speakerButton.performClick();
		assertFalse(audio.isSpeakerphoneOn());
		assertTrue(bitmapOf(service.speakerButton).sameAs(drawable(R.drawable.ic_speaker_normal)));
	}

	@Test
	public void minimiseSwapsToStripAndBackClosesOnlyWhenAllowed() {
		// backpress is true here, so the back key below is allowed to close the overlay.
		OutService service = start(call("5551234567", false, true, false));
		View main = service.mainLayout;

		// Minimising replaces the full overlay with the backLayout strip, so the two are never
		// shown together, and tapping the strip swaps them back.
		service.defaultButton.performClick();
		assertEquals(service.backLayout, windows().getViews().get(0));
		assertEquals(1, windows().getViews().size());
		service.tapToBackLayout.performClick();
		assertEquals(main, windows().getViews().get(0));
		assertEquals(1, windows().getViews().size());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(windows().getViews().isEmpty());
		controller.destroy();

		service = start(call("5551234567", false, false, false));
		service.mainLayout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, windows().getViews().size());
	}

	@Test
	public void declineEndsCallAndAsksForCallBackOnlyWhenEnabled() {
		// Installs PhoneService before the first start, so the decline below can end the call
		// through it.
		PhoneService.install();
		contacts.addContact(7, "Alice", "5551234567", null);
		OutService service = start(call("5551234567", false, false, true));
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		service.speakerButton.performClick();

		service.declineButton.performClick();
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertTrue(windows().getViews().isEmpty());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The call-back screen is expected to start as a service, carrying the number and the
		// contact name found by the lookup.
		Intent callBack = shadowOf(service).getNextStartedService();
		assertEquals("com.dorrario.hd.themes.ServiceCallBackActivity", callBack.getComponent().getClassName());
		assertEquals("5551234567", callBack.getStringExtra("Number"));
		assertEquals("Alice", callBack.getStringExtra("Name"));
		controller.destroy();

		TelephonyManager.setupITelephonyForTest(null); // a phone that gives no phone service
		// With no phone service and CallBack off, decline must still close the overlay and stop
		// the service, and it starts nothing.
		service = start(call("5551234567", false, false, false));
		service.declineButton.performClick();
		assertTrue(windows().getViews().isEmpty());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(service).getNextStartedService());
	}

	@Test
	public void idleCallStateResetsAudioAndStopsService() {
		OutService service = start(call("5551234567", false, false, false));
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		service.muteButton.performClick();
		setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Two seconds off-hook must not stop the service; only the later return to idle does.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(shadowOf(service).isStoppedBySelf());

		// Returning to idle must reset mute and the audio mode and stop the service within the
		// setCallState call itself, with no looper time needed.
		setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(audio.isMicrophoneMute());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		assertTrue(windows().getViews().isEmpty());
	}
}
