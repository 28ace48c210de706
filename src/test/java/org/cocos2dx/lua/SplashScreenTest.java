/*
 * Drives SplashScreen under Robolectric through each start path: every permission granted, some
 * missing and asked for at the prompt, a denial that may be asked again, an interrupted request,
 * and a denial fixed in the settings. Once the permissions are in place, the splash plays its
 * video, shows two logo images two seconds apart, and then opens InitActivity, or AppActivity when
 * scripts sit in assets/pubsrc. Each SDK class the splash calls writes one log line per call, so
 * counting those lines checks the setup calls and the starts and ends of sessions. Permission
 * answers come back through the same activity-result path the system uses.
 */
package org.cocos2dx.lua;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dreamplay.ctk2.google.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
	/**
	 * The four permissions the splash needs, in the order it asks for them when none is granted.
	 */
	private static final String[] ALL = { READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, GET_ACCOUNTS };
	private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
	private static final int DENIED = PackageManager.PERMISSION_DENIED;

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The splash passes this device id to setUserId, so that log line can be matched exactly.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
	}

	private SplashScreen launch(String... granted) {
		// Permissions are granted before the activity is built because the splash checks them
		// while it starts.
		shadowOf(app).grantPermissions(granted);
		return Robolectric.buildActivity(SplashScreen.class).setup().get();
	}

	private static long logged(String tag, String message) {
		// Counts exact matches, so a call made twice shows up as 2.
		return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.equals(message)).count();
	}

	private static boolean promptShown(SplashScreen splash) {
		boolean image = splash.findViewById(R.id.permission_image).getVisibility() == View.VISIBLE;
		// The image and the button are shown and hidden together, and the assert fails if they
		// ever differ.
		assertEquals(image, splash.findViewById(R.id.permission_button).getVisibility() == View.VISIBLE);
		return image;
	}

	private static boolean videoPlaying(SplashScreen splash) {
		VideoView video = splash.findViewById(R.id.videoView);
		return shadowOf(video).getCurrentVideoState() == ShadowVideoView.START;
	}

	private static String[] tapPermissionButton(SplashScreen splash) {
		splash.findViewById(R.id.permission_button).performClick();
		// Robolectric records requestPermissions as a started activity with this action and keeps
		// the request's code and names; the answers below must use code 100.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
		PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		assertEquals(100, request.requestCode);
		return request.requestedPermissions;
	}

	/** The system's answer to the permission request, delivered the way the system delivers it. */
	static void answer(SplashScreen splash, String[] names, int... results) {
		// Null names give null data, which Activity turns into empty name and result arrays, as
		// happens when a request is interrupted.
		Intent data = names == null ? null : new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		// Activity routes a result whose who string carries the requestPermissions prefix to
		// onRequestPermissionsResult, with names and results read from these extras.
		shadowOf(splash).internalCallDispatchActivityResult("@android:requestPermissions:", 100, Activity.RESULT_OK, data);
	}

	private static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null means no dialog is showing, which lets tests assert that none appeared.
		return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
	}

	private static void pressPositive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's click is delivered through the main looper, so the looper runs before the
		// test looks at what the click started.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void runClock(long seconds) {
		// Advances the main looper's clock and runs everything posted with a delay up to that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void launchWithPermissionsGrantedPlaysVideoThenLogoThenOpensInitActivity() {
		SplashScreen splash = launch(ALL);

		assertFalse(promptShown(splash));
		assertEquals(1, logged("IgawCommon", "autoSessionTracking com.dreamplay.ctk2.google"));
		assertEquals(1, logged("IgawCommon", "setUserId 356938035643809"));
		assertEquals(1, logged("IgawLiveOps", "initialize com.dreamplay.ctk2.google"));
		assertEquals(1, logged("IgawLiveOps", "setNotificationIconStyle igaw_push_icon icon ffe90f0f"));
		assertEquals(1, logged("IgawLiveOps", "setStackingNotificationOption true false [] [] [] []"));

		VideoView video = splash.findViewById(R.id.videoView);
		ImageView image = splash.findViewById(R.id.splash_image);
		assertTrue(videoPlaying(splash));
		assertEquals(View.INVISIBLE, image.getVisibility());
		// The URI names the raw resource by number: it must be the splash video's id.
		assertEquals("android.resource://com.dreamplay.ctk2.google/" + R.raw.splash_video, shadowOf(video).getVideoURIString());

		// Calling the listener directly is the video reaching its end, and the splash then swaps
		// in the first logo image.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(View.INVISIBLE, video.getVisibility());
		assertEquals(R.drawable.splash1, shadowOf(image.getDrawable()).getCreatedFromResId());

		// Two seconds later the second logo replaces the first, and nothing has been started yet.
		runClock(2);
		assertEquals(R.drawable.splash2, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertNull(shadowOf(splash).getNextStartedActivity());

		// Two more seconds, four in all since the video ended, open InitActivity and finish the
		// splash.
		runClock(2);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// No scripts are bundled, so InitActivity goes straight on to the game.
		InitActivity init = Robolectric.buildActivity(InitActivity.class, next).setup().get();
		assertEquals(AppActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
		assertTrue(init.isFinishing());
	}

	@Test
	public void aSplashLeftDuringTheLogoOpensNothing() {
		// The controller is kept so the splash can be paused, stopped and destroyed while the logo
		// shows.
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class);
		shadowOf(app).grantPermissions(ALL);
		SplashScreen splash = controller.setup().get();
		shadowOf((VideoView) splash.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
		runClock(2);

		splash.onBackPressed();
		controller.pause().stop().destroy();
		runClock(2);
		// Once the splash has been left and destroyed, the timed step that would open the next
		// screen must start nothing.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void bundledScriptsGoStraightToTheGame() throws Exception {
		// A temporary APK with one file under assets/pubsrc is enough for the splash to find
		// bundled scripts.
		File apk = File.createTempFile("pubsrc", ".apk");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			out.putNextEntry(new ZipEntry("assets/pubsrc/main.lua"));
			out.closeEntry();
		}
		AssetManager assets = app.getAssets();
		// addAssetPath is a hidden method, so it is called by reflection to add the APK's assets
		// to the app's AssetManager.
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());

		SplashScreen splash = launch(ALL);
		VideoView video = splash.findViewById(R.id.videoView);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		runClock(4);

		assertEquals(AppActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void missingPermissionsAreAskedForThroughThePrompt() {
		// With two of the four granted, the prompt shows, the video waits, and initialize has not
		// run yet.
		SplashScreen splash = launch(READ_PHONE_STATE, READ_EXTERNAL_STORAGE);
		assertTrue(promptShown(splash));
		assertFalse(videoPlaying(splash));
		assertEquals(0, logged("IgawLiveOps", "initialize com.dreamplay.ctk2.google"));

		String[] asked = tapPermissionButton(splash);
		// Only the two missing permissions are asked for, in the order of ALL.
		assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE, GET_ACCOUNTS }, asked);

		// Granting them in the shadow app first means any recheck by the splash sees the same
		// outcome as the answer below.
		shadowOf(app).grantPermissions(asked);
		answer(splash, asked, GRANTED, GRANTED);
		assertFalse(promptShown(splash));
		assertTrue(videoPlaying(splash));
	}

	@Test
	public void aDenialThatMayBeAskedAgainAsksForJustTheDenied() {
		SplashScreen splash = launch();
		String[] asked = tapPermissionButton(splash);
		assertArrayEquals(ALL, asked);

		// A rationale flag marks a permission that the system lets the app ask for again.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(GET_ACCOUNTS, true);
		// Results pair with names by position, so the second and fourth permissions are denied.
		answer(splash, asked, GRANTED, DENIED, GRANTED, DENIED);

		PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
		assertEquals(100, again.requestCode);
		// Only the two denied permissions are asked for again, under the same code, and no dialog
		// is shown.
		assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE, GET_ACCOUNTS }, again.requestedPermissions);
		assertNull(dialogMessage());
	}

	@Test
	public void anInterruptedRequestWithOneStillMissingShowsTheNotice() {
		// Only GET_ACCOUNTS is missing here.
		SplashScreen splash = launch(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
		tapPermissionButton(splash);

		answer(splash, null);

		// One permission is still missing, so the splash shows its request notice and the video
		// stays stopped.
		assertEquals(app.getString(R.string.text_request_msg), dialogMessage());
		assertFalse(videoPlaying(splash));
	}

	@Test
	public void aDenialForGoodLeadsToTheSettingsAndIsCheckedOnReturn() {
		// GET_ACCOUNTS is left out with no rationale flag set, so a denial of it cannot be asked
		// for again.
		shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
		SplashScreen splash = controller.get();
		String[] asked = tapPermissionButton(splash);

		answer(splash, asked, DENIED);
		assertEquals(app.getString(R.string.text_no_permiss_msg), dialogMessage());

		// The dialog's positive button opens this app's details page in the system settings.
		pressPositive();
		Intent settings = shadowOf(splash).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.dreamplay.ctk2.google", settings.getDataString());

		// Back from the settings with the permission still denied: the dialog again.
		controller.pause().resume();
		assertEquals(app.getString(R.string.text_no_permiss_msg), dialogMessage());

		// Back again after granting it there: the start goes on.
		pressPositive();
		// The grant is made before the next resume, as the user would do on the settings page.
		shadowOf(app).grantPermissions(GET_ACCOUNTS);
		controller.pause().resume();
		// On resume the recheck now finds all four granted, so the splash goes on to the video.
		assertTrue(videoPlaying(splash));
		assertFalse(promptShown(splash));
	}

	@Test
	public void analyticsSessionStartsOnResumeAndEndsOnPauseAndBack() {
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
		assertEquals(1, logged("IgawCommon", "startSession SplashScreen"));
		assertEquals(0, logged("IgawCommon", "endSession"));

		controller.pause();
		assertEquals(1, logged("IgawCommon", "endSession"));

		controller.resume();
		// After resuming, the back key ends the session again, which makes two ends in all.
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, logged("IgawCommon", "endSession"));
	}
}
