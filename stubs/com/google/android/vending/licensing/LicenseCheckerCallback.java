package com.google.android.vending.licensing;

/**
 * Stand-in for the licensing library's callback (the library is not served here), under the names
 * that the app calls: a = allow, b = don't allow, c = application error.
 */
public interface LicenseCheckerCallback {
    void a(int reason);

    void b(int reason);

    void c(int errorCode);
}
