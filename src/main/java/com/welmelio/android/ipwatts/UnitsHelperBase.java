package com.welmelio.android.ipwatts;

/**
 * The speed unit and wheel size that the helpers compute with. The screen sets them from the
 * settings.
 */
public class UnitsHelperBase {

	/** The speed units, in the order of the ordinals that the settings store. */
	public enum SpeedDistanceUnit {
		MPH, KMH, METRES_PER_SECOND, KNOTS
	}

	public static int wheelSize = 2096;
	public static SpeedDistanceUnit speedDistanceUnit = SpeedDistanceUnit.KMH;
	// factor from m/s to the selected speed unit
	public static float speedFactor = 3.6F;
	public static float wheelSizeMetres = 2.096F;
	public static float wheelSizeMetresX1024 = 2146.304F;
}
