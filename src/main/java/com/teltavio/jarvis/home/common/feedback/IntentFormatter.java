/*
 * Renders an Intent as one line of text: its action, then every extra as key => value; a null
 * intent gives "null".
 */
package com.teltavio.jarvis.home.common.feedback;

import android.content.Intent;

public class IntentFormatter {

    public static String describeIntent(Intent intent) {

        if (intent == null) {
            return "null";
        }

        StringBuilder builder = new StringBuilder();
        // An intent with action VIEW and one extra id=5 gives AbstractAction: VIEW with params [
        // id => 5;]; with no extras the brackets are empty.
        builder.append("AbstractAction: ").append(intent.getAction()).append(" with params [");

        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                builder.append(" ").append(key).append(" => ").append(intent.getExtras().get(key)).append(";");
            }
        }
        builder.append("]");

        return builder.toString();
    }
}
