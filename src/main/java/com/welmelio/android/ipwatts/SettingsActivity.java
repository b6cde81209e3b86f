/*
 * Builds its screen from the settings resource; the values chosen go into the default shared
 * preferences, where the application reads them.
 */
package com.welmelio.android.ipwatts;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings that IpWattsApplication.loadPreferences() reads. */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
