package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' DataEventBuffer, which does not run here: data item changes
 * from the watch. The stand-in watch sends none.
 */
public class DataEventBuffer {
}
