/*
 * Settings screen with two switches, notifications on and vibrate, both backed by PreferenceInfo.
 * onCreatePreferences loads the XML and gives each switch it finds one shared listener. That
 * listener writes the new value under the preference's own key. Each switch's checked state is
 * then read from the same store, defaulting to on.
 */
package com.lorverex.momocart.fragments;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.database.PreferenceInfo;

import com.lorverex.momocart.R;

public class NotificationPreferenceFragment extends PreferenceFragmentCompat {
    private PreferenceInfo preferenceInfo;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_notification);
        setHasOptionsMenu(true);

        // findPreference returns null when a key is absent from the XML, hence the checks below.
        SwitchPreferenceCompat notificationsSwitch = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_notifications));
        SwitchPreferenceCompat vibrateSwitch = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_notifications_vibrate));

        preferenceInfo = PreferenceInfo.getInstance(getContext());

        final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preferenceInfo.putBoolean(getContext(),preference.getKey(), (Boolean)newValue);
                // Returning true lets the switch keep its new state.
                return true;
            }
        };

        if ( notificationsSwitch != null) {
            notificationsSwitch.setOnPreferenceChangeListener(preferenceChangeListener);
            // setChecked does not call the change listener, so loading the stored value does not
            // write it back.
            notificationsSwitch.setChecked(preferenceInfo.getBoolean(notificationsSwitch.getKey(), true));
        }

        if ( vibrateSwitch != null) {
            vibrateSwitch.setOnPreferenceChangeListener(preferenceChangeListener);
            vibrateSwitch.setChecked(preferenceInfo.getBoolean(vibrateSwitch.getKey(), true));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item is consumed here without navigating; other items go to the default
        // handling.
        if (id == android.R.id.home) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
