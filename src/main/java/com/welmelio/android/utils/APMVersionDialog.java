package com.welmelio.android.utils;

import android.app.Activity;

import com.welmelio.android.ipwatts.R;

/** Says that the installed ANT+ sensor manager is too old and offers to install a new one. */
public class APMVersionDialog extends APMDialog {

	public APMVersionDialog(Activity activity) {
		super(activity, R.string.apm_old);
	}

	/**
	 * Shows the activity's dialog with that id when the installed sensor manager is older than
	 * minVersionCode; true when it did. A missing one is APMDialog's.
	 */
	public static boolean showDialogIfNeeded(Activity activity, int id, int minVersionCode) {
		int version = installedVersion(activity);
		if (version < 0 || version >= minVersionCode) {
			return false;
		}
		activity.showDialog(id);
		return true;
	}
}
