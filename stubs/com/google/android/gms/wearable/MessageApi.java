package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' Wearable.MessageApi, which does not run here: a message to
 * StandInWatch's id reaches it at once. The real call answers a PendingResult, which the app does
 * not read.
 */
public class MessageApi {

    public void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        if (StandInWatch.NODE.getId().equals(nodeId)) {
            StandInWatch.receive(path, data);
        }
    }
}
