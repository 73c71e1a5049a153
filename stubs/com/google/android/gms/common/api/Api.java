package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api, which does not run here: names an API, such as
 * Wearable.API, that a GoogleApiClient is built with.
 */
public final class Api {
}
