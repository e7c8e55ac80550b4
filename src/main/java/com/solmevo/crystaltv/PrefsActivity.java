/*
 * Inflates the settings screen from R.xml.prefs. PreferenceActivity saves each change itself, so
 * nothing here reads or writes a value.
 */
package com.solmevo.crystaltv;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.solmevo.video.R;

/**
 * Preference screen for the settings read from the default shared preferences:
 * prefsUseCrystalEngine and prefsUseCrystalEngineResize.
 */
public class PrefsActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
