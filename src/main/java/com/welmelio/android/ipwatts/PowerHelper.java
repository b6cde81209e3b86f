package com.welmelio.android.ipwatts;

/**
 * One power meter's reading: watts, pedal percent, the watt-seconds so far, and whether a reading
 * came since the flag was last cleared.
 */
public class PowerHelper {

	public int power;
	// 255: the sensor sends no pedal balance
	public int percent = 255;
	public double wattSecs;
	public boolean updated;

	/** Sets the watts and marks the reading updated. */
	public void setPower(int power) {
		this.power = power;
		updated = true;
	}

	public int getPower() {
		return power;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public int getPercent() {
		return percent;
	}

	public void setWattSecs(double wattSecs) {
		this.wattSecs = wattSecs;
	}

	public void incrementWattSecs(double wattSecs) {
		this.wattSecs += wattSecs;
	}

	public double getWattSecs() {
		return wattSecs;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public boolean getUpdated() {
		return updated;
	}

	/** The watts and, when the sensor sends one, the pedal balance (the low 7 bits) in percent. */
	public String getPowerString() {
		return percent == 255 ? Integer.toString(power) : power + " " + (percent & 127) + "%";
	}
}
