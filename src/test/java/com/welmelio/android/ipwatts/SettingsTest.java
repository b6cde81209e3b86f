/*
 * Opens the preferences from the main screen's menu, changes one setting per call, and checks the
 * effects once the main screen is back: speed in Mph worked out from the wheel size, a single text
 * colour, the show-when-locked window flag, and a menu entry that starts the sensor manager's own
 * screen. It also checks that the screen's wake lock is held only while the screen is in front.
 * choose() returns only after the settings screen has finished and the phone has settled.
 */
package com.welmelio.android.ipwatts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	Phone phone = new Phone().installSensorManager(10004).eulaAccepted();
	IpWattsActivity screen;

	/**
	 * value must suit the preference's kind: a String for list and text preferences, a Boolean
	 * otherwise. Any other preference type reaches the CheckBoxPreference cast and throws.
	 */
	void choose(String key, Object value) {
		screen.onOptionsItemSelected(Phone.menu(screen).findItem(R.id.menu_preferences));
		phone.settle();
		PreferenceActivity settings = (PreferenceActivity) phone.top();
		// Any added or removed setting makes every choose() fail here first.
		assertEquals(4, settings.getPreferenceScreen().getPreferenceCount());
		Object setting = settings.findPreference(key);
		if (setting instanceof ListPreference) {
			((ListPreference) setting).setValue((String) value);
		} else if (setting instanceof EditTextPreference) {
			((EditTextPreference) setting).setText((String) value);
		} else {
			((CheckBoxPreference) setting).setChecked((Boolean) value);
		}
		settings.finish();
		phone.settle();
	}

	@Test
	public void settingsApplyWhenTheMainScreenComesBack() {
		phone.addSensor(3, 121, "Wheel magnet");
		screen = (IpWattsActivity) phone.launch();
		// The latest wake lock after launch is taken to be the main screen's. leave() must release
		// it.
		PowerManager.WakeLock bright = ShadowPowerManager.getLatestWakeLock();
		assertTrue(bright.isHeld());
		phone.leave();
		assertFalse(bright.isHeld());
		phone.comeBack();
		choose("speed_unit", "0");
		choose("wheel_size", "2000");
		choose("screen_profile", "2");
		choose("single_color", true);
		phone.run(4.1);
		// 4.5 matches one turn of a 2000 mm wheel in 1024/1024 s: 2 m/s is about 4.47 mph.
		phone.broadcast(new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED").putExtra("bd_id", 3).putExtra("count", 1).putExtra("time", 1024));
		phone.broadcast(new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE").putExtra("bd_id", 3).putExtra("count", 1).putExtra("time", 683));
		assertEquals("Speed 4.5 Mph", ReadingsTest.shown(screen.speedView));
		// With single_color on, speed and cadence are both expected in the application's one text
		// colour.
		assertEquals(IpWattsApplication.textColor, screen.speedView.getCurrentTextColor());
		assertEquals(IpWattsApplication.textColor, screen.cadenceView.getCurrentTextColor());
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		// With an empty wheel size, the same one-turn-per-second event must read 4.7 Mph, so a
		// different circumference is used in place of 2000.
		choose("wheel_size", "");
		phone.run(4.1);
		phone.broadcast(new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED").putExtra("bd_id", 3).putExtra("count", 1).putExtra("time", 1024));
		assertEquals("Speed 4.7 Mph", ReadingsTest.shown(screen.speedView));

		ComponentName sensors = new ComponentName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.SensorsActivity");
		// Registers an activity that answers SENSOR_VIEW so that the menu's intent resolves. The
		// intent is then expected to be the first one in phone.elsewhere.
		shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(sensors);
		shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(sensors, new IntentFilter("com.welmelio.android.IpAntMan.ACTION.SENSOR_VIEW"));
		screen.onOptionsItemSelected(Phone.menu(screen).findItem(R.id.menu_ant_sensors));
		phone.settle();
		assertEquals("com.welmelio.android.IpAntMan.ACTION.SENSOR_VIEW", phone.elsewhere.get(0).getAction());
	}
}
