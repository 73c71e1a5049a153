/*
 * Wakes the screen briefly, and holds or releases one shared, reference-counted Wi-Fi lock.
 */
package com.teltavio.jarvis.home.common.feedback;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class WakeLockUtil {

    private static WifiManager.WifiLock wifiLock;
    private static AtomicInteger referenceCount = new AtomicInteger(0);

    public static void wakeDevice(Context context) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on and ON_AFTER_RELEASE keeps it on briefly after
        // release, so acquiring and releasing at once just wakes the device.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "power");

        wl.acquire();
        wl.release();
    }

    public static void setWifiLockHeld(Context context, boolean wifiLockHeld) {
        // Created once, on the first call where the WifiManager is available, and then reused.
        if(wifiLock == null) {

            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Phone");
                // Two acquires and one release leave the lock held, so each true call needs a
                // matching false call.
                wifiLock.setReferenceCounted(true);
            }
        }

        if (wifiLock != null) {
            if (wifiLockHeld) {
                wifiLock.acquire();
                Log.d("Phone","Adquired WiFi lock");
            } else if (wifiLock.isHeld()) {
                wifiLock.release();
                Log.d("Phone", "Released WiFi lock");
            }
        }
    }
}
