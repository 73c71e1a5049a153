package com.google.firebase.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Firebase Cloud Messaging's send endpoint, a server that commands other machines and
 * can't be had here. It listens on this machine for the JSON POST a sender makes
 * ({"to": token, "data": {...}}) and delivers the data, as strings, to the FirebaseMessagingService
 * of the device that registered that token, by starting that service as FCM would. The app is
 * pointed at it with the system property fcm.send.url set to url().
 */
public class StandInFcm {
    private static final Map<String, Context> devices = new ConcurrentHashMap<>();
    private static HttpServer server;

    /**
     * Starts the endpoint on the port (0 for any free one) unless it runs already.
     */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/fcm/send", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer;
                try {
                    JSONObject message = new JSONObject(read(exchange.getRequestBody()));
                    answer = deliver(message.getString("to"), message.getJSONObject("data"));
                } catch (Exception e) {
                    answer = "{\"success\":0,\"failure\":1,\"error\":\"" + e + "\"}";
                }
                byte[] body = answer.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream output = exchange.getResponseBody();
                output.write(body);
                output.close();
            }
        });
        server.start();
    }

    public static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fcm/send";
    }

    /**
     * The device (app instance) that holds the token.
     */
    public static void register(String token, Context context) {
        devices.put(token, context);
    }

    private static String deliver(String token, JSONObject data) throws Exception {
        Context context = devices.get(token);
        if (context == null) {
            System.out.println("[fcm] no device for token " + token);
            return "{\"success\":0,\"failure\":1,\"results\":[{\"error\":\"NotRegistered\"}]}";
        }
        Intent intent = new Intent(FirebaseMessagingService.MESSAGING_EVENT).setPackage(context.getPackageName());
        ServiceInfo service = context.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo;
        intent.setComponent(new ComponentName(service.packageName, service.name));
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, data.get(key).toString());
        }
        System.out.println("[fcm] to " + token + ": " + data);
        context.startService(intent);
        return "{\"success\":1,\"failure\":0}";
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toString("UTF-8");
    }
}
