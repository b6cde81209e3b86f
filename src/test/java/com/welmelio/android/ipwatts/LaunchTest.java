/*
 * Robolectric tests of launching the app through Phone. The first launch passes the EULA and
 * recent-changes screens before reaching the main screen, and later launches go straight to the
 * main screen.
 */
package com.welmelio.android.ipwatts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.openintents.distribution.EulaActivity;
import org.openintents.distribution.NewVersionActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Each test gets a fresh phone with the sensor manager installed, so the application finds it
	 * and sets antSupported.
	 */
	Phone phone = new Phone().installSensorManager(10004);

	/**
	 * Clicks a button on the top screen, then settles so that any screen it starts or finishes is
	 * shown or removed.
	 */
	void tap(int button) {
		phone.top().findViewById(button).performClick();
		phone.settle();
	}

	@Test
	public void launcherOpensTheMainScreenThroughTheApplication() {
		IpWattsActivity screen = (IpWattsActivity) phone.eulaAccepted().launch();
		assertTrue(screen.getApplication() instanceof IpWattsApplication);
		assertTrue(IpWattsApplication.antSupported);
		assertEquals("Start", screen.startStopButton.getText().toString());
	}

	@Test
	public void firstLaunchGoesThroughTheEulaAndTheRecentChangesOnce() {
		assertTrue(phone.launch() instanceof EulaActivity);
		tap(R.id.distribution_refuse);
		// Refusing finishes the EULA screen and settle pops it, leaving nothing on top.
		assertNull(phone.top());
		assertTrue(phone.launch() instanceof EulaActivity);
		tap(R.id.distribution_accept);
		assertTrue(phone.top() instanceof NewVersionActivity);
		tap(R.id.distribution_accept);
		Activity screen = phone.top();
		assertTrue(screen instanceof IpWattsActivity);
		// Finishing and relaunching checks that the acceptance and the changes screen were stored
		// and are not shown again.
		screen.finish();
		phone.settle();
		assertTrue(phone.launch() instanceof IpWattsActivity);

		phone.top().onOptionsItemSelected(Phone.menu(phone.top()).findItem(R.id.menu_about));
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("IpWatts", about.getTitle().toString());
		assertEquals("Version 1.0", about.getMessage().toString());
	}
}
