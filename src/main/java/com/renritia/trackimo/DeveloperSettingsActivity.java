/*
 * Reads the stored environment name and local server URL when created and shows them as the
 * checked radio button and the field text. The Save listener maps the checked button back to a
 * name. Both values share the one default preferences object captured in onCreate.
 */
package com.renritia.trackimo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * Chooses the server RestClient talks to: the default preferences pref_appEnvironment and, for
 * the "local" environment, pref_localServerUrl. Save stores both and closes the screen.
 */
public class DeveloperSettingsActivity extends Activity {

	private RadioGroup mEnvironmentGroup = null;
	private EditText mLocalServerUrlField = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.developer_settings);
		setContentView(R.layout.developer_settings);
		
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored value other than the three tested names, or no value at all, leaves production
		// checked below.
		String appEnv = settings.getString("pref_appEnvironment", "production");
		
		mEnvironmentGroup = (RadioGroup)findViewById(R.id.environmentGroup);
		if (appEnv.equals("local")) {
			mEnvironmentGroup.check(R.id.envLocal);
		} else if (appEnv.equals("development")) {
			mEnvironmentGroup.check(R.id.envDevelopment);
		} else if (appEnv.equals("staging")) {
			mEnvironmentGroup.check(R.id.envStaging);
		} else {
			mEnvironmentGroup.check(R.id.envProduction);
		}
		
		mLocalServerUrlField = (EditText)findViewById(R.id.localServerUrlField);
		// The default URL is shown only until a URL has been stored.
		mLocalServerUrlField.setText(settings.getString("pref_localServerUrl", "http://10.0.3.2/trackimo"));
		
		Button saveButton = (Button)findViewById(R.id.developerSaveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Production is the starting value, so a checked id matching none of the three
				// buttons, including no selection, saves production, as loading does.
				String appEnv = "production";
				int checkedId = mEnvironmentGroup.getCheckedRadioButtonId();
				if (checkedId == R.id.envLocal) {
					appEnv = "local";
				} else if (checkedId == R.id.envDevelopment) {
					appEnv = "development";
				} else if (checkedId == R.id.envStaging) {
					appEnv = "staging";
				}
				
				// The URL is stored whatever environment is checked, so it is still there after a
				// switch back to local. commit() writes before returning, so the values are stored
				// when finish() runs.
				settings.edit()
					.putString("pref_appEnvironment", appEnv)
					.putString("pref_localServerUrl", mLocalServerUrlField.getText().toString())
					.commit();
				finish();
				
			}
		});
		
	}
}
