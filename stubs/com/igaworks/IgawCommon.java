/*
 * Stand-in for the IGAWorks analytics SDK, which no registry serves: only the members the app
 * calls, each writing one log line with its arguments and sending nothing anywhere.
 */
package com.igaworks;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

public class IgawCommon {
	private static final String TAG = "IgawCommon";

	public static void registerReferrer(Activity activity) {
		Log.i(TAG, "registerReferrer " + activity.getClass().getSimpleName());
	}

	public static void autoSessionTracking(Application application) {
		Log.i(TAG, "autoSessionTracking " + application.getPackageName());
	}

	public static void setUserId(Context context, String userId) {
		Log.i(TAG, "setUserId " + userId);
	}

	public static void startSession(Activity activity) {
		Log.i(TAG, "startSession " + activity.getClass().getSimpleName());
	}

	public static void endSession() {
		Log.i(TAG, "endSession");
	}
}
