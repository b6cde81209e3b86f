package d.b.a;

import android.app.Activity;

/**
 * Stand-in for the distribution library's ids of an activity: the activity a, its first menu id b
 * and its first dialog id c.
 */
public class b_2 {
	public Activity a;
	public int b;
	public int c;

	public b_2(Activity activity) {
		a = activity;
	}
}
