/*
 * Plain unit tests of the reading helpers. Each test feeds a period or value and checks the
 * strings the screen shows.
 */
package com.welmelio.android.ipwatts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpersTest {

	@Test
	public void speedComesFromTheWheelPeriodInTheChosenUnit() {
		// With a 2 m wheel and km/h, a 512-tick revolution gives 2048 / 512 = 4 m/s, times 3.6 =
		// 14.4.
		UnitsHelperBase.wheelSizeMetresX1024 = 2.0F * 1024;
		UnitsHelperBase.speedFactor = 3.6F;
		SpeedHelper speed = new SpeedHelper();
		speed.setSpeed(512);
		assertEquals("14.4", speed.getSpeedString());
		speed.setSpeed(0);
		assertEquals("0.0", speed.getSpeedString());
		speed.setSpeed(-1);
		assertTrue(speed.getSpeed() < 0);
		assertEquals("--", speed.getSpeedString());
	}

	@Test
	public void ratePerMinuteComesFromThePeriod() {
		RatePerMinHelper rate = new RatePerMinHelper();
		rate.setRatePeriod(1024);
		assertEquals("60", rate.getRateString());
		rate.setRatePeriod(0);
		assertEquals(0, rate.getRate());
		rate.setRatePeriod(-1);
		assertEquals("--", rate.getRateString());
	}

	@Test
	public void powerShowsThePedalBalanceOnlyWhenSentAndMarksItsUpdate() {
		PowerHelper power = new PowerHelper();
		power.setUpdated(false);
		power.setPower(250);
		assertTrue(power.getUpdated());
		assertEquals("250", power.getPowerString());
		// 180 has the high bit set; the low 7 bits give 52, while 255 alone means no balance.
		power.setPercent(128 + 52);
		assertEquals("250 52%", power.getPowerString());
		power.setUpdated(false);
		// setPercent leaves the updated flag alone; only setPower raises it.
		power.setPercent(255);
		assertFalse(power.getUpdated());
	}
}
