/*
 * Robolectric tests of the logging service's CSV output. One test rides three trips through the
 * real screen, broadcasts and service looper, and reads each trip's file. The others call the
 * service's one-second tick directly on a byte stream, to show how rows wait for missing readings
 * and how a full buffer forces them out.
 */
package com.welmelio.android.ipwatts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

	Phone phone = new Phone().installSensorManager(10004);
	IpWattsActivity screen;

	/** One second of readings from the three sensors. */
	void second(int watts) {
		// Each broadcast is followed by idling the service looper, so its handler thread takes the
		// reading before the one-second tick runs.
		send(new Intent("com.welmelio.android.IpAntMan.event.BIKE_POWER").putExtra("bd_id", 2).putExtra("amount", watts)
				.putExtra("count", 1).putExtra("time", 1.0F).putExtra("percent", 128 + 48));
		// Two revolutions in 2048 ticks is one per 1024. With the default 2146.304 wheel figure
		// that gives 2146.304 / 1024 * 3.6 = 7.5456 km/h, the CSV's 7.5455995 in float. Cadence is
		// 60 * 1024 / 683 ≈ 90.
		send(new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED").putExtra("bd_id", 3).putExtra("count", 2).putExtra("time", 2048));
		send(new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE").putExtra("bd_id", 3).putExtra("count", 1).putExtra("time", 683));
		send(new Intent("com.welmelio.android.IpAntMan.event.HR").putExtra("bd_id", 1).putExtra("amount", 140));
		shadowOf(serviceLooper()).idleFor(Duration.ofSeconds(1));
		phone.settle();
	}

	void send(Intent reading) {
		phone.broadcast(reading);
		shadowOf(serviceLooper()).idle();
	}

	Looper serviceLooper() {
		return phone.service(IpWattsMainService.class).mhandlerThread.getLooper();
	}

	String menu() {
		RoboMenu menu = Phone.menu(screen);
		return (menu.findItem(R.id.menu_start_logging) != null ? "Start" : "") + (menu.findItem(R.id.menu_stop_logging) != null ? "Stop" : "");
	}

	String ride() throws Exception {
		// GetLoggingFile names the file from the stored trip number, so right after a stop it
		// gives the trip just logged.
		File csv = ((IpWattsApplication) phone.app).GetLoggingFile(".csv", null, false);
		return csv.getName() + "\n" + String.join("\n", Files.readAllLines(csv.toPath()));
	}

	@Test
	public void rideIsLoggedToCsv() throws Exception {
		phone.eulaAccepted().addSensor(1, 120, "Chest strap");
		phone.addSensor(2, 11, "Left crank");
		phone.addSensor(3, 121, "Wheel magnet");
		screen = (IpWattsActivity) phone.launch();
		phone.run(5);
		assertEquals("Start", screen.startStopButton.getText().toString());
		// Before logging, only the start item is in the menu, and the service's notification opens
		// the main screen.
		assertEquals("Start", menu());
		Notification notification = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.string.app_name);
		assertEquals(IpWattsActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		screen.startStopButton.performClick();
		phone.settle();
		assertEquals("Stop", screen.startStopButton.getText().toString());
		assertEquals("Stop", menu());
		shadowOf(serviceLooper()).idleFor(Duration.ofMillis(500));
		for (int s = 0; s < 3; s++) {
			second(200 + s);
		}
		// the screen is left during the ride: logging goes on
		phone.leave();
		second(203);
		phone.comeBack();
		second(204);
		screen.onOptionsItemSelected(Phone.menu(screen).findItem(R.id.menu_stop_logging));
		phone.settle();
		// Columns after heart rate: watts, running watt-seconds (200, 200 + 201 = 401, ...),
		// percent 48 (180 masked), and 1 for a fresh reading. The second logged while the screen
		// was left is there.
		assertEquals("trip0001.csv\nTime,Speed,Cadence,HR,Left crank,,,\n"
				+ "1,7.5455995,90,140,200,200,48,1\n2,7.5455995,90,140,201,401,48,1\n3,7.5455995,90,140,202,603,48,1\n"
				+ "4,7.5455995,90,140,203,806,48,1\n5,7.5455995,90,140,204,1010,48,1", ride());

		screen.startStopButton.performClick();
		phone.settle();
		shadowOf(serviceLooper()).idleFor(Duration.ofMillis(500));
		second(150);
		screen.startStopButton.performClick();
		phone.settle();
		// Starting again opens trip0002, whose rows count from second 1.
		assertEquals("trip0002.csv\nTime,Speed,Cadence,HR,Left crank,,,\n1,7.5455995,90,140,150,150,48,1", ride());

		// leaving the screen when not logging stops the service
		phone.leave();
		assertNull(phone.service(IpWattsMainService.class));

		// the system stops the service during a ride: the rows logged so far are kept
		phone.comeBack();
		phone.run(5);
		screen.startStopButton.performClick();
		phone.settle();
		shadowOf(serviceLooper()).idleFor(Duration.ofMillis(500));
		second(160);
		second(161);
		// Removing and destroying the controller plays the system killing the service; the file
		// still holds both rows.
		phone.services.remove(IpWattsMainService.class.getName()).destroy();
		assertEquals("trip0003.csv\nTime,Speed,Cadence,HR,Left crank,,,\n"
				+ "1,7.5455995,90,140,160,160,48,1\n2,7.5455995,90,140,161,321,48,1", ride());
	}

	/** A service that logs one power meter into out, with no sensor manager behind it. */
	IpWattsMainService logger(ByteArrayOutputStream out) {
		// Built apart from the phone, so no sensor manager feeds it. The stream and one power
		// column group are set by hand.
		IpWattsMainService service = Robolectric.buildService(IpWattsMainService.class).create().get();
		service.mLogStream = new BufferedOutputStream(out);
		service.mSensorCount = 1;
		return service;
	}

	/** One tick with the readings given; a negative one is missing. */
	void tick(IpWattsMainService service, float speed, int cadence, int hr, int watts) throws Exception {
		service.mSpeedHelper.setSpeed(speed);
		service.mCadenceHelper.setRateDirect(cadence);
		service.mHrHelper.setRateDirect(hr);
		if (watts >= 0) {
			service.mPowerHelpers[0].setPower(watts);
			service.mPowerHelpers[0].setPercent(48);
			// Adding the watts to the watt-seconds stands for one second at that power.
			service.mPowerHelpers[0].incrementWattSecs(watts);
		}
		service.doSecondTickComplex(1);
		// Flushing makes any row the tick wrote visible in out.
		service.mLogStream.flush();
	}

	@Test
	public void missingSecondsAreBackFilledWhenTheirReadingComes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IpWattsMainService service = logger(out);
		// Heart rate is missing, so second 1 stays buffered and nothing is written.
		tick(service, 20.0F, 90, -1, 200);
		assertEquals("", out.toString());
		tick(service, 21.0F, 91, 150, -1);
		// Second 2's heart rate fills second 1's gap; second 2 now waits for power.
		assertEquals("1,20.0,90,150,200,200,48,1\n", out.toString());
		tick(service, 22.0F, 92, 151, 210);
		// Second 2 takes second 3's 210 W, keeps 200 watt-seconds, and gets flag 0 because no
		// power came in that second.
		assertEquals("1,20.0,90,150,200,200,48,1\n2,21.0,91,150,210,200,48,0\n3,22.0,92,151,210,410,48,1\n", out.toString());
	}

	@Test
	public void aFullBufferForcesTheOldestLineOut() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IpWattsMainService service = logger(out);
		for (int second = 0; second < 127; second++) {
			tick(service, 20.0F, 90, -1, 200);
		}
		assertEquals("", out.toString());
		tick(service, 20.0F, 90, -1, 200);
		// After 127 unfilled seconds, the 128th tick pushes out only the oldest row, still with -1
		// for heart rate. The stream stays open.
		assertEquals(Arrays.asList("1,20.0,90,-1,200,200,48,1"), Arrays.asList(out.toString().split("\n")));
		assertNotNull(service.mLogStream);
	}
}
