package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.VideoView;

import com.dreamplay.ctk2.google.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app the way a launcher does, with Robolectric as its host: the host does only its
 * part (the user grants the permissions at the prompt, the video player reaches its end, the clock
 * runs) and each screen reached is printed. On the game screen it sends one request the way the
 * game's Lua code does. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(app, launcher.activityInfo.name);
		Activity screen = null;
		while (intent != null && intent.getComponent() != null) {
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			System.out.println("screen: " + screen.getClass().getSimpleName());
			if (screen instanceof SplashScreen) {
				playSplash((SplashScreen) screen);
			}
			intent = shadowOf(screen).getNextStartedActivity();
		}

		System.out.println("game: checkInitSdk, doSdkReq({\"sdkCmd\":1}), getRet");
		AppActivity.checkInitSdk();
		AppActivity.doSdkReq("{\"sdkCmd\":1}");
		AppActivity.getRet();
	}

	private static void playSplash(SplashScreen splash) {
		View button = splash.findViewById(R.id.permission_button);
		if (button.getVisibility() == View.VISIBLE) {
			System.out.println("permission prompt shown; the user taps it and allows all");
			button.performClick();
			shadowOf(splash).getNextStartedActivity();
			PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
			shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
			// PERMISSION_GRANTED is 0, so a new array grants them all.
			SplashScreenTest.answer(splash, request.requestedPermissions, new int[request.requestedPermissions.length]);
		}
		VideoView video = splash.findViewById(R.id.videoView);
		System.out.println("splash video playing: " + shadowOf(video).getVideoURIString() + "; it plays to its end");
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		System.out.println("splash logo shown; the clock runs 4 s");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}
}
