/*
 * Runs each action type on the running app through the HTTP execute route, with the type, the
 * URL-encoded JSON data and an optional config name, the same way a config would run it. The app,
 * its service and the get/http helpers come from AppTestBase. Each test then checks the action's
 * effect in one of several ways: the event lines that run.waitFor() watches, Robolectric shadows
 * of Android services, or the HTTP result that expressions read from the function system. Tests
 * that change the config, volume or HTTP server rely on the app state set up by the base class for
 * each test.
 */
package com.teltavio.jarvis.home.common.engine.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.teltavio.jarvis.home.common.AppTestBase;
import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.config.android.AndroidTextProducer;
import com.teltavio.jarvis.home.common.engine.JarvisEngine;
import com.teltavio.jarvis.home.common.feedback.ContextLogger;
import com.teltavio.jarvis.home.common.feedback.TextUtil;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Each action type on the running app, run through the HTTP execute route as a config would run
 * it.
 */
public class ActionsTest extends AppTestBase {

    private void execute(String type, String data) throws Exception {
        execute(type, data, null);
    }

    /**
     * Data and config are URL-encoded so that JSON quotes, braces and spaces survive the query
     * string. With a null config the parameter is left out and the action runs without a config.
     */
    private void execute(String type, String data, String config) throws Exception {
        get("execute&type=" + type + "&data=" + URLEncoder.encode(data, "UTF-8") + (config == null ? "" : "&config=" + URLEncoder.encode(config, "UTF-8")));
    }

    private AndroidTextProducer producer() {
        return run.service(JarvisControlerService.class).getTextProducer();
    }

    /**
     * The last HTTP answer as expressions see it, read from the function system of the current
     * Platform.
     */
    private String httpGetResult() {
        return Platform.getInstance().getSettingsProvider().getFunctionSystem().httpGetResult();
    }

    @Test
    public void speechAndTtsSpeakAtTheVolumeGivenOrSet() throws Exception {
        // Speech 2 of the Butler config is its greeting.
        execute("Speech", "{\"speechId\":\"2\"}", "Butler (Kind)");
        assertTrue(run.waitFor("[says] Hello, sir.", 5000));

        execute("TTS", "{\"text\":\"Quietly\",\"volume\":\"30\"}");
        assertTrue(run.waitFor("[says] Quietly", 5000));
        // A volume of "30" out of 100 reaches TextToSpeech as the float 0.3.
        assertEquals(0.3f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f);

        execute("ChangeVolume", "{\"volume\":\"40\"}");
        // A volume of -1 takes the volume last set by ChangeVolume, so the 40 set just before
        // arrives as 0.4.
        execute("TTS", "{\"text\":\"As set\",\"volume\":\"-1\"}");
        assertTrue(run.waitFor("[says] As set", 5000));
        assertEquals(0.4f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f);
        AudioManager audio = (AudioManager) mainScreen.getSystemService(Context.AUDIO_SERVICE);
        // Stream 1 is expected at 40 percent of its maximum, in integer division, plus one. For a
        // maximum of 15: 15 * 40 / 100 = 6, so 7 is expected.
        assertEquals(audio.getStreamMaxVolume(1) * 40 / 100 + 1, audio.getStreamVolume(1));
    }

    @Test
    public void notifyPostsANotificationThatVibrates() throws Exception {
        // The comma-separated vibrationSchema must arrive on the notification as a long array of
        // the same numbers.
        execute("Notify", "{\"title\":\"Door\",\"body\":\"Someone rings\",\"vibrationSchema\":\"0,300,100,300\"}");
        assertTrue(run.waitFor("[notification] Door: Someone rings", 5000));
        NotificationManager manager = (NotificationManager) mainScreen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertArrayEquals(new long[]{0, 300, 100, 300}, shadowOf(manager).getNotification(2).vibrate);
    }

    @Test
    public void openUrlAndOpenMapOpenTheirScreens() throws Exception {
        execute("OpenUrl", "{\"url\":\"http://example.org/\",\"refreshInSeconds\":\"60\"}");
        assertTrue(run.waitFor("[activity] com.teltavio.jarvis.home.common.BrowserActivity", 5000));
        execute("OpenMap", "{\"latitude\":\"48.85\",\"longitude\":\"2.29\",\"zoom\":\"12\"}");
        // The map opens as a VIEW intent on a geo: URI, with the zoom as the z parameter.
        assertTrue(run.waitFor("[activity] android.intent.action.VIEW geo:48.85,2.29?z=12", 5000));
    }

    @Test
    public void httpGetAndPostGiveTheirAnswerToTheExpressions() throws Exception {
        // The server binds port 0, so the system picks a free port. It answers with the request
        // method, the X-Room header and the request body, joined by spaces.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Room") + " "
                        + TextUtil.readStream(exchange.getRequestBody())).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        echo.start();
        String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/";
        try {
            execute("HttpGet", "{\"url\":\"" + url + "\",\"waitForResult\":\"true\"}");
            // A GET without the header and with an empty body echoes as "GET null ", with a
            // trailing space.
            assertEquals("GET null ", httpGetResult());
            execute("HttpPost", "{\"url\":\"" + url + "\",\"waitForResult\":\"true\",\"headerProperties\":\"X-Room=kitchen\",\"content\":\"lights on\"}");
            // headerProperties "X-Room=kitchen" must become a request header, and content becomes
            // the POST body.
            assertEquals("POST kitchen lights on", httpGetResult());
        } finally {
            echo.stop(0);
        }
        // Once the server is stopped, the same GET must leave the settings' HTTP error message as
        // the result.
        execute("HttpGet", "{\"url\":\"" + url + "\",\"waitForResult\":\"true\"}");
        assertEquals(Platform.getInstance().getSettingsProvider().getSettings().getHttpErrorMessage(), httpGetResult());
    }

    @Test
    public void refreshLastLocationKeepsTheLocationForTheExpressions() throws Exception {
        execute("RefreshLastLocation", "{}");
        // The TTS text is an expression, so system.lastLocation() is evaluated when it is spoken
        // and must return the location that RefreshLastLocation kept.
        execute("TTS", "{\"text\":\"'I am at ' + system.lastLocation()\",\"volume\":\"-1\"}");
        assertTrue(run.waitFor("[says] I am at 48.8584,2.2945", 5000));
    }

    @Test
    public void statesAndVariablesAreSetAndRemoved() throws Exception {
        // Config 1 is edited as text. A LOCAL category mode with states day and night, default
        // day, is added, along with a LOCAL variable room whose initial value is the expression
        // 'hall'.
        String config = get("getConfig&configId=1")
                .replace("\"categories\" : [ ]", "\"categories\" : [ {\"id\":1,\"name\":\"mode\",\"scope\":\"LOCAL\",\"defaultState\":\"day\",\"states\":[{\"id\":1,\"name\":\"day\"},{\"id\":2,\"name\":\"night\"}]} ]")
                .replace("\"variables\" : [ ]", "\"variables\" : [ {\"id\":1,\"name\":\"room\",\"expressionValue\":\"'hall'\",\"scope\":\"LOCAL\"} ]");
        final JarvisEngine before = run.service(JarvisControlerService.class).getJarvisEngine();
        http("importConfigFile&override=1", config);
        // Importing with override makes the service build a new engine. The actions below would
        // otherwise reach the old engine, which lacks mode and room.
        assertTrue(run.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.service(JarvisControlerService.class).getJarvisEngine() != before;
            }
        }, 5000));
        String says = "{\"text\":\"'night ' + mode.night + ' in the ' + room\",\"volume\":\"-1\"}";

        // SetState makes mode.night true, and SetVariable evaluates its newValue as an expression,
        // setting room to kitchen.
        execute("SetState", "{\"state\":\"mode.night\"}", "Butler (Kind)");
        execute("SetVariable", "{\"variableName\":\"room\",\"newValue\":\"'kitchen'\"}", "Butler (Kind)");
        execute("TTS", says, "Butler (Kind)");
        assertTrue(run.waitFor("[says] night true in the kitchen", 5000));
        // RemoveState turns mode.night back to false, while room keeps kitchen.
        execute("RemoveState", "{\"state\":\"mode.night\"}", "Butler (Kind)");
        execute("TTS", says, "Butler (Kind)");
        assertTrue(run.waitFor("[says] night false in the kitchen", 5000));
    }

    @Test
    public void scenariosAndDiscussionsAreStartedAndStopped() throws Exception {
        execute("ExecuteScenario", "{\"scenarioId\":\"1\"}", "Butler (Kind)");
        assertTrue(run.waitFor("[says] Hello, sir.", 5000));
        execute("StartDiscussion", "{\"discussionId\":\"1\"}", "Butler (Kind)");
        // The status lists an active discussion as "config / discussion".
        assertTrue(get("getJarvisStatus").contains("Butler (Kind) / Jarvis"));
        execute("StopCurrentDiscussion", "{}", "Butler (Kind)");
        assertFalse(get("getJarvisStatus").contains("Butler (Kind) / Jarvis"));
    }

    @Test
    public void aScenarioSentWithAVariableKnownNowhereStillRunsThere() throws Exception {
        get("getProxyInfo&jarvisIp=127.0.0.1:8181");
        get("execute&type=ExecuteScenario&target=All_Except_Local_Device&config=" + URLEncoder.encode("Butler (Kind)", "UTF-8")
                + "&data=" + URLEncoder.encode("{\"scenarioId\":\"1\",\"withVariables\":[\"nobody\"]}", "UTF-8"));
        // withVariables names a variable that exists in no config; the scenario must run anyway
        // and say its greeting.
        assertTrue(run.waitFor("[says] Hello, sir.", 10000));
    }

    @Test
    public void listeningAndTheHttpServerAreStopped() throws Exception {
        execute("VoiceRecognitionStop", "{}");
        assertTrue(run.waitFor("[state] Jarvis Home: Stopped", 5000));
        execute("ForceVoiceRecognitionStart", "{}");
        // After ForceVoiceRecognitionStart the app is still not listening.
        assertFalse(run.listening());
        execute("StopHttpServer", "{}");
        assertTrue(run.waitUntil(serverListens(false), 5000));
        // The server is started again here so that later tests find it listening.
        producer().startHttpServer(new ContextLogger(mainScreen));
        assertTrue(run.waitUntil(serverListens(true), 5000));
    }

    /**
     * A successful connection to port 8181 means the server listens. The callable answers true
     * exactly when that matches expected.
     */
    private Callable<Boolean> serverListens(final boolean expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    new Socket("127.0.0.1", 8181).close();
                    return expected;
                } catch (IOException stopped) {
                    return !expected;
                }
            }
        };
    }

    @Test
    public void theFreeEditionRefusesTheProOnlyActions() throws Exception {
        // Each pair holds the action type sent and the class name the refusal toast must show.
        String[][] actions = {{"Kill", "KillAction"}, {"OkGoogle", "OkGoogleAction"}, {"ScreenOn", "ScreenOnAction"},
                {"ScreenOff", "ScreenOffAction"}, {"StartHttpServer", "StartHttpServerAction"}, {"Tasker", "TaskerAction"},
                {"TTStoFileAction", "TTStoFileAction"}, {"VoiceRecognitionStart", "VoiceRecognitionStartAction"}};
        for (String[] action : actions) {
            execute(action[0], "{}");
            assertTrue(action[0], run.waitFor("[toast] The Free version cannot launch the action: " + action[1], 5000));
        }
        // Kill is refused too, so the process must not have been marked as killed.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void theProOnlyListenerMethodsDoTheirWork() throws Exception {
        ContextLogger logger = new ContextLogger(mainScreen);
        producer().screenOn(logger);
        // screenOn must hold a wake lock, and screenOff must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        producer().screenOff(logger);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        producer().runTask(logger, "Lights On", Collections.singletonMap("room", "kitchen"), false);
        // The last broadcast intent carries the task. Each variable name is sent with a % prefix,
        // so room becomes %room.
        Intent task = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("Lights On", task.getStringExtra("task_name"));
        assertEquals("%room", task.getStringArrayListExtra("varNames").get(0));

        String path = (String) run.during(new Callable<Object>() {
            @Override
            public Object call() {
                return producer().synthesizeToFile(new ContextLogger(mainScreen), "Saved");
            }
        });
        assertTrue(new File(path).exists());
        // Makes the next synthesis to file fail.
        shadowOf(run.service(JarvisControlerService.class).getTtsManager().getTts()).simulateSynthesizeToFileResult(TextToSpeech.ERROR_SYNTHESIS);
        FutureTask<String> failed = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() {
                return run.service(JarvisControlerService.class).getTtsManager().saveToFile("Not saved");
            }
        });
        new Thread(failed).start();
        // The 5 s timeout makes get() throw if a failed synthesis leaves saveToFile() blocked.
        failed.get(5, TimeUnit.SECONDS);

        producer().okGoogle(logger, 1);
        assertTrue(run.waitFor("[activity] android.intent.action.VOICE_COMMAND", 5000));
        // After the VOICE_COMMAND screen opens, the app is expected to go back to listening.
        assertTrue(run.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.listening();
            }
        }, 5000));

        producer().kill(logger);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Clears the killed flag so that the next test does not see the process as killed.
        ShadowProcess.clearKilledProcesses();
    }
}
