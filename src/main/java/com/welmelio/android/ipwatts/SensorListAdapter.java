package com.welmelio.android.ipwatts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

/** The list of power meters and trainers: a row shows the sensor's name, its id is the sensor's bd_id. */
public class SensorListAdapter extends BaseAdapter {

	public final Context mContext;
	public final ArrayList<SensorListener> mSensors = new ArrayList<SensorListener>();

	public SensorListAdapter(Context context) {
		mContext = context;
	}

	public void addItem(SensorListener sensor) {
		mSensors.add(sensor);
		notifyDataSetChanged();
	}

	public boolean contains(int id) {
		for (SensorListener sensor : mSensors) {
			if (sensor.getmId() == id) {
				return true;
			}
		}
		return false;
	}

	/** Closes and removes the sensor with that bd_id; true when it was in the list. */
	public boolean remove(int id) {
		for (Iterator<SensorListener> it = mSensors.iterator(); it.hasNext();) {
			SensorListener sensor = it.next();
			if (sensor.getmId() == id) {
				sensor.close();
				it.remove();
				notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}

	/** Closes and removes them all. */
	public void clear() {
		for (SensorListener sensor : mSensors) {
			sensor.close();
		}
		mSensors.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mSensors.size();
	}

	@Override
	public Object getItem(int position) {
		return mSensors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mSensors.get(position).getmId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) {
			row = (TextView) LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		row.setText(mSensors.get(position).getmName());
		return row;
	}
}
