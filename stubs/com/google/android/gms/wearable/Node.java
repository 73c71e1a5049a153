package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' Node, which does not run here: a device reachable through the
 * Wearable API; the only one is StandInWatch.
 */
public interface Node {
    String getId();
}
