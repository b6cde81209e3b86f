/*
 * Plays Android around the app under Robolectric. Tests push intents and lifecycle steps through
 * it, and settle() drains the main looper and forwards started services and activities until the
 * app rests. Screens form a stack whose head is the top activity. Services are kept by class name,
 * so later starts reach the same instance.
 */
package com.welmelio.android.ipwatts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welmelio.android.ipantman.SensorProvider;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part, as a phone plays it under Robolectric: the sensor manager installed, the app
 * launched from its launcher intent, each started service handed to its service and each started
 * activity of the app shown on top; intents for other apps' screens are kept in elsewhere.
 */
public class Phone {

	public final Application app = RuntimeEnvironment.getApplication();
	public final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	public final HashMap<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Intents whose activity does not resolve to this app's package are collected here rather than
	 * built.
	 */
	public final ArrayList<Intent> elsewhere = new ArrayList<>();
	/**
	 * Raised before each start command, so every command gets a new id.
	 */
	public int startId = 0;

	/** A new phone: the app's process starts afresh, external storage is mounted. */
	public Phone() {
		// These flags are static and a new application leaves them as the last test set them, so
		// they are reset here.
		IpWattsApplication.sessionActive = false;
		IpWattsApplication.sessionPaused = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	public Phone installSensorManager(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.welmelio.android.ipantman";
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// Once the package manager knows this package, installedVersion returns this version code.
		shadowOf(app.getPackageManager()).installPackage(info);
		// Registers the sensor manager's provider, so sensor uri queries and the inserts below
		// reach it.
		Robolectric.setupContentProvider(SensorProvider.class, SensorProvider.AUTHORITY);
		return this;
	}

	/** A user who has accepted the EULA and seen this version's changes. */
	public Phone eulaAccepted() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula_accepted", true)
				.putInt("org.openintents.distribution.version_number_check", 1).commit();
		return this;
	}

	/** A sensor that the sensor manager holds. */
	public void addSensor(int id, int type, String name) {
		ContentValues sensor = new ContentValues();
		sensor.put("bd_id", id);
		sensor.put("type", type);
		sensor.put("name", name);
		sensor.put("pair_flags", 0);
		// SensorBase reads only bd_id, type, name and pair_flags; calibration is stored beside
		// them.
		sensor.put("calibration", 100 + id);
		app.getContentResolver().insert(SensorProvider.CONTENT_URI, sensor);
	}

	public Activity launch() {
		show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle();
		return top();
	}

	public void leave() {
		// Pauses then stops the top screen, as when the user goes elsewhere; the screen stays on
		// the stack.
		screens.peek().pause().stop();
		settle();
	}

	public void comeBack() {
		screens.peek().restart().start().resume();
		settle();
	}

	public void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		settle();
	}

	/** The activity's options menu as it builds it. */
	public static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	public Activity top() {
		return screens.isEmpty() ? null : screens.peek().get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** Runs the main looper and hands on what the app starts, until nothing more happens. */
	public void settle() {
		// Loops until a whole pass finds nothing to do, because starting a service or screen can
		// post more messages and start more.
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				startService(intent);
				busy = true;
			}
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
				if (target != null && target.activityInfo.packageName.equals(app.getPackageName())) {
					show(intent);
				} else {
					elsewhere.add(intent);
				}
				busy = true;
			}
			// A finished top screen is destroyed and the one beneath restarted, as the back stack
			// would do.
			if (top() != null && top().isFinishing()) {
				screens.pop().pause().stop().destroy();
				if (!screens.isEmpty()) {
					screens.peek().restart().start().resume();
				}
				busy = true;
			}
		}
	}

	/** Lets that many seconds pass, a tenth at a time. */
	public void run(double seconds) {
		// Settling after each 100 ms step hands on whatever delayed messages started before time
		// moves on.
		for (int tenth = 0; tenth < seconds * 10; tenth++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			settle();
		}
	}

	public void show(Intent intent) {
		ActivityController<? extends Activity> below = screens.peek();
		if (below != null) {
			below.pause();
		}
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(classOf(intent, Activity.class), intent).create();
		// A screen that finishes in onCreate is destroyed and never pushed; the screen below is
		// resumed without being stopped.
		if (screen.get().isFinishing()) {
			screen.destroy();
			if (below != null) {
				below.resume();
			}
			return;
		}
		// The new screen resumes before the old one stops, and an old screen that finished
		// meanwhile is destroyed and dropped.
		screen.start().postCreate(null).resume().visible();
		if (below != null) {
			below.stop();
			if (below.get().isFinishing()) {
				screens.remove(below.destroy());
			}
		}
		screens.push(screen);
	}

	public void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> service = services.get(name);
		if (service == null) {
			service = Robolectric.buildService(classOf(intent, Service.class), intent).create();
			services.put(name, service);
		}
		// Each start delivers its intent to the one service instance, with a new start id.
		service.withIntent(intent).startCommand(0, ++startId);
		// A service that stopped itself during the command is destroyed and forgotten, so
		// service() then returns null.
		if (shadowOf(service.get()).isStoppedBySelf()) {
			services.remove(name).destroy();
		}
	}

	public static <T> Class<? extends T> classOf(Intent intent, Class<T> kind) {
		try {
			// Throws IllegalStateException when the component names no loadable class.
			return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
