/*
 * Stand-in for the IGAWorks LiveOps push SDK, which no registry serves: only the members the app
 * calls, each writing one log line with its arguments and showing no notification.
 */
package com.igaworks.liveops;

import android.content.Context;
import android.util.Log;

public class IgawLiveOps {
	private static final String TAG = "IgawLiveOps";

	public static void initialize(Context context) {
		Log.i(TAG, "initialize " + context.getPackageName());
	}

	public static void setNotificationIconStyle(Context context, String smallIcon, String largeIcon, int color) {
		Log.i(TAG, "setNotificationIconStyle " + smallIcon + " " + largeIcon + " " + Integer.toHexString(color));
	}

	public static void setStackingNotificationOption(Context context, boolean useStacking, boolean useTitle,
			String contentTitle, String bigContentTitle, String bigText, String summaryText) {
		Log.i(TAG, "setStackingNotificationOption " + useStacking + " " + useTitle + " [" + contentTitle + "] ["
				+ bigContentTitle + "] [" + bigText + "] [" + summaryText + "]");
	}
}
