/*
 * A preference screen built from the preferences XML resource. Two start-up preferences share a
 * listener that refuses changes in the free edition and shows a "not available" dialog, and
 * accepts them otherwise. The HTTP server switch enables or disables the port preference, both
 * when the screen opens and whenever the switch changes.
 */
package com.teltavio.jarvis.home.common.preferences;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import com.teltavio.jarvis.home.common.BuildFlags;
import com.teltavio.jarvis.home.v2.R;

public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be loaded before any findPreference call below; otherwise those
        // lookups find nothing.
        addPreferencesFromResource(R.xml.preferences);

        findPreference("AutoStartAtApplicationLaunchKey").setOnPreferenceChangeListener(preferenceChangeListener);
        findPreference("StartOnRebootKey").setOnPreferenceChangeListener(preferenceChangeListener);

        Preference enableHttpServer = findPreference("EnableHttpServerKey");
        // Syncs the port field with the saved switch value when the screen opens, treating a
        // missing value as enabled.
        setHttpServerPortEnabled(enableHttpServer.getSharedPreferences().getBoolean("EnableHttpServerKey", true));

        enableHttpServer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Boolean enabled = (Boolean) newValue;
                setHttpServerPortEnabled(enabled);
                // Returning true lets the new switch value be saved.
                return true;
            }
        });
    }

    private void setHttpServerPortEnabled(Boolean enabled) {
        findPreference("HttpServerPortKey").setEnabled(enabled);
    }

    /**
     * Returning false from onPreferenceChange rejects the change, so the stored value and the
     * shown checkbox keep their old state.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return allowPreferenceChange();
        }
    };

    // In the free edition these preferences are refused and a "pro only" message is shown
    private boolean allowPreferenceChange() {
        boolean allow = true;
        if (BuildFlags.isFreeEdition) {
            allow = false;
            // A WebView is used so that the message resource is rendered as HTML inside the
            // dialog.
            WebView messageView = new WebView(getActivity());
            messageView.loadData(getString(R.string.VersionProOnly), "text/html", "utf-8");
            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.NotAvailable))
                    .setPositiveButton(android.R.string.ok, null).setView(messageView).show();
        }
        return allow;
    }
}
