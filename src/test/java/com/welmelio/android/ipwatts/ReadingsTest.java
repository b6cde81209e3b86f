/*
 * Robolectric tests of the main screen. They check how its four labelled fields are laid out by
 * the sensors listed, the figures drawn from broadcast readings, and the dialogs or toast for a
 * missing, old or unready sensor manager.
 */
package com.welmelio.android.ipwatts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.welmelio.android.ipantman.MainService;
import com.welmelio.android.utils.APMDialog;
import com.welmelio.android.utils.APMVersionDialog;
import com.welmelio.android.utils.LabeledTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadingsTest {

	/**
	 * Gives a field as name, figure and unit, or "gone" when it is hidden.
	 */
	static String shown(LabeledTextView view) {
		return view.getVisibility() == View.VISIBLE ? view.getLableText(1) + " " + view.getText() + " " + view.getLableText(0) : "gone";
	}

	@Test
	public void readingsFillTheScreenLaidOutByWhatIsRead() {
		Phone phone = new Phone().installSensorManager(10004).eulaAccepted();
		phone.addSensor(1, 120, "Chest strap");
		phone.addSensor(2, 11, "Left crank");
		IpWattsActivity screen = (IpWattsActivity) phone.launch();
		// The sensor manager's service starts between 1.9 and 2.1 seconds after launch.
		phone.run(1.9);
		assertNull(phone.service(MainService.class));
		phone.run(0.2);
		assertNotNull(phone.service(MainService.class));
		phone.run(2);
		phone.broadcast(new Intent("com.welmelio.android.IpAntMan.event.HR").putExtra("bd_id", 1).putExtra("amount", 140));
		// Amount 500 over count 2 shows 250 W; percent 180 shows as 48 once its high bit is
		// masked.
		phone.broadcast(new Intent("com.welmelio.android.IpAntMan.event.BIKE_POWER").putExtra("bd_id", 2).putExtra("amount", 500)
				.putExtra("count", 2).putExtra("percent", 128 + 48));
		assertEquals("Power 250 48% W", shown(screen.topLeftText));
		assertEquals("Heart rate 140 bpm", shown(screen.bottomLeftText));
		// With only power and heart rate listed, the right-hand fields are hidden.
		assertEquals("gone", shown(screen.topRightText));
		assertEquals("gone", shown(screen.bottomRightText));

		phone.addSensor(3, 121, "Wheel magnet");
		// Leaving and coming back makes the screen take in the newly added wheel sensor.
		phone.leave();
		phone.comeBack();
		phone.run(4.1);
		phone.broadcast(new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED").putExtra("bd_id", 3).putExtra("count", 2).putExtra("time", 2048));
		phone.broadcast(new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE").putExtra("bd_id", 3).putExtra("count", 1).putExtra("time", 683));
		// Speed now takes the top-left field, and power leaves it.
		assertEquals("Speed 7.5 kmh", shown(screen.topLeftText));
		assertEquals("Cadence 90 rpm", shown(screen.topRightText));
		assertEquals(IpWattsApplication.speedColor, screen.speedView.getCurrentTextColor());
		assertEquals(IpWattsApplication.rpmColor, screen.cadenceView.getCurrentTextColor());
	}

	@Test
	public void sensorManagerTroubleIsShown() {
		Phone phone = new Phone().eulaAccepted();
		IpWattsActivity screen = (IpWattsActivity) phone.launch();
		// With no sensor manager, the missing dialog shows and the sensors menu item is left out.
		assertTrue(ShadowDialog.getLatestDialog() instanceof APMDialog);
		assertNull(Phone.menu(screen).findItem(R.id.menu_ant_sensors));

		phone = new Phone().installSensorManager(10003).eulaAccepted();
		phone.launch();
		// Version 10003 is below what the screen needs, so the too-old dialog shows.
		assertTrue(ShadowDialog.getLatestDialog() instanceof APMVersionDialog);

		phone = new Phone().installSensorManager(10004).eulaAccepted();
		phone.launch();
		phone.broadcast(new Intent("com.welmelio.android.IpAntMan.note.ANT_NOT_READY").putExtra("error", "ANT radio is off"));
		// An ANT_NOT_READY note's error text is shown as a toast.
		assertEquals("ANT radio is off", ShadowToast.getTextOfLatestToast());
	}
}
