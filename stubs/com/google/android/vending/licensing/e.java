package com.google.android.vending.licensing;

/**
 * Stand-in for the licensing library: the callback type under the short name the app implements.
 */
public interface e extends LicenseCheckerCallback {
}
