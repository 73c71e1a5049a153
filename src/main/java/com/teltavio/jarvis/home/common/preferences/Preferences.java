/*
 * An app-compat activity whose only content is the preference fragment, placed in the root content
 * container.
 */
package com.teltavio.jarvis.home.common.preferences;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen: shows SettingsFragment.
 */
public class Preferences extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses replace rather than add, so a fragment restored after recreation is swapped out
        // instead of having a second one stacked over it.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
