package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licensing library's checker. There is no licence server here, so every check
 * is refused as not licensed (never as "retry"), and the app goes on as its free edition.
 */
public class LicenseChecker {
    /** The library's "not licensed" reason. */
    private static final int NOT_LICENSED = 561;

    public LicenseChecker(Context context, l policy, String publicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.b(NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
