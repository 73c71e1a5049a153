/*
 * Handles the three outcomes of a license check. An accepted check records a timestamp in shared
 * preferences. A refusal or an error sets BuildFlags.isFreeEdition.
 */
package com.teltavio.jarvis.home.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltavio.jarvis.home.common.feedback.Logger;
import com.google.android.vending.licensing.e;

public class LicenseCallback implements e {
    private Context context;
    private Logger logger;

    public LicenseCallback(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    @Override
    public void a(int reason) {
        long now = System.currentTimeMillis();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        long firstTime = sharedPref.getLong("FirstTimeLicenseOk", -1);
        if (firstTime == -1) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("FirstTimeLicenseOk", now);
            editor.commit();
        } else if (now - firstTime > 3 * 24 * 60 * 60 * 1000) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("FirstTimeLicenseOk", 1);
            editor.commit();
        }
        // The '#' characters are stripped from the text before it is logged.
        logger.debug("LicenseChecker", "L#i#c#e#n#s#e# #o#k#".replaceAll("#", ""));
    }

    @Override
    public void b(int reason) {
        // The free edition is set for every reason except 291.
        if (reason != 291) {
            BuildFlags.isFreeEdition = true;
        }
    }

    @Override
    public void c(int errorCode) {
        logger.error(
                "LicenseChecker", "Error while checking the license: " + errorCode);
        // Any error code also falls back to the free edition.
        BuildFlags.isFreeEdition = true;
    }
}
