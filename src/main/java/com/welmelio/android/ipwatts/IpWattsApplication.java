package com.welmelio.android.ipwatts;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.welmelio.android.utils.APMDialog;

import java.io.File;
import java.util.Locale;

/**
 * The application: the settings and state that the screen and the logging service share, the
 * trip counter and the trips' logging files.
 */
public class IpWattsApplication extends Application {

	public static boolean sessionActive = false;
	public static boolean sessionPaused = false;
	public static boolean antSupported = false;

	// Colours of the figures, readable on the screen's black background.
	public static boolean singleColorEnabled = false;
	public static int textColor = Color.WHITE;
	public static int speedColor = 0xFFFFD740;
	public static int bpmColor = 0xFFFF5252;
	public static int powerColor = 0xFF69F0AE;
	public static int rpmColor = 0xFF40C4FF;

	public static UnitsHelperBase.SpeedDistanceUnit speedDistanceUnit = UnitsHelperBase.SpeedDistanceUnit.KMH;
	public static int wheelSize = 2096;
	public static int powerProfile = 0;

	public BroadcastReceiver externalStorageReceiver = null;
	public boolean externalStorageWriteable = false;

	@Override
	public void onCreate() {
		super.onCreate();
		loadPreferences();
	}

	/** Reads the settings (see res/xml/settings.xml) and whether the sensor manager is installed. */
	public void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String wheel = prefs.getString("wheel_size", "");
		wheelSize = wheel.length() == 0 ? 2096 : Integer.parseInt(wheel);
		speedDistanceUnit = UnitsHelperBase.SpeedDistanceUnit.values()[Integer.parseInt(prefs.getString("speed_unit", "1"))];
		powerProfile = Integer.parseInt(prefs.getString("screen_profile", "0"));
		singleColorEnabled = prefs.getBoolean("single_color", false);
		antSupported = APMDialog.installedVersion(this) >= 0;
	}

	public void IncremenTripNumber() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putInt("trip_number", prefs.getInt("trip_number", 0) + 1).commit();
	}

	/**
	 * The current trip's file, named from the trip number, in the logging folder on external
	 * storage; null when that storage can't be written. The one caller passes null and false for
	 * the last two parameters, which ask for nothing more.
	 */
	public File GetLoggingFile(String extension, String name, boolean shared) {
		if (externalStorageReceiver == null) {
			startWatchingExternalStorage();
		}
		if (!externalStorageWriteable) {
			return null;
		}
		int trip = PreferenceManager.getDefaultSharedPreferences(this).getInt("trip_number", 0);
		return new File(getExternalFilesDir("logs"), String.format(Locale.US, "trip%04d%s", trip, extension));
	}

	public void startWatchingExternalStorage() {
		externalStorageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateExternalStorageState();
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addDataScheme("file");
		registerReceiver(externalStorageReceiver, filter);
		updateExternalStorageState();
	}

	public void updateExternalStorageState() {
		externalStorageWriteable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public void stopWatchingExternalStorage() {
		if (externalStorageReceiver != null) {
			unregisterReceiver(externalStorageReceiver);
			externalStorageReceiver = null;
		}
	}
}
