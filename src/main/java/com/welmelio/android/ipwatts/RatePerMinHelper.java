package com.welmelio.android.ipwatts;

/** A rate per minute (cadence, heart rate); a negative rate means no reading. */
public class RatePerMinHelper {

	public int rate;

	/** From the time of one event in 1/1024 s: -1 means no reading, 0 no event (rate 0). */
	public void setRatePeriod(int period) {
		if (period < 0) {
			rate = -1;
		} else if (period == 0) {
			rate = 0;
		} else {
			rate = Math.round(60 * 1024.0F / period);
		}
	}

	public void setRateDirect(int rate) {
		this.rate = rate;
	}

	public int getRate() {
		return rate;
	}

	public String getRateString() {
		return rate < 0 ? "--" : Integer.toString(rate);
	}
}
