package com.teltavio.jarvis.home.common.wearable;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Link to the watch through Play services' Wearable API: tells it when the app starts and stops
 * listening, and what the app says.
 */
public class WearSender {

    private static final String PATH_START = "/jarvis@home/start/";
    private static final String PATH_STOP = "/jarvis@home/stop/";
    private static final String PATH_SPEECH = "/jarvis@home/speech/";

    private final WearConnectionListener listener;
    private final GoogleApiClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Id of the watch node, set before listener.onConnected.
     */
    private volatile String nodeId;

    public WearSender(Context context, WearConnectionListener listener) {
        this.listener = listener;
        client = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        findNode();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        // Play services reconnects by itself
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        WearSender.this.listener.onConnectionFailed();
                    }
                })
                .build();
    }

    /**
     * Asynchronous: ends in listener.onConnected or listener.onConnectionFailed.
     */
    public void connect() {
        client.connect();
    }

    public void disconnect() {
        client.disconnect();
    }

    public void onStart() {
        send(PATH_START, new byte[0]);
    }

    public void onStop() {
        send(PATH_STOP, new byte[0]);
    }

    public void speak(String text) {
        send(PATH_SPEECH, text.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * The node lookup blocks, so it runs on its own thread; the first connected node is the watch.
     */
    private void findNode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Node> nodes = Wearable.NodeApi.getConnectedNodes(client).await().getNodes();
                nodeId = nodes.isEmpty() ? null : nodes.get(0).getId();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (nodeId != null) {
                            listener.onConnected(WearSender.this);
                        } else {
                            client.disconnect();
                            listener.onConnectionFailed();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Does not wait for the result: the message is sent in the background.
     */
    private void send(String path, byte[] data) {
        Wearable.MessageApi.sendMessage(client, nodeId, path, data);
    }
}
