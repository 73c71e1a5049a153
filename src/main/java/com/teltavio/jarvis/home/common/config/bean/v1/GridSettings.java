package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.feedback.JsonUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * This device's messaging token and the other devices it knows, kept as one JSON string.
 */
public class GridSettings {
    private String firebaseTokenId;
    private List<JarvisHomeProxy> jarvisHomeProxies = new LinkedList<>();

    public GridSettings() {

    }

    public String getFirebaseTokenId() {
        return firebaseTokenId;
    }

    public void setFirebaseTokenId(String firebaseTokenId) {
        this.firebaseTokenId = firebaseTokenId;
    }

    public List<JarvisHomeProxy> getJarvisHomeProxies() {
        return jarvisHomeProxies;
    }

    public void setJarvisHomeProxies(List<JarvisHomeProxy> jarvisHomeProxies) {
        this.jarvisHomeProxies = jarvisHomeProxies;
    }

    public static String saveToString(GridSettings gridSettings) {
        return JsonUtil.toJson(gridSettings == null ? new GridSettings() : gridSettings);
    }

    /**
     * A missing or unreadable string gives empty settings, never null.
     */
    public static GridSettings readFromString(String value) {
        try {
            GridSettings gridSettings = JsonUtil.fromJson(value, GridSettings.class);
            if (gridSettings != null) {
                return gridSettings;
            }
        } catch (RuntimeException e) {
            // Ignore: start again from empty settings
        }
        return new GridSettings();
    }
}
