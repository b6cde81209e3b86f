/*
 * Shows live cycling readings (speed, cadence, heart rate and power) that arrive as broadcasts
 * from an external ANT+ sensor manager service, and lets the rider start or stop recording in
 * IpWattsMainService. onResume starts the app's own service and registers the receivers. Unless a
 * session is active, it also posts startAnt, whose REGISTER_ANT request is answered by ANT_READY;
 * that leads to lookForSensors and a later searchPower. NEW_SENSOR_EVENT broadcasts pick one
 * device id per metric, and data broadcasts from other ids are dropped; each accepted reading sets
 * an updated flag, which setupTopLines turns into a layout that reassigns the four quadrant views.
 * onPause undoes the registration and, when not recording, unregisters ANT and stops the own
 * service, with the ready flag, antState and the static session flags in IpWattsApplication tying
 * these steps together.
 */
package com.welmelio.android.ipwatts;

import a.a.a.a.d_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.welmelio.android.ipantmanapi.SensorBase;
import com.welmelio.android.utils.APMDialog;
import com.welmelio.android.utils.APMVersionDialog;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.LabeledTextView;

import d.b.a.a_2;
import d.b.a.b_2;
import d.b.a.c_2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.openintents.distribution.EulaActivity;
import org.openintents.distribution.NewVersionActivity;

public class IpWattsActivity extends c_2 implements AdapterView.OnItemClickListener {

	/**
	 * Static, so the anonymous receivers, listeners and dialog buttons all log through the same
	 * instance.
	 */
	public final static Logger logger = LoggerFactory.getLogger(IpWattsMainService.class);

	/**
	 * Per-metric aliases, each pointing at one of the four quadrant views below; setupTopLines
	 * reassigns them so a metric can move to another quadrant. The receivers write readings only
	 * through these aliases, never through the quadrant fields.
	 */
	public LabeledTextView powerView;
	public LabeledTextView cadenceView;

	public LabeledTextView speedView;
	public LabeledTextView heartRateView;

	/**
	 * The four quadrant views from the layout. onCreate first aliases them as speed, cadence,
	 * heart rate and power in that order, and topLeftText also hosts the delayed tasks posted with
	 * postDelayed.
	 */
	public LabeledTextView topLeftText;
	public LabeledTextView topRightText;
	public LabeledTextView bottomRightText;
	public LabeledTextView bottomLeftText;

	/**
	 * Every use of this view is null-checked, so a layout without power_cadence_line still works.
	 */
	public LinearLayout powerCadenceLine;

	public Button startStopButton;
	public Button pauseResumeButton;

	/**
	 * False when onCreate showed the ANT+ plugin or version dialog. onResume and onPause then both
	 * skip receiver registration, the ANT start, the wake lock and their undo, so the register and
	 * unregister calls stay paired.
	 */
	public boolean ready = true;

	public IpWattsApplication app;

	public Context context;

	public IntentFilter eventFilter;
	public IntentFilter calibrationFilter;

	public ListView sensorList;
	public SensorListAdapter sensorAdapter;

	public PowerManager powerManager;
	public PowerManager.WakeLock wakeLock;

	/**
	 * Set when a metric's source is found or a reading for it arrives, and cleared only in
	 * onCreate and onResume. They feed the bitmask in setupTopLines, so the layout can only gain
	 * metrics between two resumes.
	 */
	public boolean cadenceUpdated = false;
	public boolean speedUpdated = false;
	public boolean heartRateUpdated = false;
	public boolean powerUpdated = false;

	/**
	 * Device ids chosen per metric, where 0 means none chosen yet; data broadcasts whose bd_id
	 * differs are ignored. When a power meter also supplies cadence or speed, those ids equal
	 * powerSourceId, and the selection rules treat that equality as a fallback a dedicated sensor
	 * may replace.
	 */
	public int heartRateSourceId = 0;
	public int speedSourceId = 0;
	public int cadenceSourceId = 0;
	public int powerSourceId = 0;

	/**
	 * Created in onCreate after the launch checks; each turns the raw broadcast values into
	 * display strings.
	 */
	public SpeedHelper speedHelper = null;
	public RatePerMinHelper cadenceHelper = null;
	public RatePerMinHelper heartRateHelper = null;
	public PowerHelper powerHelper = null;

	/**
	 * 0 before the resume work, 1 once startAnt is posted and ANT_READY is awaited, 2 after
	 * lookForSensors has sent its requests, and -1 after ANT_NOT_READY. Only state 1 reacts to
	 * ANT_READY, so a repeated ready note does not restart the sensor search.
	 */
	public int antState = 0;

	/** The ANT registration that onResume posts; onPause drops it if it has not run yet. */
	public Runnable startAntTask = null;

	/**
	 * The last layout bitmask applied by setupTopLines, reset to 0 in onCreate and onResume.
	 * Because 0 also means no data, a resume with no flags set makes setupTopLines skip all of its
	 * work.
	 */
	public int topLinesType = 0;

	/**
	 * Posted with a delay from lookForSensors, after a new power meter joins the list, and after a
	 * power meter times out; each run only sends a power search request.
	 */
	public Runnable searchPowerTask = new Runnable() {

		@Override
		public void run() {
			searchPower();
		}

	};

	/*
	 * receives the calback from the service calibration attempt.
	 */
	public BroadcastReceiver calibrationReceiver = new BroadcastReceiver() {

		// Registered in every onResume regardless of ready, and unregistered in onPause. It turns
		// the CALIBRATION_EVENT reply to CalibrateDialog's request into a result dialog; a missing
		// result_code reads as 0 and a missing result reads as failure.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT")) {
				short resultCode = intent.getShortExtra("result_code", (short) 0);
				boolean result = intent.getBooleanExtra("result", false);
				logger.info("recieved CALIBRATION_EVENT result :" + result + " code :" + resultCode);
				CalibrateResultDialog(result, resultCode);
			}
		}
	};

	// Menu Related methods

	@Override
	public Dialog onCreateDialog(int dialogID) {
		// Ids 0 and 1 are the ones onCreate passes to APMDialog.showDialogIfNeeded and
		// APMVersionDialog.showDialogIfNeeded; any other id falls through to the platform default.
		switch (dialogID) {
		case 0: {
			// ANT+ dialog
			return new APMDialog(this);
		}

		case 1: {
			// ANT+ version dialog
			return new APMVersionDialog(this);
		}

		default: {
			return super.onCreateDialog(dialogID);
		}
		}
	}

	// /
	// / The Heart of the thing receives the data from the services and
	// / updates the activity.
	// /
	public final BroadcastReceiver eventReceiver = new BroadcastReceiver() {

		// Registered only while ready and resumed. Each branch matches one action added to
		// eventFilter in onCreate, and any other action only logs a warning.
		@Override
		public void onReceive(Context intentContext, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.welmelio.android.IpAntMan.event.BIKE_SPEED")) {
				int bdId = intent.getIntExtra("bd_id", 0);
				int count = intent.getIntExtra("count", 0);
				int time = intent.getIntExtra("time", 0);
				// Speed is the only metric whose source can change from a data broadcast: a
				// reading from another device takes over only while the speed source equals the
				// power source. Before any source is chosen both ids are 0 and equal, so the first
				// speed broadcast from any device claims speed.
				if (speedSourceId != bdId) {
					// We have a speed event on a different device.
					if (speedSourceId == powerSourceId) {
						// Our speed is currently from a power meter so lets switch to this one.
						speedSourceId = bdId;
						setupTopLines();
						logger.info("Setting  mSpeedId to :" + speedSourceId);
					}
				}

				if (speedSourceId == bdId) {
					// Averages the accumulated time over the reported event count by integer
					// division. For example, time 2048 with count 2 gives 1024; with count 0 the
					// raw time is used as is.
					if (count > 0) {
						time = time / count;
					}
					speedHelper.setSpeed(time);
					speedView.setEfficentText(speedHelper.getSpeedString());
					// Setting the flag and then calling setupTopLines lets the layout gain the
					// speed quadrant on the first reading. Later calls return early while the
					// bitmask is unchanged.
					speedUpdated = true;
					setupTopLines();
				}
			} else if (action.equals("com.welmelio.android.IpAntMan.event.BIKE_CADENCE")) {
				int bdId = intent.getIntExtra("bd_id", 0);
				// Cadence never changes its source here; readings from any device other than
				// cadenceSourceId are dropped.
				if (cadenceSourceId == bdId) {
					int count = intent.getIntExtra("count", 0);
					int time = intent.getIntExtra("time", 0);
					if (count > 0) {
						time = time / count;
					}
					// The same averaging as speed: a time of 3000 over count 3 gives a period of
					// 1000 for the helper.
					cadenceHelper.setRatePeriod(time);
					cadenceView.setEfficentText(cadenceHelper.getRateString());
					cadenceUpdated = true;
					setupTopLines();
				}
			} else if (action.equals("com.welmelio.android.IpAntMan.event.BIKE_POWER")) {
				int bdId = intent.getIntExtra("bd_id", 0);
				if (powerSourceId == bdId) {
					int power = intent.getIntExtra("amount", 0);
					int count = intent.getIntExtra("count", 0);
					// A missing percent extra reads as 255. The amount is averaged like the times,
					// so 600 over count 3 gives 200 watts.
					int percent = intent.getIntExtra("percent", 255);
					if (count > 0) {
						power = power / count;
					}
					// The helper's updated mark is cleared before the new percent and power are
					// stored in it.
					powerHelper.setUpdated(false);
					powerHelper.setPercent(percent);
					powerHelper.setPower(power);
					powerView.setEfficentText(powerHelper.getPowerString());
					powerUpdated = true;
					setupTopLines();
				}
			} else if (action.equals("com.welmelio.android.IpAntMan.event.HR")) {
				int bdId = intent.getIntExtra("bd_id", 0);
				int hr = intent.getIntExtra("amount", 0);
				// Heart rate arrives as a direct value, so no averaging is done and only the
				// chosen source is shown.
				if ( heartRateSourceId == bdId ) {
					heartRateHelper.setRateDirect(hr);
					heartRateView.setEfficentText(heartRateHelper.getRateString());

					heartRateUpdated = true;
					setupTopLines();
				}
			} else if (action.equals("com.welmelio.android.IpAntMan.note.ANT_READY")) {
				logger.info("recieved ANT_READY");
				// Only state 1, set in onResume when startAnt is posted, starts the search;
				// lookForSensors then moves the state to 2.
				if (antState == 1) {
					lookForSensors();
				}
			} else if (action.equals("com.welmelio.android.IpAntMan.note.ANT_NOT_READY")) {
				String error = intent.getStringExtra("error");
				logger.info("recieved ANT_NOT_READY :" + error);
				// The error text from the broadcast is shown as is. State -1 makes later ANT_READY
				// notes do nothing until onResume sets the state back to 1.
				Toast.makeText(context, error, Toast.LENGTH_LONG).show();
				antState = -1;
			} else if (action.equals("com.welmelio.android.IpAntMan.note.RX_TIMEOUT_EVENT")) {
				int bdId = intent.getIntExtra("bd_id", 0);
				String uri = intent.getStringExtra("uri");
				int type = intent.getIntExtra("device_type", 0);
				logger.info("recieved RX_TIMEOUT_EVENT :" + uri);
				// The timed-out device leaves the sensor list; only a successful remove is traced.
				if ( sensorAdapter.remove(bdId)) {
					logger.trace("removed OK");
				};
				// if it was a power meter we have to go looking again
				if ((type==11) && !IpWattsApplication.sessionActive) {
					topLeftText.postDelayed(searchPowerTask, 20000);
				}
			} else if (action.equals("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT")) {
				String uri = intent.getStringExtra("uri");
				int id = intent.getIntExtra("bd_id", 0);

				SensorBase sensor = new SensorBase(context, Uri.parse(uri));
				// Only sensors with zero pair flags take part in source selection. Every sensor,
				// whatever its flags, still reaches the list check further down.
				if ( sensor.getmPairFlags()==0) {
					// Check if this is a node we want to record the data from.
					logger.debug("recieved own NEW_SENSOR_EVENT :" + uri);
					// The type values follow the case comments: 120 heart rate, 121 speed-cadence,
					// 122 cadence, 123 speed, 11 power. Any other type changes no source but still
					// reaches setupTopLines.
					switch (sensor.getmType()) {
						case 120: {
							// HR
							heartRateUpdated = true;
							if (heartRateSourceId == 0) {
								heartRateSourceId = id;
								logger.info("HR source :" + id);
							} else {
								logger.debug("Got extra HR source :" + id);
							}

							break;
						}
						case 121: {
							// Speed-Cadence
							speedUpdated = true;
							cadenceUpdated = true;
							// A dedicated sensor takes cadence if none is set or if it is borrowed
							// from the power meter. Once a dedicated sensor holds the role, later
							// ones are only logged, and the speed check below follows the same
							// rule.
							if (cadenceSourceId == 0 || cadenceSourceId == powerSourceId) {
								cadenceSourceId = id;
								logger.info("Cadence source :" + id);
							} else {
								logger.info("Got extra Cadence source :" + id);
							}
							if (speedSourceId == 0 || speedSourceId == powerSourceId) {
								speedSourceId = id;
								logger.info("Speed source :" + id);
							} else {
								logger.info("Got extra Speed-Cadence source :" + id);
							}
							break;
						}
						case 122: {
							// Cadence
							cadenceUpdated = true;
							if (cadenceSourceId == 0 || cadenceSourceId == powerSourceId) {
								cadenceSourceId = id;
								logger.info("Cadence source :" + id);
							} else {
								logger.info("Got extra Cadence source :" + id);
							}
							break;
						}
						case 123: {
							// Speed
							speedUpdated = true;
							// The same rule as for 121 and 122, written inverted, with one
							// addition: id 0 never becomes the speed source.
							if (id == 0 || (speedSourceId != 0 && speedSourceId != powerSourceId)) {
								logger.info("Got extra Speed source :" + id);
							} else {
								speedSourceId = id;
								logger.info("Speed source :" + id);
							}
							break;
						}
						case 11: {
							// Power
							powerUpdated = true;
							// The first power meter becomes the power source, and later ones are
							// only logged.
							if (powerSourceId == 0) {
								powerSourceId = id;
								logger.info("Power source :" + id);
							} else {
								logger.debug("Got extra Power source :" + id);
							}
							// Fall back to the power meter for cadence and speed
							if (cadenceSourceId == 0) {
								cadenceSourceId = id;
								logger.info("Cadence source :" + id);
							}
							if (speedSourceId == 0) {
								speedSourceId = id;
								logger.info("Speed source :" + id);
							}
							break;
						}
					}
					// Runs after any zero-flag sensor event, even an unknown type, so a new source
					// shows up in the layout at once.
					setupTopLines();
				}

				// The list keeps only power meters and FEC devices, each wrapped in a
				// SensorListener that is registered before it is added. Listeners of any other
				// type are created and dropped without being registered.
				if (!sensorAdapter.contains(id)) {
					// Not in sensor list make sure we are interested.
					logger.debug("recieved list NEW_SENSOR_EVENT :" + uri);
					SensorListener sensorListener = new SensorListener(context, Uri.parse(uri));
					switch (sensorListener.getmType()) {
						case 11: {
							// Power
							logger.info("Got Power :" + id);
							sensorListener.register();
							sensorAdapter.addItem(sensorListener);
							// Adding a power meter also schedules a power search 2 s later.
							topLeftText.postDelayed(searchPowerTask, 2000);

							break;
						}
						case 120:
						case 121:
						case 122:
						case 123:
							// HR, Speed-Cadence, Cadence, Speed
							// Already have those covered by auto record so do nothing
							logger.debug("Got extra source not interested :" + id);
							break;
						case 17: {
							// FEC
							logger.info("Got FEC :" + id);
							sensorListener.register();
							sensorAdapter.addItem(sensorListener);
							break;
						}
					}					
				}
			} else {
				logger.warn("Service Broadcast reciver unknowen action :" + action);
			};

		}
	};

	/**
	 * Rewrites the intent's target to the external sensor manager's MainService, so the caller's
	 * intent is changed in place. From API 26 on, startForegroundService is used; both calls
	 * return the started component, or null when the service cannot be found.
	 */
	public static ComponentName StartIpSensorMan(Context context, Intent intent) {
		intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return context.startService(intent);
		} else {
			return context.startForegroundService(intent);
		}
	}

	/**
	 * The same version switch for intents already aimed at IpWattsMainService; the action string
	 * is the only instruction the intent carries.
	 */
	public static ComponentName StartOwnService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return context.startService(intent);
		} else {
			return context.startForegroundService(intent);
		}
	}

	/**
	 * Sends three START_SENSOR_TYPE requests with the same device_id: one for type 120, one for
	 * type 17, and one whose type is that same value. It then sets antState to 2 and schedules the
	 * power search 2 s later.
	 */
	public void lookForSensors() {
		logger.info("Starting for own Sensors");

		Intent sensorType = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
		sensorType.putExtra("device_type", 120);
		sensorType.putExtra("device_id", 16777216);
		StartIpSensorMan(IpWattsActivity.this, sensorType);

		Intent sensorType2 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
		sensorType2.putExtra("device_type", 17);
		sensorType2.putExtra("device_id", 16777216);
		StartIpSensorMan(IpWattsActivity.this, sensorType2);

		Intent sensorType3 = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
		sensorType3.putExtra("device_type", 16777216);
		sensorType3.putExtra("device_id", 16777216);
		StartIpSensorMan(IpWattsActivity.this, sensorType3);

		antState = 2;

		topLeftText.postDelayed(searchPowerTask, 2000);
	}

	/**
	 * Sends one START_SENSOR_TYPE request for type 11 with its own device_id value. It can run
	 * many times, since every power timeout and each new power meter posts it again.
	 */
	public void searchPower() {
		logger.debug("Starting for Power Sensors");

		Intent sensorType = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
		sensorType.putExtra("device_type", 11);
		sensorType.putExtra("device_id", 268435456);
		StartIpSensorMan(IpWattsActivity.this, sensorType);
	}

	/*
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Set true before the launch checks, so only a shown ANT+ dialog can turn it false for
		// this instance.
		ready = true;

		// Get the application context
		context = this;

		wakeLock = null;

		app = (IpWattsApplication) getApplication();

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		int requestCode = 100;
		b_2 distribution = q;
		distribution.b = requestCode;
		distribution.c = requestCode;

		// Show the EULA first, then the recent changes of a new version
		Activity eulaActivity = distribution.a;
		boolean eulaShown;
		// Without an accepted EULA the activity forwards to EulaActivity and skips the version
		// check, so that check runs only after the EULA is accepted.
		if (PreferenceManager.getDefaultSharedPreferences(eulaActivity).getBoolean("eula_accepted", false)) {
			Log.d("EulaOrNewVersion", "Eula has been accepted.");
			eulaShown = false;
		} else {
			Log.d("EulaOrNewVersion", "Eula has not been accepted yet.");
			d_2.a(eulaActivity, EulaActivity.class);
			eulaShown = true;
		}
		boolean forwarded;
		// When the stored version number, 0 if never stored, differs from the current one, the
		// activity forwards to NewVersionActivity; an equal number continues the normal start.
		if (!eulaShown) {
			Activity versionActivity = distribution.a;
			int lastVersion = PreferenceManager.getDefaultSharedPreferences(versionActivity)
					.getInt("org.openintents.distribution.version_number_check", 0);
			int currentVersion = d_2.e(versionActivity);
			if (lastVersion == currentVersion) {
				Log.i("EulaOrNewVersion", "Same version " + lastVersion + " as last launch.");
				forwarded = false;
			} else {
				Log.i("EulaOrNewVersion", "Newer version " + currentVersion + " since last launch " + lastVersion + ". Show recent changes.");
				d_2.a(versionActivity, NewVersionActivity.class);
				forwarded = true;
			}
		} else {
			forwarded = true;
		}
		// When forwarded, nothing below runs in this call: no layout, views, helpers, adapter or
		// eventFilter are set up.
		if (forwarded) return;

		// Short-circuit evaluation: when the plugin dialog is shown, the version dialog check is
		// not made. Either dialog clears ready for this instance.
		if (APMDialog.showDialogIfNeeded(this, 0) || APMVersionDialog.showDialogIfNeeded(IpWattsActivity.this, 1, 10004)) {
			ready = false;
		}

		setContentView(R.layout.main);

		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

		topLeftText = findViewById(R.id.top_left);
		topRightText = findViewById(R.id.top_right);
		bottomLeftText = findViewById(R.id.bottom_left);
		bottomRightText = findViewById(R.id.bottom_right);

		// The starting aliases keep speed top-left, cadence top-right, heart rate bottom-left and
		// power bottom-right until setupTopLines rebinds them.
		speedView = topLeftText;
		cadenceView = topRightText;
		heartRateView = bottomLeftText;
		powerView = bottomRightText;

		powerCadenceLine = findViewById(R.id.power_cadence_line);

		startStopButton = findViewById(R.id.start_stop);
		startStopButton.setOnClickListener(startStopListener);

		pauseResumeButton = findViewById(R.id.pause_resume);
		pauseResumeButton.setOnClickListener(pauseResumeListener);

		sensorList = findViewById(android.R.id.list);

		// onResume repeats the same resets, so the values here only matter before the first
		// resume.
		heartRateSourceId = 0;
		speedSourceId = 0;
		cadenceSourceId = 0;
		powerSourceId = 0;
		cadenceUpdated = false;
		speedUpdated = false;
		heartRateUpdated = false;
		powerUpdated = false;
		topLinesType = 0;

		antState = 0;

		speedHelper = new SpeedHelper();
		cadenceHelper = new RatePerMinHelper();
		heartRateHelper = new RatePerMinHelper();
		powerHelper = new PowerHelper();

		// Use IntentFilter to act on particular events broadcast by
		// Activities/Services
		eventFilter = new IntentFilter();
		eventFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_SPEED");
		eventFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_POWER");
		eventFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
		eventFilter.addAction("com.welmelio.android.IpAntMan.event.HR");
		eventFilter.addAction("com.welmelio.android.IpAntMan.note.ANT_READY");
		eventFilter.addAction("com.welmelio.android.IpAntMan.note.ANT_NOT_READY");
		eventFilter.addAction("com.welmelio.android.IpAntMan.note.RX_TIMEOUT_EVENT");
		eventFilter.addAction("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");



		// Clicks on list rows go to onItemClick, which offers calibration of that sensor.
		sensorAdapter = new SensorListAdapter(IpWattsActivity.this);
		sensorList.setAdapter(sensorAdapter);
		sensorList.setOnItemClickListener(IpWattsActivity.this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		logger.trace("onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		// if this device does not do ANT+ then remove the relevant menus
		if (!IpWattsApplication.antSupported) {
			menu.removeItem(R.id.menu_ant_sensors);
		}

		if (IpWattsApplication.sessionActive) {
			menu.removeItem(R.id.menu_start_logging);
		} else {
			menu.removeItem(R.id.menu_stop_logging);
		}

		menu.removeItem(R.id.menu_pause_logging);

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		logger.trace("onOptionsItemSelected");

		// Handle item selection
		switch (item.getItemId()) {

		case R.id.menu_ant_sensors:
			// Start the sensor control activity (probably external)
			if (IpWattsApplication.antSupported) {
				// first check that we have the plugin
				APMDialog.showDialogIfNeeded(IpWattsActivity.this, 0);
				Intent myIntent = new Intent("com.welmelio.android.IpAntMan.ACTION.SENSOR_VIEW");
				if (d_2.a(this, myIntent)) {
					startActivity(myIntent);
				}
			}
			return true;
		case R.id.menu_preferences:
			// Start the Preference display activity
			startActivity(new Intent().setClass(this, SettingsActivity.class));
			return true;
		case R.id.menu_about:
			a_2.a(this, 100);
			return true;
		case R.id.menu_start_logging:
			// If not already sEssionActive
			if (!IpWattsApplication.sessionActive) {
				StartOwnService(IpWattsActivity.this, new Intent("START_RECORDING", null, context, IpWattsMainService.class));
				// sessionActive changes right after the request is sent, without waiting for any
				// reply from the service.
				IpWattsApplication.sessionActive = true;
				setButtonState();
			}
			return true;
		case R.id.menu_stop_logging:
			// If sEssionActive
			if (IpWattsApplication.sessionActive) {
				StartOwnService(IpWattsActivity.this, new Intent("STOP_RECORDING", null, context, IpWattsMainService.class));
				IpWattsApplication.sessionActive = false;
				setButtonState();
			}
			return true;

		default:
			logger.error("onOptionsItemSelected unknowen " + item);
			// Unknown items are reported to analytics, and false is returned so the platform
			// handles them.
			AnaliticsWrapper.genericError("IpWattsActivity", "onOptionsItemSelected unknowen", new String[] { "item :" + item });
			return false;
		}
	}

	@Override
	public void onPause() {
		// The calibration receiver is unregistered whatever ready is, with any exception
		// swallowed. The rest of the undo runs only when ready, mirroring onResume.
		super.onPause();
		try {
			unregisterReceiver(calibrationReceiver);
		} catch (Exception e) {
		};

		if (ready) {
			unregisterReceiver(eventReceiver);
			releaseWakeLock();
			sensorAdapter.clear();
			// While recording, ANT stays registered and the own service keeps running. Otherwise
			// the pending startAnt is cancelled if it has not fired, ANT is unregistered under the
			// app name, and the own service gets STOP_SERVICE.
			if (!IpWattsApplication.sessionActive) {
				topLeftText.removeCallbacks(startAntTask);
				Intent unreg = new Intent("com.welmelio.android.IpAntMan.action.UNREGISTER_ANT");
				unreg.putExtra("name", getString(R.string.app_name));
				StartIpSensorMan(IpWattsActivity.this, unreg);
				StartOwnService(IpWattsActivity.this, new Intent("STOP_SERVICE", null, IpWattsActivity.this, IpWattsMainService.class));

			}
		}
	}

	@Override
	public void onResume() {
		// Clears source ids, flags and the cached layout so sensors are picked afresh on each
		// resume, and sends START_SERVICE to the own service every time, whatever ready is.
		super.onResume();

		logger.debug("IpWatts onResume");

		heartRateSourceId = 0;
		speedSourceId = 0;
		cadenceSourceId = 0;
		powerSourceId = 0;
		cadenceUpdated = false;
		speedUpdated = false;
		heartRateUpdated = false;
		powerUpdated = false;
		topLinesType = 0;

		StartOwnService(IpWattsActivity.this, new Intent("START_SERVICE", null, IpWattsActivity.this, IpWattsMainService.class));

		calibrationFilter = new IntentFilter();
		calibrationFilter.addAction("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
		registerReceiver(calibrationReceiver, calibrationFilter);

		if (ready) {
			// Preferences are reloaded first, so the unit statics below copy the current wheel
			// size and unit.
			app.loadPreferences();
			UnitsHelperBase.wheelSize = IpWattsApplication.wheelSize;
			UnitsHelperBase.speedDistanceUnit = IpWattsApplication.speedDistanceUnit;
			// factor from m/s to the selected speed unit
			switch (UnitsHelperBase.speedDistanceUnit.ordinal()) {
			// The ordinals match the label switch in setupTopLines: 0 is mph, 2 is m/s, 3 is
			// knots, and any other is km/h. For example, 10 m/s shows as 36 in km/h or about 22.4
			// in mph.
			case 0:
				UnitsHelperBase.speedFactor = 2.2369363F;
				break;
			case 2:
				UnitsHelperBase.speedFactor = 1.0F;
				break;
			case 3:
				UnitsHelperBase.speedFactor = 1.9438444F;
				break;
			default:
				UnitsHelperBase.speedFactor = 3.6F;
				break;
			}
			// The wheel size is divided by 1000 for metres and then scaled by 1024; for example,
			// 2100 gives 2.1 and 2150.4.
			UnitsHelperBase.wheelSizeMetres = UnitsHelperBase.wheelSize / 1000.0F;
			UnitsHelperBase.wheelSizeMetresX1024 = UnitsHelperBase.wheelSizeMetres * 1024.0F;
			setupTopLines();

			// Register receiver for incoming events
			registerReceiver(eventReceiver, eventFilter);

			// Tell the service to start the ANT+ proxy
			// if we are logging it is already running
			if (!IpWattsApplication.sessionActive) {
				// State 1 arms the ANT_READY branch, and registration is posted 2 s later so
				// onPause can cancel it. While recording, ANT is already registered, so the search
				// starts at once.
				antState = 1;
				topLeftText.postDelayed(startAntTask = new Runnable() {

					@Override
					public void run() {
						startAnt();
					}

				}, 2000);
			} else {
				lookForSensors();
			}

			// Runs last, and only when ready, so the wake lock is always paired with
			// releaseWakeLock in onPause.
			doWakeLock();
		}

		// Runs even when not ready, so the button texts and menu always reflect the static session
		// flags.
		setButtonState();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period forms one analytics session.
		AnaliticsWrapper.onStartSession(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		AnaliticsWrapper.onEndSession(this);
	}

	/**
	 * Sends REGISTER_ANT with the API version and the app name. A null component means the sensor
	 * manager service could not be started; this is logged, and logged a second time when ANT is
	 * supported.
	 */
	public void startAnt() {
		Intent registerAnt = new Intent("com.welmelio.android.IpAntMan.action.REGISTER_ANT");
		registerAnt.putExtra("api_version", 0x11000);
		registerAnt.putExtra("name", getString(R.string.app_name));
		ComponentName c = StartIpSensorMan(IpWattsActivity.this, registerAnt);
		if (c == null) {
			logger.warn("Failed to start AntPlusSensorManager");
			if (IpWattsApplication.antSupported) {
				logger.warn("failed to start Sensor Manager");
			}
		} else {
			logger.info("AntPlusSensorManager is :" + c.flattenToShortString());
		}
	}

	public void doWakeLock() {
		// Releases any earlier lock first, so repeated resumes never leave an older lock held.
		releaseWakeLock();
		int levelAndFlags = 0;

		boolean setKeyguard = false;
		// Profiles 0 and 1 pick a bright or dim screen lock, and profile 2 only sets keyguard
		// flags. Any other value takes no lock and clears the keyguard flags, the same as 0 and 1.
		switch (IpWattsApplication.powerProfile) {
		case 0:
			// always on screen
			levelAndFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
			break;
		case 1:
			// auto dim screen
			levelAndFlags = PowerManager.SCREEN_DIM_WAKE_LOCK;
			break;
		case 2:
			// Off and above lock screen
			setKeyguard = true;
			break;
		}

		// The check uses the chosen level rather than the profile. The level stays 0 for profile 2
		// and unknown profiles, so wakeLock stays null and acquire is skipped.
		if (levelAndFlags == PowerManager.SCREEN_BRIGHT_WAKE_LOCK) {
			logger.debug("SCREEN_BRIGHT_WAKE_LOCK");
			// ON_AFTER_RELEASE keeps the screen lit a little longer after the lock is released.
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "IpWatts:KeepScreenBright");
		} else if (levelAndFlags == PowerManager.SCREEN_DIM_WAKE_LOCK) {
			logger.debug("SCREEN_DIM_WAKE_LOCK");
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "IpWatts:KeepScreenDim");
		}

		if (null != wakeLock) { wakeLock.acquire(); }

		// Profile 2 lets the window show over the lock screen and dismiss the keyguard; every
		// other profile clears both flags so a changed preference takes effect.
		if (setKeyguard) {
			Window wind = getWindow();
			wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			logger.debug("Add FLAG_DISMISS_KEYGUARD");
		} else {
			Window wind = getWindow();
			wind.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			wind.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			logger.debug("Clear FLAG_DISMISS_KEYGUARD");
		}

	}

	public void releaseWakeLock() {
		// Releases only a lock that is held, and always drops the reference, so a second call
		// finds null and does nothing.
		if (null != wakeLock) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
				logger.trace("release Wake Lock");
			}
			wakeLock = null;
		}
	}


	public View.OnClickListener startStopListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Toggles recording by sending START_RECORDING or STOP_RECORDING and flips the static
			// flag at once, without waiting for the service.
			if (!IpWattsApplication.sessionActive) {
				StartOwnService(IpWattsActivity.this, new Intent("START_RECORDING", null, context, IpWattsMainService.class));
				IpWattsApplication.sessionActive = true;
			} else {
				StartOwnService(IpWattsActivity.this, new Intent("STOP_RECORDING", null, context, IpWattsMainService.class));
				IpWattsApplication.sessionActive = false;
			}
			setButtonState();
		}
	};

	public View.OnClickListener pauseResumeListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Only flips the static pause flag and refreshes the buttons; no intent is sent.
			IpWattsApplication.sessionPaused = !IpWattsApplication.sessionPaused;
			setButtonState();
		}
	};

	public void setButtonState() {
		// Invalidating the menu makes onCreateOptionsMenu swap the start and stop items to match.
		invalidateOptionsMenu();

		if (IpWattsApplication.sessionActive) {
			startStopButton.setText(R.string.stop_logging);
		} else {
			startStopButton.setText(R.string.start_logging);
		}

		// The pause button is set GONE on every call; only its text follows sessionPaused.
		pauseResumeButton.setVisibility(View.GONE);
		if (IpWattsApplication.sessionPaused) {
			pauseResumeButton.setText(R.string.resume_logging);
		} else {
			pauseResumeButton.setText(R.string.pause_logging);
		}
	}

	public void setupTopLines() {
		// Builds a bitmask from the four updated flags: cadence 1, heart rate 2, power 4, speed 8,
		// so heart rate plus power gives 6. Only when the mask differs from topLinesType are the
		// aliases rebound, visibility and portrait text sizes set, and colors and labels
		// reapplied. Metrics that are not shown stay bound to hidden quadrants, so the receivers
		// always have a view to write to.
		int newTopLineType = 0;
		if (cadenceUpdated) {
			newTopLineType += 1;
		}
		if (heartRateUpdated) {
			newTopLineType += 2;
		}
		if (powerUpdated) {
			newTopLineType += 4;
		}
		if (speedUpdated) {
			newTopLineType += 8;
		}
		// Read on every call, but text sizes change only in portrait; other orientations keep the
		// sizes from the layout.
		int orientation = getResources().getConfiguration().orientation;

		if (newTopLineType != topLinesType) {
			logger.trace("setupTopLines type :" + newTopLineType + " was :" + topLinesType);
			topLinesType = newTopLineType;
			Resources res = getResources();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// We need to at least set empty text to get
				// auto size to work with efficentText
				topLeftText.setText(Character.toString('\u3000'));
				topRightText.setText(Character.toString('\u3000'));
				bottomLeftText.setText(Character.toString('\u3000'));
				bottomRightText.setText(Character.toString('\u3000'));
				topLeftText.append("0");
				topRightText.append("0");
				bottomLeftText.append("0");
				bottomRightText.append("0");
			}
			// Cases 1 to 7 have no speed and put a present metric top-left; cases 8 to 15 always
			// put speed top-left with the others below. One metric shown uses top_only_one and two
			// use top_two_vert. Three use top_of_three for the top and top_all_four for the rest,
			// and four use top_all_four.
			switch (topLinesType) {
			case 0:
				// no data
				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.GONE);
				}
				topLeftText.setVisibility(View.GONE);
				topRightText.setVisibility(View.GONE);
				bottomLeftText.setVisibility(View.GONE);
				bottomRightText.setVisibility(View.GONE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					speedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_only_one));
				}
				break;
			case 1:
				// Cadence only
				cadenceView = topLeftText;
				heartRateView = bottomRightText;
				powerView = topRightText;
				speedView = bottomLeftText;

				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.GONE);
				}
				topLeftText.setVisibility(View.VISIBLE);
				topRightText.setVisibility(View.GONE);
				bottomLeftText.setVisibility(View.GONE);
				bottomRightText.setVisibility(View.GONE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					cadenceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_only_one));
				}
				break;
			case 2:
				// HR only
				heartRateView = topLeftText;
				cadenceView = bottomRightText;
				powerView = topRightText;
				speedView = bottomLeftText;

				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.GONE);
				}
				topLeftText.setVisibility(View.VISIBLE);
				topRightText.setVisibility(View.GONE);
				bottomLeftText.setVisibility(View.GONE);
				bottomRightText.setVisibility(View.GONE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					heartRateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_only_one));
				}
				break;
			case 3:
				// HR & Cadence

				heartRateView = topLeftText;
				cadenceView = bottomLeftText;
				powerView = topRightText;
				speedView = bottomRightText;

				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.VISIBLE);
				}
				topLeftText.setVisibility(View.VISIBLE);
				topRightText.setVisibility(View.GONE);
				bottomLeftText.setVisibility(View.VISIBLE);
				bottomRightText.setVisibility(View.GONE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					heartRateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_two_vert));
					cadenceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_two_vert));
				}
				break;
			case 4:
				// Power only
				powerView = topLeftText;
				heartRateView = bottomRightText;
				cadenceView = topRightText;
				speedView = bottomLeftText;

				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.GONE);
				}
				topLeftText.setVisibility(View.VISIBLE);
				topRightText.setVisibility(View.GONE);
				bottomLeftText.setVisibility(View.GONE);
				bottomRightText.setVisibility(View.GONE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					powerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_only_one));
				}
				break;
			case 5:
				// Power & Cadence
				powerView = topLeftText;
				cadenceView = bottomLeftText;
				heartRateView = topRightText;
				speedView = bottomRightText;

				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.VISIBLE);
				}
				topLeftText.setVisibility(View.VISIBLE);
				topRightText.setVisibility(View.GONE);
				bottomLeftText.setVisibility(View.VISIBLE);
				bottomRightText.setVisibility(View.GONE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					powerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_two_vert));
					cadenceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_two_vert));
				}
				break;

			case 6:
				// Hr & Power
				powerView = topLeftText;
				heartRateView = bottomLeftText;
				cadenceView = topRightText;
				speedView = bottomRightText;

				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.VISIBLE);
				}
				topLeftText.setVisibility(View.VISIBLE);
				topRightText.setVisibility(View.GONE);
				bottomLeftText.setVisibility(View.VISIBLE);
				bottomRightText.setVisibility(View.GONE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					powerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_two_vert));
					heartRateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_two_vert));
				}
				break;
			case 7:
				// Hr Power & Cadence
				powerView = topLeftText;
				heartRateView = bottomRightText;
				cadenceView = bottomLeftText;
				speedView = topRightText;

				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.VISIBLE);
				}
				topLeftText.setVisibility(View.VISIBLE);
				topRightText.setVisibility(View.GONE);
				bottomLeftText.setVisibility(View.VISIBLE);
				bottomRightText.setVisibility(View.VISIBLE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					powerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_of_three));
					heartRateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_all_four));
					cadenceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_all_four));
				}
				break;

			case 8:
				// Speed only
				speedView = topLeftText;
				cadenceView = bottomLeftText;
				heartRateView = bottomRightText;
				powerView = topRightText;
				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.GONE);
				}
				topRightText.setVisibility(View.GONE);
				bottomLeftText.setVisibility(View.GONE);
				bottomRightText.setVisibility(View.GONE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					speedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_only_one));
				}
				break;
			case 9:
				// Speed & cadence
				speedView = topLeftText;
				cadenceView = bottomLeftText;
				heartRateView = bottomRightText;
				powerView = topRightText;
				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.VISIBLE);
				}
				topRightText.setVisibility(View.GONE);
				bottomLeftText.setVisibility(View.VISIBLE);
				bottomRightText.setVisibility(View.GONE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					speedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_two_vert));
					cadenceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_two_vert));
				}
				break;
			case 10:
				// Speed & Hr
				speedView = topLeftText;
				heartRateView = bottomLeftText;
				cadenceView = bottomRightText;
				powerView = topRightText;
				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.VISIBLE);
				}
				topRightText.setVisibility(View.GONE);
				bottomLeftText.setVisibility(View.VISIBLE);
				bottomRightText.setVisibility(View.GONE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					speedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_two_vert));
					heartRateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_two_vert));
				}
				break;
			case 11:
				// Speed, Hr & Cadence
				speedView = topLeftText;
				heartRateView = bottomLeftText;
				cadenceView = bottomRightText;
				powerView = topRightText;
				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.VISIBLE);
				}
				topRightText.setVisibility(View.GONE);
				bottomLeftText.setVisibility(View.VISIBLE);
				bottomRightText.setVisibility(View.VISIBLE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					speedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_of_three));
					heartRateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_all_four));
					cadenceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_all_four));
				}
				break;
			case 12:
				// Speed & power
				speedView = topLeftText;
				powerView = bottomLeftText;
				heartRateView = bottomRightText;
				cadenceView = topRightText;
				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.VISIBLE);
				}
				topRightText.setVisibility(View.GONE);
				bottomLeftText.setVisibility(View.VISIBLE);
				bottomRightText.setVisibility(View.GONE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					speedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_two_vert));
					powerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_two_vert));
				}
				break;
			case 13:
				// Speed, power & Cadence
				speedView = topLeftText;
				powerView = bottomLeftText;
				cadenceView = bottomRightText;
				heartRateView = topRightText;
				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.VISIBLE);
				}
				topRightText.setVisibility(View.GONE);
				bottomLeftText.setVisibility(View.VISIBLE);
				bottomRightText.setVisibility(View.VISIBLE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					speedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_of_three));
					powerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_all_four));
					cadenceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_all_four));
				}
				break;
			case 14:
				// Speed, power & Hr
				speedView = topLeftText;
				powerView = bottomLeftText;
				heartRateView = bottomRightText;
				cadenceView = topRightText;
				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.VISIBLE);
				}
				topRightText.setVisibility(View.GONE);
				bottomLeftText.setVisibility(View.VISIBLE);
				bottomRightText.setVisibility(View.VISIBLE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					speedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_of_three));
					powerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_all_four));
					heartRateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_all_four));
				}
				break;
			case 15:
				// All
				speedView = topLeftText;
				powerView = bottomLeftText;
				heartRateView = bottomRightText;
				cadenceView = topRightText;
				if (null != powerCadenceLine) {
					powerCadenceLine.setVisibility(View.VISIBLE);
				}
				topRightText.setVisibility(View.VISIBLE);
				bottomLeftText.setVisibility(View.VISIBLE);
				bottomRightText.setVisibility(View.VISIBLE);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					speedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_all_four));
					cadenceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_all_four));
					powerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_all_four));
					heartRateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.top_all_four));
				}
				break;
			}

			// Colors are reapplied after rebinding because a quadrant may now show another metric:
			// one color for all when singleColorEnabled, otherwise one color per metric.
			if (IpWattsApplication.singleColorEnabled) {
				speedView.setTextColor(IpWattsApplication.textColor);
				heartRateView.setTextColor(IpWattsApplication.textColor);
				powerView.setTextColor(IpWattsApplication.textColor);
				cadenceView.setTextColor(IpWattsApplication.textColor);
			} else {
				speedView.setTextColor(IpWattsApplication.speedColor);
				heartRateView.setTextColor(IpWattsApplication.bpmColor);
				powerView.setTextColor(IpWattsApplication.powerColor);
				cadenceView.setTextColor(IpWattsApplication.rpmColor);
			}

			// speed unit label by unit ordinal
			String str = "kmh";
			// Picks the unit label by the same ordinals as speedFactor in onResume. Any ordinal
			// not listed reads kmh.
			switch (IpWattsApplication.speedDistanceUnit.ordinal()) {
				case 0:
					str = "Mph";
					break;
				case 2:
					str = "m/s";
					break;
				case 3:
					str = "knots";
					break;
			}
			// For each alias, label index 1 takes the metric name and index 0 the unit, again
			// because a quadrant may have changed metric.
			speedView.setLableText(1, getString(R.string.speed));
			speedView.setLableText(0, str);

			heartRateView.setLableText(1, getString(R.string.heart_rate));
			heartRateView.setLableText(0, getString(R.string.bpm));

			powerView.setLableText(1, getString(R.string.power));
			powerView.setLableText(0, getString(R.string.watts));

			cadenceView.setLableText(1, getString(R.string.cadence));
			cadenceView.setLableText(0, getString(R.string.rpm));
		}
	}

	/**
	 * Asks before calibrating. OK sends CALIBRATE_SENSOR with the id narrowed to int as bd_id, and
	 * the answer comes back through calibrationReceiver; Cancel only closes the dialog.
	 */
	public void CalibrateDialog(final long sensorId, final String sensorName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.calibrate_title);

		builder.setMessage(getString(R.string.calibrate_msg) + " " + sensorName);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				logger.debug("Asking " + sensorName + " to Calibrate.");
				Intent calibrate = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
				calibrate.putExtra("bd_id", (int) sensorId);
				StartIpSensorMan(IpWattsActivity.this, calibrate);
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.show();
	}

	/**
	 * Picks the success or failure title and message and formats the result code into the message
	 * as a string; the OK button only logs.
	 */
	public void CalibrateResultDialog(boolean result, int code) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (result) {
			builder.setTitle(R.string.callibration_success_title);

			builder.setMessage(getString(R.string.callibration_success_msg, Integer.toString(code)));
		} else {
			builder.setTitle(R.string.callibration_fail_title);

			builder.setMessage(getString(R.string.callibration_fail_msg, Integer.toString(code)));

		}
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				logger.debug("Calibration result ok pressed");
			}
		});

		builder.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The row's SensorListener supplies the name shown in the dialog, while the id passed on
		// is the row id the adapter reports for that position.
		SensorListener listener = (SensorListener) sensorAdapter.getItem(position);
		String name = listener.getmName();
		CalibrateDialog(id, name);

	}
}
