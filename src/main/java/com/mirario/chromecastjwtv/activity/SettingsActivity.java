package com.mirario.chromecastjwtv.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.mirario.chromecastjwtv.R;

/**
 * Shows the preferences that MainActivity and MediaAdapter read from the default
 * SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
