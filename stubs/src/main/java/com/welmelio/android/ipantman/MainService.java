package com.welmelio.android.ipantman;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

/**
 * Stand-in for the ANT+ sensor manager's service (another app). It answers REGISTER_ANT with
 * ANT_READY, START_SENSOR_TYPE with a NEW_SENSOR_EVENT for each sensor in SensorProvider of that
 * device_type (a device_type wider than ANT's one byte, as in the app's third search, asks for
 * every type), and CALIBRATE_SENSOR with a CALIBRATION_EVENT, a success with the sensor's
 * calibration code when it holds that sensor. The sensors' readings are broadcast by whoever
 * plays the devices.
 */
public class MainService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if ("com.welmelio.android.IpAntMan.action.REGISTER_ANT".equals(action)) {
			sendBroadcast(new Intent("com.welmelio.android.IpAntMan.note.ANT_READY"));
		} else if ("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE".equals(action)) {
			int type = intent.getIntExtra("device_type", 0);
			Cursor sensors = getContentResolver().query(SensorProvider.CONTENT_URI, null, null, null, null);
			while (sensors.moveToNext()) {
				if (type == sensors.getInt(1) || type > 0xFF) {
					Uri uri = ContentUris.withAppendedId(SensorProvider.CONTENT_URI, sensors.getInt(0));
					sendBroadcast(new Intent("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT")
							.putExtra("uri", uri.toString()).putExtra("bd_id", sensors.getInt(0))
							.putExtra("device_type", sensors.getInt(1)));
				}
			}
			sensors.close();
		} else if ("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR".equals(action)) {
			Uri uri = ContentUris.withAppendedId(SensorProvider.CONTENT_URI, intent.getIntExtra("bd_id", 0));
			Cursor sensor = getContentResolver().query(uri, null, null, null, null);
			Intent answer = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
			boolean held = sensor.moveToFirst();
			answer.putExtra("result", held);
			if (held) {
				answer.putExtra("result_code", (short) sensor.getInt(4));
			}
			sensor.close();
			sendBroadcast(answer);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
