package com.welmelio.android.ipantman;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.TreeMap;

/**
 * Stand-in for the ANT+ sensor manager's (another app's) content provider: the sensors it holds,
 * with columns bd_id, type, name, pair_flags and calibration (the code that a calibration
 * answers). Whoever plays the devices inserts them; inserting a bd_id again replaces that sensor
 * and tells its observers.
 */
public class SensorProvider extends ContentProvider {

	public static final String AUTHORITY = "com.welmelio.android.ipantman.sensors";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sensors");
	public static final String[] COLUMNS = { "bd_id", "type", "name", "pair_flags", "calibration" };

	public final TreeMap<Integer, ContentValues> sensors = new TreeMap<Integer, ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	/** All the sensors, or the one at CONTENT_URI/bd_id. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (ContentValues sensor : sensors.values()) {
			if (uri.equals(CONTENT_URI) || uri.equals(uriOf(sensor))) {
				Object[] row = new Object[COLUMNS.length];
				for (int i = 0; i < COLUMNS.length; i++) {
					row[i] = sensor.get(COLUMNS[i]);
				}
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		sensors.put(values.getAsInteger("bd_id"), values);
		Uri sensorUri = uriOf(values);
		getContext().getContentResolver().notifyChange(sensorUri, null);
		return sensorUri;
	}

	public static Uri uriOf(ContentValues sensor) {
		return ContentUris.withAppendedId(CONTENT_URI, sensor.getAsInteger("bd_id"));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
