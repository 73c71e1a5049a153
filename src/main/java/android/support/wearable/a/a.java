package android.support.wearable.a;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;

import com.google.android.wearable.input.RotaryEncoderHelper;

@TargetApi(23)
public class a {
    private static boolean a() {
        return android.support.wearable.b.a.a() >= 1;
    }

    public static boolean a(MotionEvent event) {
        return a() && RotaryEncoderHelper.isFromRotaryEncoder(event);
    }

    public static float b(MotionEvent event) {
        return a() ? RotaryEncoderHelper.getRotaryAxisValue(event) : 0.0f;
    }

    public static float a(Context context) {
        return a() ? RotaryEncoderHelper.getScaledScrollFactor(context) : 64.0f;
    }
}
