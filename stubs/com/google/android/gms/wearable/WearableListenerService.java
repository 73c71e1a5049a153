package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

/**
 * Stand-in for Google Play services' WearableListenerService, which does not run here: instead of
 * Play services binding it, StandInWatch starts it with a MESSAGE_RECEIVED intent, which
 * onStartCommand turns into onMessageReceived. The callbacks do nothing unless overridden.
 */
public abstract class WearableListenerService extends Service {
    static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    static final String EXTRA_PATH = "path";
    static final String EXTRA_DATA = "data";

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onConnectedNodes(List<Node> connectedNodes) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (MESSAGE_RECEIVED.equals(intent.getAction())) {
            onMessageReceived(new MessageEvent(intent.getStringExtra(EXTRA_PATH), intent.getByteArrayExtra(EXTRA_DATA)));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
