package com.teltavio.jarvis.home.common.feedback;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Reuses one Toast per application context and cancels the previous one, so only the latest
 * message stays on screen.
 */
public class ToastHelper {

    // Map "Toasts" with their "context". This will help to manage multiple toasts.
    private static Map<Context, Toast> toastsByContext = new HashMap<>();

    // Keep an static reference to the last toast created.
    private static Toast lastToast = null;

    public static void showToast(Context context, String message) {
        // The application's context, so that no screen or service is kept once it is destroyed
        context = context.getApplicationContext();

        // Check if we already have the toast for the given "context"
        Toast lastToastForContext = toastsByContext.get(context);

        // If not, create a new toast and store it in map
        if (lastToastForContext == null) {

            // Created only the first time a context is seen; later calls reuse this toast with new
            // text.
            lastToastForContext = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toastsByContext.put(context, lastToastForContext);
        }

        // If there is a new toast, then we have to cancel the last one
        if (lastToast != lastToastForContext && lastToast != null) {

            lastToast.cancel();
        }

        // Update current toast message and launch it
        lastToastForContext.setText(message);
        lastToastForContext.show();

        // Update "lastToast" reference to the current toast
        lastToast = lastToastForContext;
    }
}
