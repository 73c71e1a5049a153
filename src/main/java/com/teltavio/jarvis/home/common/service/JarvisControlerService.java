/*
 * Runs the voice assistant as a sticky foreground service. Each start reads the caller's extras
 * and the preferences, then builds the speech output, voice detector, text producer and engine. A
 * single broadcast receiver takes the app's own messages, which start, resume or stop listening,
 * run actions, restart the engine or stop the service. Recognized speech reaches the engine
 * through onRecognized. Every state change updates the notification, broadcasts the new state and
 * may send a GET to a configured URL. A watchdog thread re-posts the state and asks for periodic
 * detection restarts, and stateLock guards the detection flag it shares with the receiver and
 * recognizer threads.
 */
package com.teltavio.jarvis.home.common.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.teltavio.jarvis.home.common.LicenseCallback;
import com.teltavio.jarvis.home.common.MainActivity;
import com.teltavio.jarvis.home.common.feedback.ContextLogger;
import com.teltavio.jarvis.home.common.feedback.VolumeController;
import com.teltavio.jarvis.home.common.feedback.IntentFormatter;
import com.teltavio.jarvis.home.common.feedback.FileLogger;
import com.teltavio.jarvis.home.common.feedback.FileLogger.Level;
import com.teltavio.jarvis.home.common.feedback.TextToSpeechManager;
import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.config.android.AndroidConfigFileManager;
import com.teltavio.jarvis.home.common.config.android.AndroidTextProducer;
import com.teltavio.jarvis.home.common.config.android.PreferenceConfig;
import com.teltavio.jarvis.home.common.voice.VoiceDetectionListener;
import com.teltavio.jarvis.home.common.voice.VoiceDetector;
import com.teltavio.jarvis.home.common.engine.ActivityLauncher;
import com.teltavio.jarvis.home.common.engine.EngineState;
import com.teltavio.jarvis.home.common.engine.JarvisEngine;
import com.teltavio.jarvis.home.common.engine.DiscussionGroup;
import com.teltavio.jarvis.home.common.engine.util.SentenceId;
import com.teltavio.jarvis.home.common.service.action.JarvisAction;
import com.teltavio.jarvis.home.v2.R;
import com.teltavio.jarvis.home.wear.WearTextProducer;
import com.teltavio.jarvis.home.wear.WearListenerService;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.l;

import java.io.IOException;

public class JarvisControlerService extends Service implements VoiceDetectionListener {

    /**
     * Last state passed to updateState; while detecting, the watchdog re-posts it every cycle.
     */
    private EngineState voiceState;

    private final static String logTag = JarvisControlerService.class.getSimpleName();

    private FileLogger logger;

    /**
     * Intent of the latest onStartCommand, which can be null when the system restarts a sticky
     * service; read for the wear choice and completed as a wakeful intent on stop.
     */
    private Intent startIntent;

    /**
     * Sent by broadcastError with the error text in the ERROR_CODE_PARAM extra.
     */
    public final static String EVENT_ERROR_CODE = JarvisControlerService.class.getName() + ".EVENT_ERROR_CODE";

    /**
     * Sent by every updateState, carrying the notification message and icon resource id as extras.
     */
    public final static String EVENT_STATE_CHANGE = JarvisControlerService.class.getName() + ".EVENT_STATE_CHANGE";

    public final static String REQUEST_USER_STOP_SERVICE = JarvisControlerService.class.getName() + ".REQUEST_USER_STOP_SERVICE";

    public final static String REQUEST_START_VOICE_DETECTION = JarvisControlerService.class.getName() + ".REQUEST_START_VOICE_DETECTION";

    public final static String REQUEST_RESTART_VOICE_DETECTION = JarvisControlerService.class.getName() + ".REQUEST_RESTART_VOICE_DETECTION";

    public final static String REQUEST_RESTART_JARVIS = JarvisControlerService.class.getName() + "REQUEST_RESTART_JARVIS";

    public final static String REQUEST_RELOAD_CONFIG = JarvisControlerService.class.getName() + "REQUEST_RELOAD_CONFIG";

    public final static String NOTIFICATION_STOP = JarvisControlerService.class.getName() + "NOTIFICATION_STOP";

    /**
     * Carries a serializable JarvisAction in the "action" extra, which handleAction runs.
     */
    public final static String REQUEST_INTENT_ACTION_IN_CONTROLER_SERVICE_THREAD = JarvisControlerService.class.getName() + ".REQUEST_INTENT_ACTION_IN_CONTROLER_SERVICE_THREAD";

    /**
     * Sent at the end of startJarvis; the receiver answers it by calling startFromSettings on the
     * freshly built engine.
     */
    public final static String JARVIS_START = JarvisControlerService.class.getName() + ".JARVIS_START";

    private final IBinder binder = new LocalBinder();

    private AndroidTextProducer textProducer;

    private ContextLogger engineConfig;

    private BroadcastReceiver receiver;

    /**
     * The preference is stored in seconds, so the default "3600" becomes 3,600,000 ms: the
     * watchdog asks for a detection restart once an hour.
     */
    private long restartDelayMs;

    private VoiceDetector voiceDetector;

    private VolumeController volumeController;

    private boolean useOfflineVoiceDetection;

    private TextToSpeechManager ttsManager;

    public TextToSpeechManager getTtsManager() {
        return ttsManager;
    }

    public VolumeController getVolumeController() {
        return volumeController;
    }

    public AndroidTextProducer getTextProducer() {
        return textProducer;
    }

    private JarvisEngine jarvisEngine;

    /**
     * Decides what stopOrRestart does: true tears the service down, false only stops listening. It
     * is cleared only when startJarvis succeeds, and set again by a user stop or an error.
     */
    private boolean fullStop = true;

    /**
     * Template URL whose #VOICE_STATE# placeholder is replaced with the state's ordinal.
     */
    private String voiceStateUrl;

    private int httpTimeout;

    /**
     * True when voiceStateUrl is long enough to be used; postVoiceState sends nothing otherwise.
     */
    private boolean voiceStateNotify;

    private boolean httpServerEnabled = false;

    private int httpPort;

    private int ttsStream = Integer.MIN_VALUE;

    /**
     * Guards detecting, the watchdog thread reference and lastRestartTime between the receiver,
     * watchdog and recognizer threads.
     */
    private Object stateLock = new Object();

    /**
     * True from startVoiceDetection until speech is heard or detection stops; resumeDetection and
     * the watchdog act only while it holds.
     */
    private boolean detecting = false;

    private Thread watchDogThread;

    /**
     * Together with lastNotifiedState, throttles postVoiceState: an unchanged state is re-sent at
     * most every 30 seconds.
     */
    private long lastStateNotifyTime = Long.MIN_VALUE;

    private EngineState lastNotifiedState = null;

    private long lastRestartTime = Long.MIN_VALUE;

    // When set, an empty configuration list is reloaded on the next start
    public static boolean configNeedsReset = false;

    // Set when the app or a reboot starts the service: it is then started again when killed
    private static boolean servicePermanent = false;

    // The system's handler, which ends the process once an uncaught exception is logged here
    private static final Thread.UncaughtExceptionHandler systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Local clients get the running instance through LocalBinder.getService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public JarvisControlerService getService() {
            return JarvisControlerService.this;
        }
    }

    /**
     * A false flag hands the heard text to the engine. Detecting is cleared first so the watchdog
     * stops re-posting and requesting restarts, spoken output is cut, and the state shows
     * analysing before the sentence is pushed. A true flag only clears the engine's pending work.
     */
    @Override
    public void onRecognized(boolean recognized, String text, int confidence) {
        engineConfig.info(logTag, "Heard: " + text);

        if (!recognized) {
            synchronized (stateLock) {
                detecting = false;
            }
            textProducer.stop();
            SentenceId voiceRequest = new SentenceId(engineConfig, textProducer, confidence, text);
            updateState(EngineState.ANALYSING);
            jarvisEngine.pushNewSentence(voiceRequest);
        } else {
            jarvisEngine.clearPending();
        }
    }

    /**
     * Static, so the server outlives a service instance; later starts rebind it to the current
     * instance through setService.
     */
    private static HttpApiRegistry httpServer;

    @Override
    public void onCreate() {
        super.onCreate();
        logger = new FileLogger(this, "JarvisControlerService");
        // The Platform instance must exist before onStartCommand, because startJarvis reads its
        // config manager.
        Platform.setInstance(new Platform(new AndroidConfigFileManager(this), new PreferenceConfig(this)));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Replaced on every start. The handler logs to the console, system log and file, and
        // passes the error to the current activity launch if there is one. It then delegates to
        // the handler captured at class load, which ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                ex.printStackTrace(System.out);
                Log.e("ERROR in Thread: " + thread.getName(), "Uncaught Exception", ex);

                logger.log(Level.ERROR, "ERROR in Thread: " + thread.getName(), ex);

                ActivityLauncher.ActivityLaunch launch = ActivityLauncher.getInstance().getCurrentActivity();

                if (launch != null) {
                    launch.onError(ex);
                }

                if (systemExceptionHandler != null) {
                    systemExceptionHandler.uncaughtException(thread, ex);
                }
            }
        });

        startIntent = intent;

        // The choices of the caller (app, restart, boot, watch); without them, the last ones stay
        if (intent != null && intent.hasExtra("StartHttpServer")) {
            ServiceSettings.getInstance().setDebugMode(intent.getBooleanExtra("StartHttpServer", true));
            ServiceSettings.getInstance().setVoiceEnabled(intent.getBooleanExtra("StartVoiceDetection", true));
        }

        Log.i(logTag, "onStartCommand");

        // Created once and kept across restarts, so its saved volume survives until stopOrRestart
        // restores it.
        if (volumeController == null) {
            volumeController = new VolumeController(this, AudioManager.STREAM_SYSTEM);
        }

        // Notification id 1 is shared with showNotification and the cancel in stopOrRestart, so
        // state updates replace the foreground notification in place.
        startForeground(1, buildNotification(this, "", R.drawable.icon));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(REQUEST_START_VOICE_DETECTION);
        intentFilter.addAction(REQUEST_INTENT_ACTION_IN_CONTROLER_SERVICE_THREAD);
        intentFilter.addAction(REQUEST_RESTART_VOICE_DETECTION);
        intentFilter.addAction(REQUEST_USER_STOP_SERVICE);
        intentFilter.addAction(JARVIS_START);
        intentFilter.addAction(REQUEST_RESTART_JARVIS);
        intentFilter.addAction(REQUEST_RELOAD_CONFIG);
        intentFilter.addAction(NOTIFICATION_STOP);

        // Registered once: a second start must not deliver each message twice. Only senders holding
        // the app's own signature permission, that is this app, reach it
        if (receiver == null) {
            createReceiver();
            registerReceiver(receiver, intentFilter, getPackageName() + ".permission.APP_BROADCAST", null);
        }

        // Numeric preferences are stored as strings and parsed here; they take effect at the next
        // startJarvis.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        useOfflineVoiceDetection = sp.getBoolean("UseOfflineVoiceDetectionKey", true);
        httpServerEnabled = sp.getBoolean("EnableHttpServerKey", true);
        httpPort = Integer.parseInt(sp.getString("HttpServerPortKey", "8181"));
        restartDelayMs = Integer.parseInt(sp.getString("DelayToRestartVoiceDetectionKey", "3600")) * 1000;
        ttsStream = Integer.parseInt(sp.getString("ttsStreamKey", "2"));

        FileLogger.setEnabled(sp.getBoolean("ActiveLogKey", false));

        // A new server starts only when the preference enables it and the caller asked for debug
        // mode; a server already running is kept and rebound to this instance.
        if (httpServer == null && httpServerEnabled && ServiceSettings.getInstance().isDebugMode()) {
            startHttpServer();
        } else if (httpServer != null) {
            httpServer.setService(this);
        }

        startJarvis();

        // START_STICKY lets the system restart the service with a null intent, in which case the
        // previous ServiceSettings stay in force.
        return START_STICKY;
    }

    /**
     * Rebuilds the whole pipeline in order: stop listening, reinitialize or create speech output,
     * build a new detector and text producer, reset the old engine and build a new one. If
     * building the engine fails, onError performs a full stop and nothing after it runs. On
     * success it reads the notification settings, clears fullStop, rebinds the HTTP server, checks
     * the license in the background and broadcasts JARVIS_START.
     */
    public void startJarvis() {
        volumeController.setVolume(100);

        if (voiceDetector != null) {
            stopVoiceDetection(EngineState.VOICE_OFF);
        }

        if (ttsManager != null) {
            ttsManager.reinit();
        } else {
            ttsManager = new TextToSpeechManager(this, ttsStream, volumeController);
            // Only on first creation, the TTS stream is set to full volume through a throwaway
            // controller; later restarts leave that stream's volume alone.
            new VolumeController(JarvisControlerService.this,
                    ttsStream).setVolume(100);
        }

        voiceDetector = new VoiceDetector(this, this, useOfflineVoiceDetection);

        // The wear producer is chosen only when the start intent carries TEXT_PRODUCER_PARAM set
        // to "WearTextProducer"; a null start intent falls back to the phone producer.
        if (startIntent != null && "WearTextProducer".equals(startIntent.getStringExtra("TEXT_PRODUCER_PARAM"))) {
            textProducer = new WearTextProducer(this, WearListenerService.getWearConnection());
        } else {
            textProducer = new AndroidTextProducer(this, voiceDetector, volumeController);
        }

        engineConfig = new ContextLogger(this);

        // The flag is cleared only when the config list was empty and listAll ran; if configs
        // already exist, it stays set for the next start.
        if (configNeedsReset) {
            if (Platform.getInstance().getConfigManager().listConfigs().size() == 0) {
                Platform.getInstance().getConfigManager().listAll();
                configNeedsReset = false;
            }
        }

        // Stops whatever activity launch the previous engine left running before the engine is
        // replaced.
        ActivityLauncher.getInstance().stop(engineConfig, true);

        if (jarvisEngine != null) {
            jarvisEngine.reset();
        }

        try {
            jarvisEngine = new JarvisEngine(engineConfig, textProducer, textProducer.getConfig(), textProducer.getConfigManager());
        } catch (Exception e) {
            onError("Error when starting jarvis: " + e.getMessage());
            logger.log(Level.ERROR, "Error when starting Jarvis", e);
            return;
        }

        // Both values come from the new engine's config, so a reload also picks up a changed URL
        // or timeout.
        httpTimeout = textProducer.getConfig().getSettings().getHttpTimeout();
        voiceStateUrl = textProducer.getConfig().getSettings().getVoiceStateNotificationUrl();
        // "#VOICE_STATE#" is 13 characters, so the URL must be longer than 29 characters to be
        // used; buildVoiceStateUrl applies the same test.
        voiceStateNotify = voiceStateUrl != null && voiceStateUrl.length() > ("#VOICE_STATE#".length() + 16);

        fullStop = false;

        if (httpServer != null) {
            httpServer.setService(this);
        }

        (new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(JarvisControlerService.this);
                // The check runs only while the stored FirstTimeLicenseOk value is not 1, on its
                // own thread; any throwable from checkAccess is only logged at debug level.
                boolean firstTime = sp.getLong("FirstTimeLicenseOk", -1) != 1;

                if (firstTime) {
                    String deviceId = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    licenseChecker = new LicenseCallback(JarvisControlerService.this, engineConfig);
                    licenseVerifier = new LicenseChecker(JarvisControlerService.this, // Context
                            new l(
                                    JarvisControlerService.this, // Context
                                    new AESObfuscator(
                                            OBFUSCATION_SALT,
                                            getPackageName(),
                                            deviceId)),
                            "BASE64_PUBLIC_KEY_PLACEHOLDER");

                    try {
                        licenseVerifier.checkAccess(licenseChecker);
                    } catch (Throwable t) {
                        logger.log(Level.DEBUG, t.getMessage());
                    }
                }
            }
        })).start();

        // Handled by this service's receiver, which calls startFromSettings on the new engine.
        sendBroadcast(new Intent(JARVIS_START));
    }

    private static final byte[] OBFUSCATION_SALT = new byte[] {
            0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06,
            0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D,
            0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13,
    };

    private LicenseCheckerCallback licenseChecker;

    private LicenseChecker licenseVerifier;

    /**
     * stopOrRestart runs with the current fullStop. When the system destroys a service that is not
     * fully stopped, a permanent service therefore broadcasts a restart request instead of tearing
     * down.
     */
    @Override
    public void onDestroy() {
        stopOrRestart();

        super.onDestroy();

        if (licenseVerifier != null) {
            licenseVerifier.onDestroy();
        }
    }

    /**
     * Replaces the foreground notification, because it uses the same id 1 as startForeground.
     */
    private void showNotification(String notificationMessage, int icon) {
        Notification notification = buildNotification(this, notificationMessage, icon);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, notification);
    }

    /**
     * Tapping opens MainActivity in a new task; with request code 0 and FLAG_UPDATE_CURRENT, every
     * notification shares one pending intent.
     */
    private Notification buildNotification(Context context, String notificationMessage, int icon) {

        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0,
                mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(context)
                .setContentTitle(getString(R.string.app_name))
                .setTicker(notificationMessage)
                .setWhen(System.currentTimeMillis())
                .setContentText(notificationMessage).setContentIntent(pIntent)
                .setSmallIcon(icon).setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0L)
                .build();
    }

    /**
     * Stored in a static field, so it applies to every instance in the process; only stopOrRestart
     * reads it.
     */
    public static void setServicePermanent(Context context, boolean permanent) {
        servicePermanent = permanent;
    }

    /**
     * The service starts the HTTP server and listening as asked. With wear, the engine speaks
     * through the watch (WearTextProducer).
     */
    public static Intent createStartIntent(Context context, boolean startHttpServer, boolean startVoiceDetection, boolean wear, Bundle extras) {
        Intent startIntent = new Intent(context, JarvisControlerService.class);
        // onStartCommand reads the voice extra only when StartHttpServer is present, and defaults
        // each of the two to true.
        startIntent.putExtra("StartHttpServer", startHttpServer);
        startIntent.putExtra("StartVoiceDetection", startVoiceDetection);
        if (wear) {
            startIntent.putExtra("TEXT_PRODUCER_PARAM", "WearTextProducer");
        }
        if (extras != null) {
            startIntent.putExtras(extras);
        }
        return startIntent;
    }

    /**
     * Without the StartHttpServer extra, onStartCommand keeps the previous debug and voice
     * settings; it does not read the action itself.
     */
    public static Intent createStartIntent(Context context) {
        Intent startIntent = new Intent(context, JarvisControlerService.class);
        startIntent.setAction(JarvisControlerService.REQUEST_START_VOICE_DETECTION);
        return startIntent;
    }

    /**
     * A plain broadcast, not a service intent, so it must be sent with sendBroadcast to reach the
     * registered receiver.
     */
    public static Intent createStopIntent(Context context) {
        return new Intent(JarvisControlerService.REQUEST_USER_STOP_SERVICE);
    }

    private void createReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {

                    // Renames the thread that delivers broadcasts, so the log shows which thread
                    // handled the message.
                    Thread.currentThread().setName("JarvisControlerService Main Thread");

                    try {
                        // Handling holds the service monitor, so one message is processed at a
                        // time.
                        synchronized (JarvisControlerService.this) {
                            String action = intent.getAction();
                            if (action.equals(REQUEST_START_VOICE_DETECTION)) {
                                startVoiceDetection();
                            } else if (action.equals(REQUEST_RESTART_VOICE_DETECTION)) {
                                resumeDetection();
                            } else if (action
                                    .equals(REQUEST_INTENT_ACTION_IN_CONTROLER_SERVICE_THREAD)) {
                                handleAction(intent);
                            } else if (action.equals(JARVIS_START)) {
                                // Runs only when the broadcast follows a successful startJarvis,
                                // because a failed start triggers a full stop that unregisters
                                // this receiver first.
                                jarvisEngine.startFromSettings(engineConfig);
                            } else if (action.equals(REQUEST_USER_STOP_SERVICE)) {
                                // Marks the stop as final before stopOrRestart, so it tears down
                                // instead of restarting.
                                fullStop = true;
                                stopOrRestart();
                            } else if (action.equals(REQUEST_RESTART_JARVIS)) {
                                // A restart and a config reload both rebuild the whole pipeline.
                                startJarvis();
                            } else if (action.equals(REQUEST_RELOAD_CONFIG)) {
                                startJarvis();
                            } else if (action.equals(NOTIFICATION_STOP)) {
                                textProducer.release(engineConfig);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, for example from an intent without an action, is logged
                        // with the intent's contents and leaves the receiver registered.
                        logger.log(Level.ERROR, "Error while processing message " + IntentFormatter.describeIntent(intent), e);
                    }
                }
            };
        }
    }

    /**
     * Exclusive actions run on their own thread. Other actions run inline on the receiver thread
     * while it still holds the service monitor, so they block the next message until they return.
     */
    private void handleAction(Intent intent) {
        final JarvisAction action = (JarvisAction) intent.getSerializableExtra("action");

        if (action.isExclusive()) {
            new Thread() {
                @Override
                public void run() {
                    action.run(JarvisControlerService.this);
                }
            }.start();
        } else {
            action.run(this);
        }
    }

    /**
     * Always stops listening, unregisters the receiver, ends the watchdog and completes the
     * wakeful start intent, which releases the wake lock of the receiver that started the service.
     * On a full stop it also shuts down speech, engine, producer, activities and HTTP server,
     * restores the volume and stops the service. Otherwise a permanent service asks for its own
     * restart by broadcast; a non-permanent one keeps running until the next onStartCommand
     * registers the receiver again.
     */
    private void stopOrRestart() {
        logger.log(Level.DEBUG, "killOrRestart");

        stopVoiceDetection(EngineState.VOICE_OFF);

        if (receiver != null) {
            // Cleared to null so the next onStartCommand registers a new receiver and the second
            // pass from onDestroy skips this step.
            unregisterReceiver(receiver);
            receiver = null;
        }

        if (watchDogThread != null) {
            watchDogThread.interrupt();
            watchDogThread = null;
        }

        if (startIntent != null) {
            WakefulBroadcastReceiver.completeWakefulIntent(startIntent);
        }

        if (fullStop) {
            updateState(EngineState.VOICE_OFF);

            if (ttsManager != null) {
                try {
                    ttsManager.getTts().shutdown();
                } catch (Exception ignore) {
                }
            }

            if (jarvisEngine != null) {
                jarvisEngine.reset();
            }

            if (textProducer != null) {
                textProducer.stop(engineConfig);
            }

            ActivityLauncher.getInstance().stop(engineConfig, false);

            stopHttpServer();

            logger.log(Level.INFO, "User request STOP or an error occured");
            // Puts back the volume saved before the service raised it to 100.
            volumeController.setVolume(volumeController.getVolumePercent());
            volumeController.applySavedVolume();
            stopForeground(true);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(1);

            // stopSelf leads to onDestroy, which calls this method again; fullStop is still true,
            // and the receiver and watchdog are already null.
            stopSelf();
        } else if (servicePermanent) {
            logger.log(Level.DEBUG, "Send restartAction");
            sendBroadcast(new Intent("com.teltavio.jarvis.interaction.RestartControlerService"));
        }
    }

    /**
     * Used by the voice detector and by a failed startJarvis; an error always leads to a full
     * stop.
     */
    @Override
    public void onError(String error) {
        broadcastError(error);

        fullStop = true;
        stopOrRestart();
    }

    /**
     * Interrupting the previous watchdog makes its sleep throw, so only the new one keeps running.
     */
    public void startVoiceDetection() {
        detecting = true;

        if (watchDogThread != null) {
            watchDogThread.interrupt();
        }

        voiceDetector.start();

        lastRestartTime = System.currentTimeMillis();

        // Periodically re-posts the voice state and requests a detection restart once the delay has elapsed
        watchDogThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        long ts = System.currentTimeMillis();
                        synchronized (stateLock) {
                            if (detecting) {
                                postVoiceState(voiceState);

                                // With the default delay of 3,600,000 ms, a restart request goes
                                // out once an hour, checked every 30,010 ms.
                                if (lastRestartTime + restartDelayMs < ts) {
                                    sendBroadcast(new Intent(
                                            REQUEST_RESTART_VOICE_DETECTION));
                                    lastRestartTime = ts;
                                }
                            }
                        }

                        // Sleeps for the restart delay plus 10 ms, capped at 30,010 ms. A 5,000 ms
                        // delay therefore sleeps 5,010 ms, while any delay of 30 s or more sleeps
                        // 30,010 ms.
                        long sleepTime = 10 + (restartDelayMs < 30000 ?
                                restartDelayMs :
                                30000);

                        Thread.sleep(sleepTime);
                    }
                } catch (InterruptedException ignored) {
                }
            }
        });
        watchDogThread.setName("JarvisControlerService WatchDog Thread");
        watchDogThread.start();

        logger.log(Level.DEBUG, "startVoiceDetection");

        // Picks the displayed state from the engine's discussions now that listening has begun.
        refreshState();
    }

    /**
     * Shows IN_DISCUSSION when the active discussion is running or more than one discussion
     * exists. A single idle discussion, or none, shows VOICE_ON.
     */
    public void refreshState() {
        DiscussionGroup currentDiscussion = jarvisEngine.getActiveDiscussion();
        boolean waiting = currentDiscussion != null && currentDiscussion.isRunning();
        int discussions = jarvisEngine.getDiscussionCount();

        updateState(waiting || discussions > 1 ?
                EngineState.IN_DISCUSSION :
                EngineState.VOICE_ON);
    }

    /**
     * Resumes only while detecting, so a restart request queued just before speech was heard or
     * detection stopped has no effect.
     */
    private void resumeDetection() {
        synchronized (stateLock) {
            if (detecting) {
                voiceDetector.resume();
            }
        }
    }

    /**
     * Under stateLock, the watchdog cannot post or request a restart between the interrupt and the
     * detector stopping. updateState runs after the lock is released.
     */
    public void stopVoiceDetection(EngineState newState) {

        synchronized (stateLock) {
            if (watchDogThread != null) {
                watchDogThread.interrupt();
                watchDogThread = null;
            }
            detecting = false;

            if (voiceDetector != null) {
                voiceDetector.stop();
            }
        }

        logger.log(Level.DEBUG, "stopVoiceDetection");

        updateState(newState);
    }

    /**
     * A failed start is logged and stopHttpServer clears the field, so the server shows as stopped
     * and the next start tries again.
     */
    public void startHttpServer() {
        if (httpServer == null) {
            httpServer = new HttpApiRegistry(this, httpPort);
            try {
                httpServer.start();
            } catch (IOException e) {
                logger.log(Level.ERROR, "Error when starting the HTTP server", e);
                // Shows the server as stopped; the next start tries again
                stopHttpServer();
            }
        }
    }

    /**
     * The field is cleared even if it was already null, so every instance in the process sees the
     * server as stopped.
     */
    public void stopHttpServer() {
        if (httpServer != null) {
            httpServer.stop();
        }

        httpServer = null;
    }

    public void broadcastError(String error) {
        Intent errorIntent = new Intent(EVENT_ERROR_CODE);
        errorIntent.putExtra("ERROR_CODE_PARAM", error);
        sendBroadcast(errorIntent);
    }

    /**
     * Saves the state for the watchdog, then updates the notification, broadcasts the message and
     * icon, and posts the state to the URL. A state without a case keeps an empty message and the
     * default icon.
     */
    public void updateState(EngineState state) {
        int icon = R.drawable.icon;
        String msg = "";

        voiceState = state;

        switch (state) {
            case VOICE_OFF:
                msg = getString(R.string.Stopped);
                break;

            case IN_DISCUSSION:
                msg = getString(R.string.InDiscussion);
                icon = R.drawable.icon_command;
                break;

            case VOICE_ON:
                msg = getString(R.string.WaitingForTrigger);
                icon = R.drawable.icon_hotword;
                break;

            case SPEAKING:
                msg = getString(R.string.Speaking);
                icon = R.drawable.icon_waiting;
                break;

            case ANALYSING:
                msg = getString(R.string.Analysing);
                icon = R.drawable.icon_sleeping;
                break;
        }

        showNotification(msg, icon);

        Intent stateIntent = new Intent(EVENT_STATE_CHANGE);
        stateIntent.putExtra("EVENT_STATE_CHANGE_MSG_PARAM", msg);
        stateIntent.putExtra("EVENT_STATE_CHANGE_ICON_PARAM", icon);
        sendBroadcast(stateIntent);

        postVoiceState(state);
    }

    private void postVoiceState(EngineState state) {
        if (voiceStateNotify) {
            long ts = System.currentTimeMillis();
            // A changed state is sent at once; an unchanged one only after 30 s. For example,
            // VOICE_ON at 0 s and again at 20 s sends once, and again at 31 s sends a second time.
            if (lastNotifiedState != state || lastStateNotifyTime + 30 * 1000 < ts) {
                lastStateNotifyTime = ts;
                lastNotifiedState = state;
                String url = buildVoiceStateUrl(state);
                if (url != null) {
                    // The GET runs in DownloadIntentService with the configured timeout, so the
                    // calling thread never waits on the network.
                    Intent downloadIntent = new Intent(this, DownloadIntentService.class);
                    downloadIntent.putExtra("DOWNLOAD_URL_PARAM", url);
                    downloadIntent.putExtra("DOWNLOAD_URL_TYPE", "GET");
                    downloadIntent.putExtra("DOWNLOAD_URL_TIMEOUT_PARAM", httpTimeout);
                    startService(downloadIntent);
                }
            }
        }
    }

    /**
     * Works on a local copy of the field, so the check and the replacement use the same value.
     * Only the first #VOICE_STATE# is replaced, and null is returned when the URL is missing or 29
     * characters or shorter.
     */
    public String buildVoiceStateUrl(EngineState state) {
        String voiceStateUrl = this.voiceStateUrl;
        if (voiceStateUrl != null
                && voiceStateUrl.length() > ("#VOICE_STATE#".length() + 16)) {
            return voiceStateUrl.replaceFirst("#VOICE_STATE#", "" + state.ordinal());
        }

        return null;
    }

    public JarvisEngine getJarvisEngine() {
        return jarvisEngine;
    }

}
