package org.openintents.distribution;

import a.a.a.a.d_2;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmelio.android.ipwatts.R;

/**
 * Stand-in for the distribution library's recent-changes screen. Continue stores the version code
 * shown and returns to the caller.
 */
public class NewVersionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.distribution);
		((TextView) findViewById(R.id.distribution_text)).setText(R.string.recent_changes_text);
		findViewById(R.id.distribution_refuse).setVisibility(View.GONE);
		Button next = (Button) findViewById(R.id.distribution_accept);
		next.setText(R.string.recent_changes_continue);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreferenceManager.getDefaultSharedPreferences(NewVersionActivity.this).edit()
						.putInt("org.openintents.distribution.version_number_check", d_2.e(NewVersionActivity.this)).commit();
				d_2.returnToCaller(NewVersionActivity.this);
			}
		});
	}
}
