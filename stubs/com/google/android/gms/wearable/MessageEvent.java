package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' MessageEvent (an interface there), which does not run here: a
 * message from the watch, made by WearableListenerService from the intent the watch sent.
 */
public class MessageEvent {
    private final String path;
    private final byte[] data;

    public MessageEvent(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
