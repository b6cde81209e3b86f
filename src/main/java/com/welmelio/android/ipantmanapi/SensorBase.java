package com.welmelio.android.ipantmanapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A sensor that the sensor manager holds, read from its content provider at the sensor's uri
 * (columns bd_id, type, name and pair_flags).
 */
public class SensorBase {

	public final Context mContext;
	public final Uri mUri;
	public int mId;
	public int mType;
	public String mName;
	public int mPairFlags;

	public SensorBase(Context context, Uri uri) {
		mContext = context;
		mUri = uri;
		load();
	}

	/** Reads the sensor's fields; they stay as they were when the sensor manager has none. */
	public void load() {
		Cursor cursor = mContext.getContentResolver().query(mUri, null, null, null, null);
		if (cursor == null) {
			return;
		}
		try {
			if (cursor.moveToFirst()) {
				mId = cursor.getInt(cursor.getColumnIndexOrThrow("bd_id"));
				mType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
				mName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				mPairFlags = cursor.getInt(cursor.getColumnIndexOrThrow("pair_flags"));
			}
		} finally {
			cursor.close();
		}
	}

	public int getmId() {
		return mId;
	}

	public int getmType() {
		return mType;
	}

	public String getmName() {
		return mName;
	}

	public int getmPairFlags() {
		return mPairFlags;
	}

	/** A plain SensorBase holds nothing once its fields are read. */
	public void close() {
	}
}
