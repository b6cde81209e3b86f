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
 * Stand-in for the distribution library's EULA screen. Accept stores eula_accepted and returns to
 * the caller; refuse closes without storing.
 */
public class EulaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.distribution);
		((TextView) findViewById(R.id.distribution_text)).setText(R.string.eula_text);
		Button refuse = (Button) findViewById(R.id.distribution_refuse);
		refuse.setText(R.string.eula_refuse);
		refuse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button accept = (Button) findViewById(R.id.distribution_accept);
		accept.setText(R.string.eula_accept);
		accept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreferenceManager.getDefaultSharedPreferences(EulaActivity.this).edit().putBoolean("eula_accepted", true).commit();
				d_2.returnToCaller(EulaActivity.this);
			}
		});
	}
}
