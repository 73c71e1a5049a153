/*
 * Turns messages from a wear device into actions on the Jarvis control service. A speech message
 * is decoded into text, and a stop message becomes a stop request; each is stored as the pending
 * action. The WearSender connection is held in a static field, so it is shared by every instance
 * and reachable through getWearConnection. A speech message first makes sure that connection
 * exists, then starts and binds the control service if needed. executeCommand runs the pending
 * action once the service is bound. Losing the service drops the wear connection as well.
 */
package com.teltavio.jarvis.home.wear;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.teltavio.jarvis.home.common.engine.util.SentenceId;
import com.teltavio.jarvis.home.common.feedback.ToastHelper;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;
import com.teltavio.jarvis.home.common.wearable.WearConnectionListener;
import com.teltavio.jarvis.home.common.wearable.WearSender;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Hàm lắng nghe yêu cầu từ Wear
 */
public class WearListenerService extends WearableListenerService {

    /**
     * Text decoded from the latest speech message, read by executeCommand when the pending action
     * is COMMAND_MESSAGE.
     */
    private String speechText;

    private enum Action {
        COMMAND_MESSAGE,
        STOP
    }

    /**
     * Set by each incoming message; it is null when the last message was unrecognised or carried
     * no data.
     */
    private Action pendingAction;

    private JarvisControlerService service;
    private boolean bound = false;
    /**
     * Binding is asynchronous, so a pending action waiting for the service is run from the
     * connection callback rather than from the code that asked to bind.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            JarvisControlerService.LocalBinder localBinder = (JarvisControlerService.LocalBinder) binder;
            service = localBinder.getService();

            // A speech command runs here only while a wear connection exists; a stop request needs
            // none.
            if (service != null && (wearConnection != null || pendingAction == Action.STOP)) {
                executeCommand();
            }
        }

        // The wear connection is dropped together with the service, so the next speech message
        // creates and connects a new WearSender.
        public void onServiceDisconnected(ComponentName className) {
            if (wearConnection != null) {
                wearConnection.disconnect();
            }
            wearConnection = null;

            service = null;
        }

    };


    /**
     * This is static, so the connection survives across service instances and is shared with code
     * that calls getWearConnection.
     */
    private static WearSender wearConnection = null;

    public static WearSender getWearConnection() {
        return wearConnection;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        // ignored
    }

    @Override
    public void onConnectedNodes(List<Node> nodes) {
        // ignored
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        // Both fields are cleared first, so a message with an unknown path, or speech with null
        // data, leaves no action from an earlier message.
        speechText = null;
        pendingAction = null;

        if (messageEvent.getPath().equals("/jarvis@home/speech/")) {
            byte[] data = messageEvent.getData();
            if (data != null) {
                // The payload is read as UTF-8 text.
                speechText = new String(data, Charset.forName("UTF-8"));
                pendingAction = Action.COMMAND_MESSAGE;

                // The first speech message opens the wear connection, and dispatch waits for
                // onConnected. Later messages reuse the open connection and dispatch at once.
                if (wearConnection == null) {
                    wearConnection = new WearSender(this, new WearConnectionListener() {
                        @Override
                        public void onConnected(WearSender connection) {
                            dispatch();
                        }
                        @Override
                        public void onConnectionFailed() {
                            // Clearing the field lets the next speech message try a fresh
                            // connection.
                            wearConnection = null;
                            ToastHelper.showToast(service != null
                                    ? service.getApplicationContext()
                                    : WearListenerService.this.getApplicationContext(), "Connection with the wear failed");
                        }
                    });
                    wearConnection.connect();
                } else {
                    dispatch();
                }
            }
        } else if (messageEvent.getPath().equals("/jarvis@home/stop/")) {
            pendingAction = Action.STOP;
            // An already bound service is not connected again, so the stop runs at once.
            if (service == null) {
                bindJarvisService();
            } else {
                executeCommand();
            }
        }
    }

    /**
     * If the service is not bound yet, the command runs later from onServiceConnected; otherwise
     * it runs straight away.
     */
    public void dispatch() {
        if (service == null) {
            // The service is started as well as bound, so it keeps running independently of this
            // binding.
            Intent starting = JarvisControlerService.createStartIntent(this, false, false, true, null);
            starting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startService(starting);
            bindJarvisService();
        } else {
            executeCommand();
        }
    }

    /**
     * This needs service to be non-null; with no pending action it does nothing.
     */
    public void executeCommand() {
        if (pendingAction == Action.COMMAND_MESSAGE) {
            SentenceId sentence = new SentenceId(new NullLogger(), service.getTextProducer(), 9999, speechText);
            service.getJarvisEngine().pushNewSentence(sentence);
        } else if (pendingAction == Action.STOP) {
            // A stop is not sent to the engine directly: it is broadcast as a user stop request,
            // which the service receives.
            Intent intent = new Intent(JarvisControlerService.REQUEST_USER_STOP_SERVICE);
            service.sendBroadcast(intent);
        }
    }


    void bindJarvisService() {
        bindService(new Intent(this, JarvisControlerService.class), connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * The flag makes a second call do nothing, and onDestroy relies on this when no bind was made.
     */
    void unbindJarvisService() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }


    @Override
    public void onDestroy() {
        unbindJarvisService();
        super.onDestroy();
    }

}
