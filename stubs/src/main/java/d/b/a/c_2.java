package d.b.a;

import android.app.Activity;
import android.app.Dialog;

/** Stand-in for the distribution library's base activity: its dialog q.c is the About dialog. */
public class c_2 extends Activity {

	public final b_2 q = new b_2(this);

	@Override
	public Dialog onCreateDialog(int id) {
		if (id == q.c) {
			return new a_2(this);
		}
		return super.onCreateDialog(id);
	}
}
