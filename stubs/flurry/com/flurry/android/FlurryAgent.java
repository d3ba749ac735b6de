// Stand-in for the Flurry analytics SDK: the served versions lack init(Context, String) and
// onStartSession(Context, String) that the app calls, and an analytics service is not rebuilt.
// It holds just the called members and sends nothing anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static boolean logEnabled;

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	/**
	 * apiKey is ignored; Flurry uses it to identify the app.
	 */
	public static void init(Context context, String apiKey) {
		log("init");
	}

	public static void onStartSession(Context context, String apiKey) {
		log("session start");
	}

	public static void onEndSession(Context context) {
		log("session end");
	}

	public static void logEvent(String eventId) {
		log(eventId);
	}

	private static void log(String message) {
		if (logEnabled) {
			Log.d("FlurryAgent", message);
		}
	}
}
