/*
 * Sends a data message to each device token through the Firebase Cloud Messaging HTTP endpoint,
 * using a Volley queue created in the constructor, and exposes the current Firebase instance
 * token. Requests run asynchronously, and their outcome is only logged through the logger passed
 * to sendToDevices.
 */
package com.teltavio.jarvis.home.common.service.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.teltavio.jarvis.home.common.feedback.FileLogger;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSender {

    private Context context;
    private FileLogger logger;
    private RequestQueue requestQueue;

    public MessageSender(Context context) {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
        this.logger = new FileLogger(context, "MessageSenderHelper");
    }


    /**
     * Any Throwable from the Firebase lookup is printed and turned into null, so callers get null
     * instead of an exception.
     */
    public static String getFirebaseToken() {
        try {
            return FirebaseInstanceId.getInstance().getToken();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return null;
        }
    }

    public void sendToDevices(final Logger logger, final Set<String> tokens, final Map<String, Object> payload) {
        // One message object serves every token: data and priority are set once, and only the "to"
        // field is replaced on each pass.
        JSONObject message = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            // Keys are cast to String, and the values go into the data object as given.
            for (Map.Entry entry : payload.entrySet()) {
                data.put((String) entry.getKey(), entry.getValue());
            }
            message.put("data", data);
            message.put("priority", "high");
            // An empty token set sends nothing, and each request is built while "to" holds that
            // token.
            for (String token : tokens) {
                message.put("to", token);
                // The fcm.send.url system property can change the endpoint; without it the default
                // messaging URL is used.
                JsonObjectRequest request = new JsonObjectRequest(System.getProperty("fcm.send.url", "https://fcm.googleapis.com/fcm/send"), message, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        logger.info("MessageSenderHelper", "sendMessage ok: " + response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logger.error("MessageSenderHelper", "Error in sendMessage", error);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "key=YOUR_FCM_SERVER_KEY");
                        headers.put("Content-Type", "application/json");
                        return headers;
                    }
                };
                this.requestQueue.add(request);
            }
        } catch (JSONException e) {
            logger.error("MessageSenderHelper", "Error in sendMessage", e);
        }
    }
}
