/*
 * Carries the engine's requests out on the Android device: speech, listening, HTTP calls, Tasker
 * tasks, notifications, the browser, maps, camera, screen and location. Work that belongs to the
 * service is wrapped in an action and broadcast by post. speak and synthesizeToFile block on a
 * RequestRegistry request until the service answers, and download blocks on a ResultRegistry
 * result that DownloadIntentService fills. Toasts, the delayed restart after okGoogle, and all
 * camera work go through a Handler on the service's main looper. The voice flag and the
 * HTTP-server flag are written to default shared preferences at construction and after each
 * change.
 */
package com.teltavio.jarvis.home.common.config.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.teltavio.jarvis.home.common.BrowserActivity;
import com.teltavio.jarvis.home.common.BuildFlags;
import com.teltavio.jarvis.home.common.config.ConfigManager;
import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.config.SettingsProvider;
import com.teltavio.jarvis.home.common.engine.AbstractEngine;
import com.teltavio.jarvis.home.common.engine.EngineState;
import com.teltavio.jarvis.home.common.engine.JarvisEngine;
import com.teltavio.jarvis.home.common.engine.SpeechEngine;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.feedback.RequestRegistry;
import com.teltavio.jarvis.home.common.feedback.ToastHelper;
import com.teltavio.jarvis.home.common.feedback.VolumeController;
import com.teltavio.jarvis.home.common.feedback.WakeLockUtil;
import com.teltavio.jarvis.home.common.service.DownloadIntentService;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;
import com.teltavio.jarvis.home.common.service.ResultRegistry;
import com.teltavio.jarvis.home.common.service.ServiceSettings;
import com.teltavio.jarvis.home.common.service.action.JarvisAction;
import com.teltavio.jarvis.home.common.service.action.JarvisBootAction;
import com.teltavio.jarvis.home.common.service.action.StartNoSentenceDetectionAction;
import com.teltavio.jarvis.home.common.service.action.TextToFileAction;
import com.teltavio.jarvis.home.common.service.action.TextToSpeechAction;
import com.teltavio.jarvis.home.common.service.action.VoiceRecognitionStartAction;
import com.teltavio.jarvis.home.common.service.action.VoiceRecognitionStopAction;
import com.teltavio.jarvis.home.common.service.util.MessageSender;
import com.teltavio.jarvis.home.common.voice.VoiceDetector;
import com.teltavio.jarvis.home.v2.R;

import net.dinglisch.android.tasker.TaskerTool;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's side of the engine: it speaks, listens and acts on the device. Work that belongs to the
 * service runs on the service thread as a service.action message.
 */
public class AndroidTextProducer extends AbstractEngine {
    /**
     * Counter shared by every instance and thread; incrementAndGet gives distinct ids, so the
     * first notification posted gets 2, the next 3, and so on.
     */
    private static final AtomicInteger notificationIds = new AtomicInteger(1);

    private JarvisControlerService service;
    private VolumeController volumeController;
    private ConfigManager configManager;
    private SettingsProvider settingsProvider;
    /**
     * Cached copy of the ServiceSettings voice flag, loaded in initialize and kept in step by
     * setVoiceRecognition.
     */
    private boolean voiceRecognitionActive;
    /**
     * Bound to the service's main looper; showMessage, the okGoogle restart and every camera open,
     * picture and close run through it.
     */
    private Handler handler;
    /**
     * Non-null only while screenOn holds the lock; read and written only inside the synchronized
     * screenOn and screenOff.
     */
    private PowerManager.WakeLock screenLock;
    /**
     * The open camera, or null; set and cleared only inside runnables posted to handler.
     */
    private Camera camera;
    /**
     * Overwritten by each picture callback; null until the first picture arrives.
     */
    private byte[] snapshot;

    public AndroidTextProducer(JarvisControlerService service, VoiceDetector voiceDetector, VolumeController volumeController) {
        this.service = service;
        this.volumeController = volumeController;
        // The handler is created before initialize. initialize reads the Platform and
        // ServiceSettings singletons, so those must be ready before construction.
        this.handler = new Handler(service.getMainLooper());
        initialize();
    }

    /**
     * Loads the voice flag from ServiceSettings, then persists it together with the HTTP-server
     * flag.
     */
    protected void initialize() {
        configManager = Platform.getInstance().getConfigManager();
        settingsProvider = Platform.getInstance().getSettingsProvider();
        voiceRecognitionActive = ServiceSettings.getInstance().isVoiceEnabled();
        keepUserOrApiRequest();
    }

    protected String getName() {
        return "AndroidTextProducer";
    }

    public SettingsProvider getConfig() {
        return settingsProvider;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * The last picture of the camera, as JPEG.
     */
    public byte[] getSnapshot() {
        return snapshot;
    }

    public void setRealVolume(Logger logger, int sessionId) {
        // Asks the controller to restore the level it saved.
        volumeController.restore();
    }

    /**
     * Starts listening.
     */
    public boolean start(Logger logger) {
        // Posts without waiting, so true comes back before listening has actually started.
        post(new VoiceRecognitionStartAction(logger), false);
        return true;
    }

    /**
     * Stops listening, leaving the service in the given state.
     */
    public boolean stop(Logger logger, EngineState state) {
        // Does not wait, so true comes back before the service has stopped listening.
        post(new VoiceRecognitionStopAction(logger, state, 0), false);
        return true;
    }

    /**
     * The service is stopping: releases the camera and the screen.
     */
    public void stop(Logger logger) {
        // stopCamera only queues the close on the handler, while screenOff releases the lock at
        // once.
        stopCamera(logger);
        screenOff(logger);
    }

    /**
     * The engine has handled a sentence: the wait for the next one starts.
     */
    public void handleEvent(Logger logger, int id) {
        post(new StartNoSentenceDetectionAction(logger, id), false);
    }

    protected String appendTrialMessage(String text) {
        // In the free edition the trial sentence is added after one space, so "Hello" becomes
        // "Hello " followed by the TrialMessage string.
        return BuildFlags.isFreeEdition ? text + " " + service.getString(R.string.TrialMessage) : text;
    }

    @Override
    public void onEngineEvent(Logger logger, JarvisEngine engine, int sentenceCount) {
        // The sentence count becomes the id of the no-sentence detection action.
        handleEvent(logger, sentenceCount);
    }

    @Override
    public void speak(Logger logger, SpeechEngine.SpeechResult speechResult) {
        speak(logger, speechResult.getText(), null);
    }

    /**
     * Returns once the text has been said.
     */
    @Override
    public void speak(Logger logger, String text, Integer volume) {
        // Order matters: the state becomes SPEAKING before the action is posted. Because the post
        // waits, refreshState runs only after the speech has finished. On the main thread the post
        // does not wait, so refreshState runs at once. A null volume is sent as -1.
        service.updateState(EngineState.SPEAKING);
        post(new TextToSpeechAction(logger, appendTrialMessage(text), volume == null ? -1 : volume), true);
        service.refreshState();
    }

    @Override
    public void startScenarioByName(Logger logger, String configName, String scenarioName) {
        // Fire and forget: the boot action runs later on the service thread.
        post(new JarvisBootAction(logger, this, configName, scenarioName), false);
    }

    @Override
    public void onFinish(Logger logger) {
        service.refreshState();
    }

    @Override
    public void showMessage(Logger logger, final String message, String title, Integer duration) {
        // Toasts must be shown on the main thread, so the call is posted to the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToast(service, message);
            }
        });
    }

    /**
     * Wakes the device before an action that needs it awake.
     */
    @Override
    public void prepare() {
        WakeLockUtil.wakeDevice(service);
    }

    @Override
    public void sendToDevices(Logger logger, Set<String> tokens, Map<String, Object> params) {
        // Builds a new MessageSender for each call.
        new MessageSender(service).sendToDevices(logger, tokens, params);
    }

    @Override
    public void setState(Logger logger, EngineState state) {
        // Changing state means stopping listening and leaving the service in that state.
        stop(logger, state);
    }

    @Override
    public boolean isVoiceRecognitionActive() {
        return voiceRecognitionActive;
    }

    @Override
    public void setVoiceRecognition(boolean active) {
        // The field, then ServiceSettings, then the preferences. keepUserOrApiRequest reads the
        // flag back from ServiceSettings, so setVoiceEnabled must run first.
        voiceRecognitionActive = active;
        ServiceSettings.getInstance().setVoiceEnabled(active);
        keepUserOrApiRequest();
    }

    @Override
    public void startVoiceRecognition(Logger logger) {
        start(logger);
    }

    @Override
    public void changeVolume(Logger logger, int volume) {
        volumeController.setVolume(volume);
    }

    /**
     * Returns the path of the sound file.
     */
    @Override
    public Object synthesizeToFile(Logger logger, String text) {
        // Waits for the action. Called on the main thread, post does not wait and this returns
        // null.
        return post(new TextToFileAction(logger, text), true);
    }

    @Override
    public void httpGet(Logger logger, String url, String user, String password, boolean waitForResult, int timeoutInSecond) {
        // A GET sends null header properties and null content.
        download(logger, "GET", url, user, password, null, null, waitForResult, timeoutInSecond);
    }

    @Override
    public void httpPost(Logger logger, String url, String user, String password, String headerProperties, String content, boolean waitForResult, int timeoutInSecond) {
        download(logger, "POST", url, user, password, headerProperties, content, waitForResult, timeoutInSecond);
    }

    /**
     * Runs the request in DownloadIntentService. When waiting, the answer, or the settings' error
     * message if it failed, becomes system.httpGetResult().
     */
    private void download(Logger logger, String type, String url, String user, String password, String headerProperties, String content, boolean waitForResult, int timeoutInSecond) {
        Intent intent = new Intent(service, DownloadIntentService.class);
        intent.putExtra("DOWNLOAD_URL_PARAM", url);
        intent.putExtra("DOWNLOAD_URL_TYPE", type);
        intent.putExtra("DOWNLOAD_URL_TIMEOUT_PARAM", timeoutInSecond);
        intent.putExtra("DOWNLOAD_URL_HTTP_USER_PARAM", user);
        intent.putExtra("DOWNLOAD_URL_HTTP_PASSWORD_PARAM", password);
        intent.putExtra("DOWNLOAD_URL_HTTP_HEADERPROPERTIES_PARAM", headerProperties);
        intent.putExtra("DOWNLOAD_URL_HTTP_CONTENT_PARAM", content);
        // Only a waiting call registers a ResultRegistry entry and sends its id. Without one the
        // request is fire and forget, and system.httpGetResult is left unchanged.
        ResultRegistry.PendingResult result = null;
        if (waitForResult) {
            result = ResultRegistry.getInstance().createResult();
            intent.putExtra("DOWNLOAD_URL_RESULT_RDV_ID_CODE", result.getId());
        }
        service.startService(intent);
        if (result != null) {
            // Blocks this thread until DownloadIntentService fills the result. The entry is then
            // removed from the registry.
            result.awaitAndRemove();
            DownloadIntentService.DownloadResult downloadResult = (DownloadIntentService.DownloadResult) result.getValue();
            // Any non-null error replaces the whole answer with the configured HTTP error message,
            // so a failed call never leaves a partial body in httpGetResult.
            String answer = downloadResult.getError() == null ? downloadResult.getResult() : settingsProvider.getSettings().getHttpErrorMessage();
            settingsProvider.getFunctionSystem().setHttpGetResult(answer);
            logger.debug(getName(), "Http " + type + " " + url + " => " + answer);
        }
    }

    @Override
    public void runTask(Logger logger, String taskName, Map<String, String> params, boolean waitForResult) {
        // Tasker's result is only logged; it is not stored anywhere.
        String result = TaskerTool.runTask(service, taskName, params, waitForResult);
        logger.debug(getName(), "Tasker task " + taskName + " => " + result);
    }

    /**
     * vibrationSchema is a comma separated list of durations in milliseconds: wait, vibrate, wait,
     * vibrate...
     */
    @Override
    public void showNotification(Logger logger, String title, String body, String vibrationSchema) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(true);
        // A null, empty or all-blank schema gives a notification with no vibration.
        if (vibrationSchema != null && vibrationSchema.trim().length() > 0) {
            // Example: "0, 500, 200, 500" becomes [0, 500, 200, 500], one trimmed number per
            // entry. A non-number or empty entry such as "100,,200" makes Long.parseLong throw
            // NumberFormatException, and no notification is shown.
            String[] durations = vibrationSchema.split(",");
            long[] pattern = new long[durations.length];
            for (int i = 0; i < durations.length; i++) {
                pattern[i] = Long.parseLong(durations[i].trim());
            }
            builder.setVibrate(pattern);
        }
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the service's own notification.
        notificationManager.notify(notificationIds.incrementAndGet(), builder.build());
    }

    @Override
    public void openUrl(Logger logger, String url, int refreshInSeconds) {
        BrowserActivity.launch(service, url, refreshInSeconds);
    }

    @Override
    public void openMap(Logger logger, String latitude, String longitude, String zoom) {
        // Example: latitude "1.5", longitude "2.5" and zoom "10" give "geo:1.5,2.5?z=10". The
        // strings are joined as given, without validation.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latitude + "," + longitude + "?z=" + zoom));
        // NEW_TASK is required because the activity is started from a service context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }

    /**
     * Hands the microphone to the system's voice assistant, and takes it back after the delay in
     * seconds.
     */
    @Override
    public void okGoogle(final Logger logger, int delayForJarvisRestart) {
        // The stop is posted with VOICE_OFF so the microphone is freed; listening restarts after
        // the delay. Example: 10 seconds gives 10000 ms, and the long multiplication keeps large
        // delays from overflowing int.
        stop(logger, EngineState.VOICE_OFF);
        Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start(logger);
            }
        }, delayForJarvisRestart * 1000L);
    }

    @Override
    public void kill(Logger logger) {
        // Ends this process at once; nothing runs afterwards, including stop(Logger).
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Turns the screen on and keeps it on until screenOff.
     */
    @Override
    public synchronized void screenOn(Logger logger) {
        // Only one lock exists at a time; repeated calls do nothing, so a single screenOff
        // releases it.
        if (screenLock == null) {
            PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on. acquire has no
            // timeout, so the lock is held until screenOff.
            screenLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "jarvis:screen");
            screenLock.acquire();
        }
    }

    /**
     * Lets the screen sleep again.
     */
    @Override
    public synchronized void screenOff(Logger logger) {
        if (screenLock != null) {
            screenLock.release();
            // Set to null so the next screenOn builds a fresh lock and a second screenOff does
            // nothing.
            screenLock = null;
        }
    }

    /**
     * Opens the camera and takes a picture, then another one every refresh seconds; the last one
     * is kept for getSnapshot.
     */
    @Override
    public void startCamera(final Logger logger, final Integer refresh, final Boolean useFrontCamera, final Integer orientation, final Integer width, final Integer height) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A restart first closes the previous camera. camera then no longer equals the old
                // chain's current, so the old picture chain ends.
                closeCamera();
                // A null or false useFrontCamera selects the back camera.
                int facing = Boolean.TRUE.equals(useFrontCamera) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                Camera.CameraInfo info = new Camera.CameraInfo();
                // camera is null after closeCamera, so the loop stops at the first camera facing
                // the wanted way.
                for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
                    Camera.getCameraInfo(id, info);
                    if (info.facing == facing) {
                        camera = Camera.open(id);
                    }
                }
                if (camera == null) {
                    // facing is logged as its numeric CameraInfo constant.
                    logger.error(getName(), "No camera facing " + facing);
                    return;
                }
                Camera.Parameters parameters = camera.getParameters();
                // A null orientation, or a missing width or height, leaves the camera's defaults;
                // both dimensions are needed to change the size.
                if (orientation != null) {
                    parameters.setRotation(orientation);
                }
                if (width != null && height != null) {
                    parameters.setPictureSize(width, height);
                }
                camera.setParameters(parameters);
                // The preview must be running before takePicture is called.
                camera.startPreview();
                takePicture(refresh);
            }
        });
    }

    /**
     * Captures the camera in current so each step can tell whether startCamera or stopCamera has
     * since replaced or cleared it. A null or non-positive refresh takes a single picture.
     * Example: refresh 30 schedules the next shot 30000 ms after each picture arrives.
     */
    private void takePicture(final Integer refresh) {
        final Camera current = camera;
        current.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera pictureCamera) {
                // The snapshot is kept even if the camera has changed since the shot was
                // requested.
                snapshot = data;
                if (camera == current && refresh != null && refresh > 0) {
                    // The preview stops after a picture is taken, so it is restarted before the
                    // next shot.
                    current.startPreview();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the camera may have been closed or replaced
                            // during the delay.
                            if (camera == current) {
                                takePicture(refresh);
                            }
                        }
                    }, refresh * 1000L);
                }
            }
        });
    }

    @Override
    public void stopCamera(Logger logger) {
        // Posted to the same handler as startCamera, so it runs after any pending start, in order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                closeCamera();
            }
        });
    }

    private void closeCamera() {
        if (camera != null) {
            // The preview is stopped before the camera is released. Clearing the field lets the
            // next startCamera search again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void startHttpServer(Logger logger) {
        // Debug mode is switched on after the server starts, then persisted so a restart brings
        // the server back.
        service.startHttpServer();
        ServiceSettings.getInstance().setDebugMode(true);
        keepUserOrApiRequest();
    }

    @Override
    public void stopHttpServer(Logger logger) {
        service.stopHttpServer();
        ServiceSettings.getInstance().setDebugMode(false);
        keepUserOrApiRequest();
    }

    /**
     * Keeps the last known location, as "latitude,longitude", for system.lastLocation().
     */
    @Override
    public void refreshLastLocation(Logger logger) {
        LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        // GPS first, then the network provider as fallback. If both return null, the stored
        // lastLocation keeps its old value.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            // Example: latitude 1.5 and longitude 2.5 are stored as "1.5,2.5".
            settingsProvider.getFunctionSystem().setLastLocation(location.getLatitude() + "," + location.getLongitude());
        }
    }

    /**
     * What the user or the API last asked, read back by RestartReceiver when the service restarts.
     */
    private void keepUserOrApiRequest() {
        // Both values are read from ServiceSettings, not from this object. apply writes in the
        // background without reporting failure.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
        preferences.edit()
                .putBoolean("UserOrApiRequestVoiceDetectionActiveKey", ServiceSettings.getInstance().isVoiceEnabled())
                .putBoolean("UserOrApiRequestHttpServerActiveKey", ServiceSettings.getInstance().isDebugMode())
                .apply();
    }

    /**
     * Sends the action to the service thread. When waiting (never on the main thread, which runs
     * the action), returns its result once it has run.
     */
    private Object post(JarvisAction action, boolean wait) {
        RequestRegistry.Request request = null;
        // Only a waiting call gets a request and a handle id; the id tells the service which
        // request to complete.
        if (wait && !Platform.getInstance().isMainThread()) {
            request = RequestRegistry.getInstance().createRequest();
            action.setHandleId(request.getId());
        }
        Intent intent = new Intent(JarvisControlerService.REQUEST_INTENT_ACTION_IN_CONTROLER_SERVICE_THREAD);
        intent.putExtra("action", action);
        // The action travels inside the broadcast intent and runs when the service thread receives
        // it.
        service.sendBroadcast(intent);
        if (request == null) {
            return null;
        }
        // Blocks until the service completes the request, removes it from the registry, and
        // returns its result.
        request.awaitAndRemove();
        return request.getResult();
    }
}
