package com.calnovel.vpn.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.bralevex.vpn.R;

/**
 * The settings that DataStorage reads from the default preferences.
 */
public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.general_settings);
    }
}
