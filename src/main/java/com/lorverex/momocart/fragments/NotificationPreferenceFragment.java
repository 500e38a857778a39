package com.lorverex.momocart.fragments;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import app.database.PreferenceInfo;

import com.lorverex.momocart.R;

public class NotificationPreferenceFragment extends b.s.f {
    private PreferenceInfo preferenceInfo;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_notification);
        setHasOptionsMenu(true);

        // findPreference gives null when pref_notification has no such key, hence the checks
        // below.
        SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_notifications));
        SwitchPreferenceCompat switchPreference1 = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_notifications_vibrate));

        preferenceInfo = PreferenceInfo.getInstance(getContext());

        // One listener serves both switches. It stores the new value through PreferenceInfo, and
        // the cast assumes it is attached only to switches.
        final Preference.d_2 preferenceChangeListener = new Preference.d_2(){
            @Override
            public boolean a(Preference preference, Object newValue) {
                preferenceInfo.putBoolean(getContext(),preference.m_2, (Boolean)newValue);
                return true;
            }
        };

        if ( switchPreference != null) {
            switchPreference.f = preferenceChangeListener;
            // Shows the stored value, and a switch with nothing stored starts on.
            switchPreference.O(preferenceInfo.getBoolean(switchPreference.m_2, true));
        }

        if ( switchPreference1 != null) {
            switchPreference1.f = preferenceChangeListener;
            switchPreference1.O(preferenceInfo.getBoolean(switchPreference1.m_2, true));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item is consumed here and nothing else happens.
        if (id == android.R.id.home) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
