package com.teltavio.jarvis.home.common.wearable;

/**
 * Told by WearSender.connect whether a watch could be reached; both calls come on the main thread.
 */
public interface WearConnectionListener {

    /**
     * The watch node is found and connection can send to it.
     */
    void onConnected(WearSender connection);

    /**
     * Play services failed to connect, or no watch is connected.
     */
    void onConnectionFailed();
}
