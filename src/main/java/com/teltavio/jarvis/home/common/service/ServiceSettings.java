package com.teltavio.jarvis.home.common.service;

/**
 * What the user or the API last asked of the service: listening (voice) and the HTTP server
 * (debug mode), and whether the app is in the foreground. The service keeps the two choices in the
 * preferences that RestartReceiver reads back.
 */
public class ServiceSettings {
    private static final ServiceSettings instance = new ServiceSettings();

    private boolean appForeground = false;
    private boolean voiceEnabled = true;
    private boolean debugMode = true;

    public static ServiceSettings getInstance() {
        return instance;
    }

    public void setAppForeground(boolean appForeground) {
        this.appForeground = appForeground;
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    public void setVoiceEnabled(boolean voiceEnabled) {
        this.voiceEnabled = voiceEnabled;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
