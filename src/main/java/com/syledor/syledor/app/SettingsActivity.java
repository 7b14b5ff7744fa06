package com.syledor.syledor.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences of xml/pref_general, whose defaults NewMainActivity sets at start.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.profile_settings_title);
        addPreferencesFromResource(R.xml.pref_general);
    }
}
