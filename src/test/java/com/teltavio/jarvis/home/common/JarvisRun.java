package com.teltavio.jarvis.home.common;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.StandInFcm;

import net.dinglisch.android.tasker.TaskerStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric, its host here, as a launcher would, and keeps it running:
 * each line on standard input is what the microphone hears, and what the app says, shows and
 * starts is printed. Ends at end of input or on a "quit" line. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class JarvisRun {
    private static final String END = "\u0000end";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<TextToSpeech> voices = new ArrayList<>();
    private final Map<TextToSpeech, Integer> said = new HashMap<>();
    private final Map<Integer, String> notifications = new HashMap<>();
    private final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
    private int startId = 0;
    private int toasts = 0;
    private Intent lastHeard;
    private long last = System.currentTimeMillis();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(JarvisRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        device();
        // -Dsetting.Key=true or false checks or unchecks that box of the settings screen before the app opens
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("setting.")) {
                settings.putBoolean(name.substring("setting.".length()), Boolean.parseBoolean(System.getProperty(name)));
            }
        }
        settings.commit();
        BlockingQueue<String> heard = listenToStandardInput();
        launch();
        while (true) {
            step();
            String line = heard.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                continue;
            }
            if (line.equals(END) || line.trim().equals("quit")) {
                break;
            }
            hear(line);
            settle();
        }
    }

    /**
     * Opens the main screen as the launcher does.
     */
    public Activity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        settle();
        return activity;
    }

    /**
     * Lets the main looper's clock follow real time, then settles.
     */
    public void step() throws Exception {
        long now = System.currentTimeMillis();
        ShadowSystemClock.advanceBy(now - last, TimeUnit.MILLISECONDS);
        last = now;
        settle();
    }

    /**
     * Runs the app until a printed line contains the text; false after the timeout.
     */
    public boolean waitFor(final String text, long timeoutMs) throws Exception {
        return waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String line : printed()) {
                    if (line.contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        }, timeoutMs);
    }

    /**
     * Runs the app until the condition holds; false after the timeout.
     */
    public boolean waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * What has been printed so far.
     */
    public List<String> printed() {
        synchronized (printed) {
            return new ArrayList<>(printed);
        }
    }

    /**
     * Runs the call on another thread while the app runs, and returns its result.
     */
    public <T> T during(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            step();
            Thread.sleep(10);
        }
        return task.get();
    }

    /**
     * The running service of that class, or null.
     */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /**
     * The device and the apps around this one: the microphone permission as an install grants it, a
     * back camera, a known location, the Tasker app and the Firebase messaging endpoint.
     */
    public void device() throws Exception {
        if (System.getenv("JARVIS_LOG") != null) {
            ShadowLog.stream = System.out;
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.8584);
        location.setLongitude(2.2945);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Robolectric.setupContentProvider(TaskerStandIn.Provider.class, TaskerStandIn.AUTHORITY);
        TaskerStandIn.TASKS.add(new TaskerStandIn.Task("Home", "Lights On", "Lights on in %room"));
        TaskerStandIn.listen(app);
        StandInFcm.start(0);
        StandInFcm.register(FirebaseInstanceId.getInstance().getToken(), app);
        System.setProperty("fcm.send.url", StandInFcm.url());
    }

    private BlockingQueue<String> listenToStandardInput() {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add(END);
            }
        });
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /**
     * Whether the app listens: its recognizer has started listening since it last heard a line.
     */
    public boolean listening() {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent listening = recognizer == null ? null : shadowOf(recognizer).getLastRecognizerIntent();
        return listening != null && listening != lastHeard && !shadowOf(recognizer).isDestroyed();
    }

    /**
     * The line is what the microphone hears, if the app listens.
     */
    public void hear(String line) {
        if (!listening()) {
            print("[mic] not listening: " + line);
            return;
        }
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        lastHeard = shadowOf(recognizer).getLastRecognizerIntent();
        Bundle results = new Bundle();
        ArrayList<String> texts = new ArrayList<>();
        texts.add(line);
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, texts);
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[]{0.9f});
        shadowOf(recognizer).triggerOnResults(results);
    }

    /**
     * Runs the main looper and what it starts until nothing changes any more. Services start
     * between two tasks of the looper, as the system delivers a start before a later binding.
     */
    public void settle() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (runServices() | initVoices() || !looper.isIdle()) {
            looper.runOneTask();
        }
        report();
    }

    /**
     * Services don't run by themselves under Robolectric: this creates, starts and destroys them as
     * the system would, calling them directly (their controller would first run the looper, and so
     * a later binding). A binding is recorded as a start too; one with no action and no extras to a
     * running service is a binding, and gets the service's binder.
     */
    private boolean runServices() throws Exception {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                component = new ComponentName(app, app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
            }
            ServiceController<? extends Service> controller = services.get(component.getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent);
                controller.get().onCreate();
                services.put(component.getClassName(), controller);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, controller.get().onBind(intent));
            } else if (intent.getAction() == null && intent.getExtras() == null) {
                continue;
            }
            controller.get().onStartCommand(intent, 0, ++startId);
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.get().onDestroy();
                changed = true;
            }
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).get().onDestroy();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Robolectric's text-to-speech engine never reports that it is ready, nor that it has written a
     * file: this makes it do so.
     */
    private boolean initVoices() {
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (voice == null || voices.contains(voice)) {
            return false;
        }
        voices.add(voice);
        shadowOf(voice).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return true;
    }

    private void report() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            String text = shadowOf(active.getNotification()).getContentTitle() + ": " + shadowOf(active.getNotification()).getContentText();
            if (!text.equals(notifications.put(active.getId(), text))) {
                print((active.getId() == 1 ? "[state] " : "[notification] ") + text);
            }
        }
        for (TextToSpeech voice : voices) {
            List<String> texts = shadowOf(voice).getSpokenTextList();
            Integer done = said.get(voice);
            for (int i = done == null ? 0 : done; i < texts.size(); i++) {
                print("[says] " + texts.get(i));
            }
            said.put(voice, texts.size());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            print("[activity] " + (started.getComponent() != null ? started.getComponent().getShortClassName() : started.getAction()) + (started.getData() != null ? " " + started.getData() : ""));
        }
    }

    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }
}
