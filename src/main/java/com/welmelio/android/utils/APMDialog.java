package com.welmelio.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.welmelio.android.ipwatts.R;

/** Says that the ANT+ sensor manager is not installed and offers to install it. */
public class APMDialog extends AlertDialog {

	public static final String SENSOR_MANAGER = "com.welmelio.android.ipantman";

	public APMDialog(Activity activity) {
		this(activity, R.string.apm_missing);
	}

	public APMDialog(final Activity activity, int message) {
		super(activity);
		setTitle(R.string.app_name);
		setMessage(activity.getString(message));
		setButton(BUTTON_POSITIVE, activity.getString(R.string.apm_install), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SENSOR_MANAGER)));
			}
		});
		setButton(BUTTON_NEGATIVE, activity.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	/** The sensor manager's version code, or -1 when it is not installed. */
	public static int installedVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(SENSOR_MANAGER, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/** Shows the activity's dialog with that id when the sensor manager is missing; true when it did. */
	public static boolean showDialogIfNeeded(Activity activity, int id) {
		if (installedVersion(activity) >= 0) {
			return false;
		}
		activity.showDialog(id);
		return true;
	}
}
