package com.welmelio.android.utils;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;

/** Stand-in for the analytics service: it writes each call to the log. */
public class AnaliticsWrapper {

	public static final String TAG = "AnaliticsWrapper";

	public static void onStartSession(Context context) {
		Log.i(TAG, "onStartSession " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession " + context.getClass().getSimpleName());
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		Log.i(TAG, "logEvent " + event + " " + parameters);
	}

	public static void genericError(String where, String what, String[] keys) {
		Log.w(TAG, "genericError " + where + ": " + what + " " + Arrays.toString(keys));
	}

	public static void caughtExceptionHandeler(Throwable error, String where, String what, String[] keys) {
		Log.w(TAG, "caughtException " + where + ": " + what + " " + Arrays.toString(keys), error);
	}
}
