/*
 * Mutable bean for global settings: the HTTP API key, timeout and error message, the scenario and
 * configuration to start with, a voice-state notification URL, the home name and group name, and
 * grid layout settings. Each accessor stores or returns its field with no validation. The strings
 * and gridSettings are null and the timeout is 0 until their setters run.
 */
package com.teltavio.jarvis.home.common.config.bean;

import com.teltavio.jarvis.home.common.config.bean.v1.GridSettings;

public class Settings {
    private String httpApiKey;
    /**
     * No unit or range is enforced here; zero or negative values are stored as given.
     */
    private int httpTimeout;
    private String httpErrorMessage;
    /**
     * The start scenario and start configuration are held as plain name strings; nothing here
     * checks that a scenario or configuration with that name exists.
     */
    private String jarvisStartScenarioName;
    private String jarvisStartConfigName;
    private String voiceStateNotificationUrl;
    private String jarvisHomeName;
    /**
     * Held by reference, so changes made later to the passed GridSettings object are visible
     * through getGridSettings.
     */
    private GridSettings gridSettings;
    private String jarvisHomeGroupName;

    public String getHttpApiKey() {
        return httpApiKey;
    }

    public void setHttpApiKey(String httpApiKey) {
        this.httpApiKey = httpApiKey;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    public void setHttpTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    public String getHttpErrorMessage() {
        return httpErrorMessage;
    }

    public void setHttpErrorMessage(String httpErrorMessage) {
        this.httpErrorMessage = httpErrorMessage;
    }

    public String getJarvisStartScenarioName() {
        return jarvisStartScenarioName;
    }

    public void setJarvisStartScenarioName(String jarvisStartScenarioName) {
        this.jarvisStartScenarioName = jarvisStartScenarioName;
    }

    public String getJarvisStartConfigName() {
        return jarvisStartConfigName;
    }

    public void setJarvisStartConfigName(String jarvisStartConfigName) {
        this.jarvisStartConfigName = jarvisStartConfigName;
    }

    public String getVoiceStateNotificationUrl() {
        return voiceStateNotificationUrl;
    }

    public void setVoiceStateNotificationUrl(String voiceStateNotificationUrl) {
        this.voiceStateNotificationUrl = voiceStateNotificationUrl;
    }

    public String getJarvisHomeName() {
        return jarvisHomeName;
    }

    public void setJarvisHomeName(String jarvisHomeName) {
        this.jarvisHomeName = jarvisHomeName;
    }

    public GridSettings getGridSettings() {
        return gridSettings;
    }

    public void setGridSettings(GridSettings gridSettings) {
        this.gridSettings = gridSettings;
    }

    public String getJarvisHomeGroupName() {
        return jarvisHomeGroupName;
    }

    public void setJarvisHomeGroupName(String jarvisHomeGroupName) {
        this.jarvisHomeGroupName = jarvisHomeGroupName;
    }
}
