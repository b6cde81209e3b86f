package com.welmelio.android.ipwatts;

/** A speed in the selected unit; a negative speed means no reading. */
public class SpeedHelper extends UnitsHelperBase {

	public float speed;

	/**
	 * From the time of one wheel revolution in 1/1024 s: -1 means no reading, 0 no revolution
	 * (speed 0).
	 */
	public void setSpeed(int period) {
		if (period < 0) {
			speed = -1.0F;
		} else if (period == 0) {
			speed = 0.0F;
		} else {
			speed = wheelSizeMetresX1024 / period * speedFactor;
		}
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getSpeed() {
		return speed;
	}

	public String getSpeedString() {
		return speed < 0 ? "--" : String.format("%.1f", speed);
	}
}
