package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the watch, reached through Google Play services' Wearable API, which does not run
 * here: the one connected node. It records and prints each message the app sends it, and sends
 * messages to the app the way Play services delivers them from a real watch.
 */
public final class StandInWatch implements Node {
    static final StandInWatch NODE = new StandInWatch();

    private static final String ID = "stand-in-watch";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final List<Message> received = new CopyOnWriteArrayList<>();

    private StandInWatch() {
    }

    @Override
    public String getId() {
        return ID;
    }

    /**
     * Messages received from the app, oldest first.
     */
    public static List<Message> getMessages() {
        return Collections.unmodifiableList(received);
    }

    /**
     * Resolves the app's service whose MESSAGE_RECEIVED filter takes wear://<node>/<path>, then
     * starts it with the path and the UTF-8 text.
     */
    public static void send(Context context, String path, String text) {
        Intent intent = new Intent(WearableListenerService.MESSAGE_RECEIVED)
                .setPackage(context.getPackageName())
                .setData(Uri.parse("wear://" + ID + path));
        ServiceInfo service = context.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo;
        intent.setComponent(new ComponentName(service.packageName, service.name));
        intent.putExtra(WearableListenerService.EXTRA_PATH, path);
        intent.putExtra(WearableListenerService.EXTRA_DATA, text.getBytes(UTF_8));
        context.startService(intent);
    }

    /**
     * Called by MessageApi for each message the app sends to this node.
     */
    static void receive(String path, byte[] data) {
        Message message = new Message(path, new String(data, UTF_8));
        received.add(message);
        System.out.println(message);
    }

    public static final class Message {
        public final String path;
        public final String text;

        Message(String path, String text) {
            this.path = path;
            this.text = text;
        }

        @Override
        public String toString() {
            return text.isEmpty() ? "[watch] " + path : "[watch] " + path + " " + text;
        }
    }
}
