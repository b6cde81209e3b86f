/*
 * Keeps a listed sensor's fields current. register() hooks a content observer on the sensor's uri,
 * and each change notice reruns load(). close() unhooks the observer before the base close.
 */
package com.welmelio.android.ipwatts;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.welmelio.android.ipantmanapi.SensorBase;

/** A sensor in the list; once registered it reloads its fields when the sensor manager changes them. */
public class SensorListener extends SensorBase {

	public ContentObserver mObserver = null;

	public SensorListener(Context context, Uri uri) {
		super(context, uri);
	}

	public void register() {
		// The observer's handler is on the main looper, so load() rewrites the fields on the
		// thread that draws the list.
		mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				load();
			}
		};
		mContext.getContentResolver().registerContentObserver(mUri, false, mObserver);
	}

	@Override
	public void close() {
		if (mObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
		super.close();
	}
}
