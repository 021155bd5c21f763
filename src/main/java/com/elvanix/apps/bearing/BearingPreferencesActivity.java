package com.elvanix.apps.bearing;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. It edits the default shared preferences, which TrueBearingActivity reads at
 * start and follows through its preference listener.
 */
public class BearingPreferencesActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
