package d.b.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.welmelio.android.ipwatts.R;

/** Stand-in for the distribution library's About dialog: the app's name and version. */
public class a_2 extends AlertDialog {

	public a_2(Context context) {
		super(context);
		setTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "?";
		}
		setMessage(context.getString(R.string.about_version, version));
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
	}

	/** Shows the About dialog, the activity's dialog with that id. */
	public static void a(Activity activity, int id) {
		activity.showDialog(id);
	}
}
