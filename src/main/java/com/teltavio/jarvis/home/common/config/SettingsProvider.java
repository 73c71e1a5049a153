/*
 * Keeps one Settings object in memory, backed by named string and integer entries that subclasses
 * read and write. The first getSettings call builds it through fillDefaults, which generates an
 * API key and fills in the timeout, error message, home name and group name where storage has
 * none. If any default was used, everything is written back. applySettings persists a whole
 * Settings and makes it the current one.
 */
package com.teltavio.jarvis.home.common.config;

import android.os.Build;

import com.teltavio.jarvis.home.common.BuildConfig;
import com.teltavio.jarvis.home.common.config.bean.Settings;
import com.teltavio.jarvis.home.common.config.bean.v1.GridSettings;
import com.teltavio.jarvis.home.common.engine.util.exprEvaluator.bean.FunctionSystem;
import com.teltavio.jarvis.home.common.service.util.MessageSender;

import java.math.BigInteger;
import java.security.SecureRandom;

public abstract class SettingsProvider {
    public static boolean forceDefaults = false;
    public static String DEFAULT_GROUP_NAME = "My Phones";
    private FunctionSystem functionSystem;

    private Settings settings;

    protected SettingsProvider(FunctionSystem functionSystem) {
        this.functionSystem = functionSystem;
    }

    /**
     * Writes every field to its storage key, then copies the API key onto the previously held
     * object, if any, before replacing it, so code still holding the old object sees the new key.
     */
    public void applySettings(Settings settings) {
        writeString("HttpApiKey", settings.getHttpApiKey());
        writeInteger("HttpTimeoutKey", settings.getHttpTimeout());
        writeString("HttpErrorMsgKey", settings.getHttpErrorMessage());
        writeString("JarvisStartScenarioName", settings.getJarvisStartScenarioName());
        writeString("jarvisStartConfigName", settings.getJarvisStartConfigName());
        writeString("voiceStateNotificationUrl", settings.getVoiceStateNotificationUrl());
        writeString("jarvisHomeName", settings.getJarvisHomeName());
        writeString("jarvisHomeGroupName", settings.getJarvisHomeGroupName());
        writeString("jarvisGridSettings", GridSettings.saveToString(settings.getGridSettings()));
        if (this.settings != null) {
            this.settings.setHttpApiKey(settings.getHttpApiKey());
        }
        this.settings = settings;
    }

    /**
     * The field is set before fillDefaults runs, and fillDefaults needs this because it writes
     * into settings and calls getSettings itself.
     */
    public Settings getSettings() {
        if (settings == null) {
            settings = new Settings();
            if (fillDefaults()) {
                applySettings(settings);
            }
        }

        return settings;
    }

    protected abstract void writeString(String name, String value);

    protected abstract void writeInteger(String name, Integer value);

    protected boolean fillDefaults() {
        boolean isUpdated = false;
        String apiKey = readString("HttpApiKey");
        if (apiKey == null) {
            // Only a missing key, not a stored one, triggers a new random key and a write-back.
            apiKey = generateApiKey().trim();
            settings.setHttpApiKey(apiKey);
            isUpdated = true;
        }
        settings.setHttpApiKey(apiKey.trim());

        Integer timeout = readInteger("HttpTimeoutKey");
        // Zero counts as unset, so a stored 0 becomes the default of 10.
        if (timeout == null || timeout == 0) {
            timeout = 10;
            isUpdated = true;
        }
        settings.setHttpTimeout(timeout);

        String errorMessage = readString("HttpErrorMsgKey");
        if (errorMessage == null || errorMessage.trim().length() == 0) {
            errorMessage = defaultErrorMessage();
            isUpdated = true;
        }
        settings.setHttpErrorMessage(errorMessage);

        String jarvisStartScenario = readString("JarvisStartScenarioName");
        settings.setJarvisStartScenarioName(jarvisStartScenario);

        String jarvisStartConfigName = readString("jarvisStartConfigName");
        settings.setJarvisStartConfigName(jarvisStartConfigName);

        String voiceStateNotificationUrl = readString("voiceStateNotificationUrl");
        settings.setVoiceStateNotificationUrl(voiceStateNotificationUrl);

        // settings is already non-null here, so this returns the same object; on the first fill
        // its home name is null, so the stored name is read next.
        String jarvisHomeName = getSettings().getJarvisHomeName();
        if (jarvisHomeName == null) {
            jarvisHomeName = readString("jarvisHomeName");
        }

        // Debug builds always replace the home name with the device brand and model and mark the
        // settings for write-back.
        if (jarvisHomeName == null || BuildConfig.DEBUG) {
            jarvisHomeName = Build.BRAND + " " + Build.MODEL;
            isUpdated = true;
        }

        settings.setJarvisHomeName(jarvisHomeName);

        String jarvisHomeGroupName = readString("jarvisHomeGroupName");
        // Same rule as for the home name: debug builds always use DEFAULT_GROUP_NAME.
        if (jarvisHomeGroupName == null || BuildConfig.DEBUG) {
            jarvisHomeGroupName = DEFAULT_GROUP_NAME;
            isUpdated = true;
        }
        settings.setJarvisHomeGroupName(jarvisHomeGroupName);

        String gridSettingsString = readString("jarvisGridSettings");
        GridSettings gridSettings = GridSettings.readFromString(gridSettingsString);
        // A known Firebase token overrides the one restored from storage.
        if (MessageSender.getFirebaseToken() != null) {
            gridSettings.setFirebaseTokenId(MessageSender.getFirebaseToken());
        }
        settings.setGridSettings(gridSettings);

        return isUpdated;
    }

    protected abstract String readString(String name);

    protected abstract Integer readInteger(String name);

    /**
     * A 130-bit random number in base 32 gives at most 26 characters; leading zero digits are
     * dropped, so a key can be shorter.
     */
    public static String generateApiKey() {
        SecureRandom random = new SecureRandom();
        return new BigInteger(130, random).toString(32);
    }

    protected abstract String defaultErrorMessage();

    /**
     * Resets the function system's time on every call before returning the shared instance.
     */
    public FunctionSystem getFunctionSystem() {
        functionSystem.resetTime();
        return functionSystem;
    }
}
