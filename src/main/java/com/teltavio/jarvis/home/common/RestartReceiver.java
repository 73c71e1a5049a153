/*
 * Starts the controller service without the UI, either on an explicit restart action or after the
 * device boots. Each broadcast first launches FirebaseMsgService and waits 500 ms. The restart
 * action starts the service with the user or API flags stored in shared preferences. The boot
 * actions start it only when StartOnRebootKey is enabled, and they also update ServiceSettings and
 * mark the service permanent.
 */
package com.teltavio.jarvis.home.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltavio.jarvis.home.common.feedback.FileLogger;
import com.teltavio.jarvis.home.common.feedback.FileLogger.Level;
import com.teltavio.jarvis.home.common.feedback.IntentFormatter;
import com.teltavio.jarvis.home.common.service.FirebaseMsgService;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;
import com.teltavio.jarvis.home.common.service.ServiceSettings;

public class RestartReceiver extends BroadcastReceiver {
    private FileLogger logger;


    @Override
    public void onReceive(Context context, Intent intent) {
        // A new logger is created per broadcast, because the manifest receiver instance is not
        // reused between broadcasts.
        logger = new FileLogger(context, "RestartReceiver");
        logger.log(Level.DEBUG, "Receive: " + IntentFormatter.describeIntent(intent));
        FirebaseMsgService.launch(context);
        try {
            // This pause runs on the receiver's main thread before the service is started; an
            // interruption is ignored.
            Thread.sleep(500);
        } catch (Exception e) {
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String action = intent.getAction();
        // equals is called on the action, so the intent must carry one.
        if (action.equals("com.teltavio.jarvis.interaction.RestartControlerService")) {
            // The fallback reads the same key again, so a missing value ends up true.
            boolean userOrApiStartVoiceDetection = sharedPref.getBoolean("UserOrApiRequestVoiceDetectionActiveKey", sharedPref.getBoolean("UserOrApiRequestVoiceDetectionActiveKey", true));
            boolean userOrApiStartHttpServer = sharedPref.getBoolean("UserOrApiRequestHttpServerActiveKey", sharedPref.getBoolean("UserOrApiRequestHttpServerActiveKey", true));
            logger.log(Level.DEBUG, "Start JarvisControlerService http server:" + userOrApiStartHttpServer + " voice:" + userOrApiStartVoiceDetection);
            context.startService(JarvisControlerService.createStartIntent(context, userOrApiStartHttpServer, userOrApiStartVoiceDetection, false, null));
        }
        // This check is separate from the restart check; a boot intent skips the first branch and
        // only this one can run.
        if (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") || action.equalsIgnoreCase("android.intent.action.QUICKBOOT_POWERON")) {
            boolean startOnReboot = sharedPref.getBoolean("StartOnRebootKey", false);
            logger.log(Level.DEBUG, "StartAtBoot: " + startOnReboot);
            if (startOnReboot) {
                JarvisControlerService.setServicePermanent(context, true);
                boolean startVoiceDetection = sharedPref.getBoolean("AutoStartAtApplicationLaunchKey", true);
                // Unlike MainActivity, the HTTP server defaults to true here instead of following
                // the voice detection setting.
                boolean startHttpServer = sharedPref.getBoolean("AutoStartHttpServerAtApplicationLaunchKey", true);
                ServiceSettings.getInstance().setAppForeground(true);
                ServiceSettings.getInstance().setVoiceEnabled(startVoiceDetection);
                ServiceSettings.getInstance().setDebugMode(startHttpServer);
                context.startService(JarvisControlerService.createStartIntent(context, startHttpServer, startVoiceDetection, false, null));
            }
        }
    }
}
