/*
 * Holds the process-wide config manager and settings provider behind a static instance that stays
 * null until setInstance is called. It also runs tasks off the Android main thread when needed.
 */
package com.teltavio.jarvis.home.common.config;

import android.os.Looper;
import android.util.Log;

import com.teltavio.jarvis.home.common.feedback.ThreadUtil;

public class Platform {
    private static Platform instance;

    private ConfigManager configManager;
    private SettingsProvider settingsProvider;

    public Platform(ConfigManager configManager, SettingsProvider settingsProvider) {
        this.configManager = configManager;
        this.settingsProvider = settingsProvider;
    }

    public static Platform getInstance() {
        return instance;
    }

    public static void setInstance(Platform instance) {
        Platform.instance = instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public SettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    /**
     * True when the calling thread's looper is the main looper; a thread without a looper gets
     * null and so returns false.
     */
    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Called from the main thread, the task is posted to a new thread and this returns at once;
     * called from any other thread, the task runs synchronously before this returns.
     */
    public void runOffMainThread(ThreadUtil.Task task){
        if (isMainThread()) {
            Log.d("emily.jarvis.Platform","execNotInMainThread");
            ThreadUtil.postInNewThread(task);
        } else {
            Log.d("emily.jarvis.Platform","run thread");
            task.run();
        }
    }
}
