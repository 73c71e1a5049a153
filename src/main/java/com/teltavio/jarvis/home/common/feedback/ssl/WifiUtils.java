package com.teltavio.jarvis.home.common.feedback.ssl;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiUtils {

    /**
     * The SSID of the current Wi-Fi network, without the quotes Android puts around it.
     */
    public static String getSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();
        return ssid == null ? "" : ssid.replace("\"", "");
    }
}
