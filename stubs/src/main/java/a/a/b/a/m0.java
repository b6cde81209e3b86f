package a.a.b.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's notification builder that IpWattsMainService uses below
 * API 26, built on android.app.Notification.
 */
public class m0 {

	/** The builder: title b, text c, content intent d; F holds the icon. */
	public static class d_2 {
		public final Context a;
		public CharSequence b;
		public CharSequence c;
		public PendingIntent d;
		public final Notification F = new Notification();

		public d_2(Context context) {
			a = context;
		}

		public static CharSequence c(CharSequence text) {
			return text;
		}
	}

	/** The plain style. */
	public static class e {
	}

	public static class a_5 {
		/** Builds the Notification that the builder describes. */
		@SuppressWarnings("deprecation")
		public static Notification a(d_2 builder, e style) {
			return new Notification.Builder(builder.a).setContentTitle(builder.b).setContentText(builder.c)
					.setContentIntent(builder.d).setSmallIcon(builder.F.icon).build();
		}
	}
}
