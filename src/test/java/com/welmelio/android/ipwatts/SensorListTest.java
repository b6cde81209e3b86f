/*
 * Checks which sensors the main screen lists, how the list follows sensors being re-added, timing
 * out and coming back, and the calibration dialogs. Each step changes the phone, lets it settle or
 * run, then compares rows().
 */
package com.welmelio.android.ipwatts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SensorListTest {

	Phone phone = new Phone().installSensorManager(10004).eulaAccepted();
	IpWattsActivity screen;

	/**
	 * Joins the adapter's item names in adapter order, each followed by ";". Two items give "A;B;"
	 * and an empty list gives "". Every item must be a SensorListener or the cast throws.
	 */
	String rows() {
		String rows = "";
		for (int i = 0; i < screen.sensorAdapter.getCount(); i++) {
			rows += ((SensorListener) screen.sensorAdapter.getItem(i)).getmName() + ";";
		}
		return rows;
	}

	/** The latest dialog's message, after pressing OK on it. */
	String ok() {
		// The message is read before OK is pressed, and settle() then lets whatever the click sets
		// off run, so a following call sees the next dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.settle();
		return message;
	}

	@Test
	public void powerMetersAndTrainersAreListedAndCalibrated() {
		phone.addSensor(1, 120, "Chest strap");
		phone.addSensor(2, 11, "Left crank");
		phone.addSensor(4, 11, "Right crank");
		phone.addSensor(5, 17, "Trainer");
		screen = (IpWattsActivity) phone.launch();
		phone.run(4.5);
		// The chest strap (type 120) is expected to be left out, and the trainer comes first
		// although it was added last.
		assertEquals("Trainer;Left crank;Right crank;", rows());
		// Re-adding bd_id 2 must replace that row in place rather than add a fourth.
		phone.addSensor(2, 11, "Left crank, new battery");
		phone.settle();
		assertEquals("Trainer;Left crank, new battery;Right crank;", rows());

		phone.broadcast(new Intent("com.welmelio.android.IpAntMan.note.RX_TIMEOUT_EVENT").putExtra("bd_id", 4).putExtra("device_type", 11));
		assertEquals("Trainer;Left crank, new battery;", rows());
		phone.run(20.1);
		assertEquals("Trainer;Left crank, new battery;Right crank;", rows());

		// Position 2 is the third row, Right crank, which is listed again after the run above.
		shadowOf(screen.sensorList).performItemClick(2);
		assertEquals("Calibrate the power meter Right crank", ok());
		assertEquals("The sensor calibrated, code 104.", ok());
		// Neither 9 nor "Gone" matches an added sensor. The first ok() accepts the prompt and the
		// answer is expected to be a failure with code 0.
		screen.CalibrateDialog(9, "Gone");
		ok();
		assertEquals("The sensor did not calibrate, code 0.", ok());
	}
}
