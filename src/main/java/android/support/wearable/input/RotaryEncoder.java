/*
 * Wraps the Wear rotary-encoder helper so callers can ask for rotary input without the shared
 * library being present. Every method first checks the library version through isLibAvailable.
 * When the library is missing, the methods return fixed fallbacks: false, 0, or a scroll factor of
 * 64.
 */
package android.support.wearable.input;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.wearable.internal.SharedLibraryVersion;
import android.view.MotionEvent;

import com.google.android.wearable.input.RotaryEncoderHelper;

@TargetApi(23)
public class RotaryEncoder {
    private static boolean isLibAvailable() {
        // Only a reported version of 1 or higher counts as available.
        return SharedLibraryVersion.version() >= 1;
    }

    public static boolean isFromRotaryEncoder(MotionEvent event) {
        return isLibAvailable() && RotaryEncoderHelper.isFromRotaryEncoder(event);
    }

    public static float getRotaryAxisValue(MotionEvent event) {
        return isLibAvailable() ? RotaryEncoderHelper.getRotaryAxisValue(event) : 0.0f;
    }

    public static float getScaledScrollFactor(Context context) {
        return isLibAvailable() ? RotaryEncoderHelper.getScaledScrollFactor(context) : 64.0f;
    }
}
