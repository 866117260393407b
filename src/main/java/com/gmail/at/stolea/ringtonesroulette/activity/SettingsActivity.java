/*
 * Shows the settings screen under the app's toolbar with the up arrow enabled, placing
 * SettingsFragment in settings_container through the framework fragment manager.
 */
package com.gmail.at.stolea.ringtonesroulette.activity;

import android.os.Bundle;

import com.gmail.at.stolea.ringtonesroulette.BaseActivity;
import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.frag.SettingsFragment;

/**
 * Hosts SettingsFragment, a framework PreferenceFragment.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar(getActionBarToolbar());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a recreation the manager restores the fragment itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment()).commit();
        }
    }
}
