package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult, which does not run here: the reason a
 * GoogleApiClient failed to connect. The stand-in client never fails, so none is ever made.
 */
public class ConnectionResult {
}
