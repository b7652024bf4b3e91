/*
 * Shows a single line on screen made of the version label followed by the version string, both
 * read from string resources when the activity is created.
 */
package com.almevio.setting;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import com.almevio.sva201.R;

public class VersionInfo extends Activity {

	private TextView version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.version_info);
		version = (TextView)findViewById(R.id.textViewVersion);
		version.setText(getResources().getString(R.string.versionStr) + " "
				+ getResources().getString(R.string.version));

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
