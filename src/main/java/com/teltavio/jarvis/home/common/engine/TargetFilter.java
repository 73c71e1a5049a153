/*
 * Reads a remote target's name to decide whether this device is addressed and which remote devices
 * a message reaches. The names handled are "All_Devices", "All_Except_Local_Device",
 * "Local_Device", "Caller_Device", "Group: x" and "Device: x"; a missing target or name is shown
 * as "Local_Device". isTargeted compares the name with this device's group and device names from
 * the settings. resolveTokens walks the known proxies in the grid settings and collects the
 * Firebase token and name of each matching device.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.config.SettingsProvider;
import com.teltavio.jarvis.home.common.config.bean.v1.JarvisHomeProxy;
import com.teltavio.jarvis.home.common.config.bean.v1.RemoteJarvisTarget;
import com.teltavio.jarvis.home.common.service.FirebaseMsgService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TargetFilter {
    private RemoteJarvisTarget target;

    public TargetFilter() {
        this.target = null;
    }

    public TargetFilter(RemoteJarvisTarget target) {
        this.target = target;
    }

    public boolean isTargeted(SettingsProvider settingsProvider) {
        // A null target or name counts as addressed.
        boolean targeted = true;
        if(target!=null && target.getName()!=null) {
            // A caller-device target is never run on this device.
            if(target.getName().equals("Caller_Device")) {
                targeted=false;
            } else if(target.getName().equals("All_Devices") ||
                    target.getName().equals("Local_Device") ||
                    target.getName().equals("Group: " + settingsProvider.getSettings().getJarvisHomeGroupName()) ||
                    target.getName().equals("Device: " + settingsProvider.getSettings().getJarvisHomeName())) {
                // Matches by exact name: "Device: Kitchen" is local when the JarvisHomeName
                // setting is "Kitchen".
                targeted = true;
            } else {
                // "All_Except_Local_Device" and other groups or devices end here.
                targeted = false;
            }
        }
        return targeted;
    }

    public DeviceTokens resolveTokens(SettingsProvider settingsProvider) {
        DeviceTokens deviceTokens=new DeviceTokens();
        List<JarvisHomeProxy> jarvisHomeProxyList = settingsProvider.getSettings().getGridSettings().getJarvisHomeProxies();
        if (target!=null && target.getName()!=null) {
            // Both names take every known proxy.
            if(target.getName().equals("All_Devices") ||
                    target.getName().equals("All_Except_Local_Device")) {
                for (JarvisHomeProxy proxy : jarvisHomeProxyList) {
                    // Tokens are map keys, so a token seen twice keeps the last name.
                    deviceTokens.addToken(proxy.getFirebaseTokenId(), proxy.getLastKnownName());
                }
            } else if (target.getName().startsWith("Group: ")) {
                for (JarvisHomeProxy proxy : jarvisHomeProxyList) {
                    // Compares with the proxy's last known group name, exactly.
                    if (target.getName().equals("Group: " + proxy.getLastKnownGroupName())) {
                        deviceTokens.addToken(proxy.getFirebaseTokenId(), proxy.getLastKnownName());
                    }
                }
            } else if (target.getName().startsWith("Device: ")) {
                for (JarvisHomeProxy proxy : jarvisHomeProxyList) {
                    if (target.getName().equals("Device: " + proxy.getLastKnownName())) {
                        deviceTokens.addToken(proxy.getFirebaseTokenId(), proxy.getLastKnownName());
                    }
                }
            } else if (target.getName().equals("Caller_Device")) {
                FirebaseMsgService.CallerDevice callerDevice = settingsProvider.getFunctionSystem().callerDevice();
                // A caller that is the local device gets no token.
                if (!callerDevice.getName().equals("Local_Device")) {
                    deviceTokens.addToken(callerDevice.getTokenId(), callerDevice.getName());
                }
            }
        }
        // Empty for "Local_Device", for a null target, or when no proxy matches.
        return deviceTokens;
    }

    public RemoteJarvisTarget getTarget() {
        return target;
    }

    // <editor-fold defaultstate="collapsed" desc="String methods">
    @Override
    public String toString() {
        // A null target or name is shown as "Local_Device".
        return ((target!=null && target.getName()!=null)?target.getName():"Local_Device");
    }
    //</editor-fold>

    public static class DeviceTokens {
        /**
         * Firebase token to device name.
         */
        private Map<String,String> tokens = new HashMap<>();
        private Map<String, String> names = new HashMap<>();

        void addToken(String token,String name) {
            tokens.put(token,name);
        }

        public Map<String, String> getTokens() {
            return tokens;
        }

    }
}
