package a.a.a.a;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for the distribution library's helpers: forwarding to a screen (the EULA, the recent
 * changes), the app's version code, and whether an activity answers an intent.
 */
public class d_2 {

	public static final String EXTRA_CALLER = "org.openintents.distribution.caller";

	/** Starts that screen for the caller and finishes the caller. */
	public static void a(Activity caller, Class<?> screen) {
		caller.startActivity(new Intent(caller, screen).putExtra(EXTRA_CALLER, caller.getComponentName()));
		caller.finish();
	}

	/** A screen that a() started is done: it starts its caller again and finishes. */
	public static void returnToCaller(Activity screen) {
		ComponentName caller = screen.getIntent().getParcelableExtra(EXTRA_CALLER);
		screen.startActivity(new Intent().setComponent(caller));
		screen.finish();
	}

	public static int e(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static boolean a(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}
