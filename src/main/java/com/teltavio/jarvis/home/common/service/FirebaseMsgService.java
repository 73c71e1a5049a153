/*
 * Each incoming message's data is queued, the service binds to JarvisControlerService the first
 * time it needs it, and the queue is drained either at once or when the binder arrives. Each
 * drained message is checked against the HTTP API key. Its withVariables values are then written
 * into the matching variables of the named config, and ActionHandler.createRemoteAction builds a
 * launch that ActivityLauncher starts. The pending list is shared between onMessageReceived and
 * the connection callback, so it is only touched under its own lock.
 */
package com.teltavio.jarvis.home.common.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.engine.ActivityLauncher;
import com.teltavio.jarvis.home.common.engine.ConfigEngine;
import com.teltavio.jarvis.home.common.engine.JarvisEngine;
import com.teltavio.jarvis.home.common.engine.TargetFilter;
import com.teltavio.jarvis.home.common.engine.action.ActionHandler;
import com.teltavio.jarvis.home.common.engine.util.VariableEvaluator;
import com.teltavio.jarvis.home.common.feedback.ContextLogger;
import com.teltavio.jarvis.home.common.feedback.JsonUtil;
import com.teltavio.jarvis.home.common.feedback.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Runs here the actions that another device sends through Firebase Cloud Messaging (see
 * ActionHandler.sendOrRunLocally for the data), once the controller service is bound. A message
 * whose jarvisKey is not this device's HTTP API key is refused.
 */
public class FirebaseMsgService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMsgService";

    /**
     * Messages received while no service is held; every access synchronizes on the list itself.
     */
    private final List<Map<String, String>> pending = new LinkedList<>();
    private JarvisControlerService service;
    private boolean bound = false;
    /**
     * onServiceConnected drains whatever queued up while binding. After onServiceDisconnected,
     * bound stays true, so no second bind is made and new messages only queue until
     * onServiceConnected fires again.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((JarvisControlerService.LocalBinder) binder).getService();
            runPending();
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    /**
     * Makes sure the service is there to receive messages.
     */
    public static void launch(Context context) {
        context.startService(new Intent(context, FirebaseMsgService.class));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Queue first, so a message is kept when the service is not bound yet.
        synchronized (pending) {
            pending.add(remoteMessage.getData());
        }
        // With the service held, run now; otherwise bind only once, and the connection callback
        // drains the queue.
        if (service != null) {
            runPending();
        } else if (!bound) {
            bindService(new Intent(this, JarvisControlerService.class), connection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    private void runPending() {
        List<Map<String, String>> messages;
        synchronized (pending) {
            // Copy and clear under the lock, then run outside it, so messages that arrive
            // meanwhile wait for the next drain instead of blocking behind the actions.
            messages = new LinkedList<>(pending);
            pending.clear();
        }
        for (Map<String, String> data : messages) {
            run(data);
        }
    }

    private void run(Map<String, String> data) {
        Logger logger = new ContextLogger(this);
        String key = Platform.getInstance().getSettingsProvider().getSettings().getHttpApiKey();
        // The local key is compared with the sent value, so a message without jarvisKey yields
        // null and is refused.
        if (!key.equals(data.get("jarvisKey"))) {
            logger.error(TAG, "Refused " + data.get("actionNameToExecute") + " from " + data.get("fromJarvisName") + ": wrong jarvisKey");
            return;
        }
        JarvisEngine engine = service.getJarvisEngine();
        // Variables are set before the action is created, so the action sees the sender's values;
        // when the config lookup gives null this step is skipped.
        applyWithVariables(logger, engine.findConfigEngine(data.get("config")), data.get("withVariables"));
        CallerDevice caller = new CallerDevice(data.get("fromJarvisName"), data.get("fromTokenId"));
        // jsonActionData arrives as the inside of a JSON object, so the braces are added back:
        // "a":1 becomes {"a":1}. A null launch means there is nothing to start.
        ActivityLauncher.ActivityLaunch launch = ActionHandler.createRemoteAction(logger, engine, new TargetFilter(), caller,
                data.get("config"), data.get("actionNameToExecute"), "{" + data.get("jsonActionData") + "}", service.getTextProducer());
        if (launch != null) {
            ActivityLauncher.getInstance().launch(launch);
        }
    }

    /**
     * The sender's values of the variables it named, set on this device's variables of the same
     * name: the config's own first, then the global ones.
     */
    private void applyWithVariables(Logger logger, ConfigEngine configEngine, String withVariables) {
        if (configEngine == null || withVariables == null) {
            return;
        }
        // withVariables is a JSON object mapping variable names to the sender's values.
        Map<String, String> values = JsonUtil.fromJson(withVariables, HashMap.class);
        for (Map.Entry<String, String> value : values.entrySet()) {
            // A config-local variable wins over a global one of the same name; names that match
            // neither are skipped without a log line.
            VariableEvaluator variable = configEngine.getContext().getLocalVariables().get(value.getKey());
            if (variable == null) {
                variable = configEngine.getContext().getGlobalContext().getVariables().get(value.getKey());
            }
            if (variable != null) {
                variable.getVariable().setExpressionValue(value.getValue());
                logger.info(TAG, "Set variable: " + value.getKey() + " with the caller's value: " + value.getValue());
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds only when bindService was called, because unbinding a connection that was never
        // bound throws.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    /**
     * The device that sent the action being run: its name and its messaging token.
     */
    public static class CallerDevice {
        private String name;
        private String tokenId;

        public CallerDevice(String name, String tokenId) {
            this.name = name;
            this.tokenId = tokenId;
        }

        public String getName() {
            return name;
        }

        public String getTokenId() {
            return tokenId;
        }
    }
}
