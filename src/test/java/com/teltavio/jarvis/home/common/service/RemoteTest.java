/*
 * Tests one device driving another, with this app playing both ends. Calling getProxyInfo on its
 * own address makes it its single proxy, so a target that skips the local device still reaches it
 * through StandInFcm and FirebaseMsgService. registerItself has to run before execute, or such a
 * target has nothing to reach. send posts a raw message to the endpoint, which tests the receiving
 * side alone.
 */
package com.teltavio.jarvis.home.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.StandInFcm;
import com.teltavio.jarvis.home.common.AppTestBase;
import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.config.bean.v1.Config;
import com.teltavio.jarvis.home.common.config.bean.v1.JarvisHomeProxy;
import com.teltavio.jarvis.home.common.config.bean.v1.RemoteJarvisTarget;
import com.teltavio.jarvis.home.common.config.bean.v1.Scenario;
import com.teltavio.jarvis.home.common.config.bean.v1.ScenarioContext;
import com.teltavio.jarvis.home.common.config.bean.v1.action.TTSAction;
import com.teltavio.jarvis.home.common.feedback.JsonUtil;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Devices that drive each other. Here the other device is this same app under its own messaging
 * token, reached through the stand-in Firebase endpoint.
 */
public class RemoteTest extends AppTestBase {

    /**
     * Read again from the settings on each call, so an assertion sees the proxy list as the latest
     * getProxyInfo left it.
     */
    private List<JarvisHomeProxy> proxies() {
        return Platform.getInstance().getSettingsProvider().getSettings().getGridSettings().getJarvisHomeProxies();
    }

    /**
     * The first call adds the app itself as a proxy. The second calls that proxy at its recorded
     * ip, which sets its last known name. The order matters: get(0) throws if no proxy has been
     * added yet.
     */
    private void registerItself() throws Exception {
        get("getProxyInfo&jarvisIp=127.0.0.1:8181");
        get("getProxyInfo&jarvisIp=" + proxies().get(0).getIp());
    }

    /**
     * Only data and the config name are URL-encoded, since they hold braces, quotes, spaces and
     * parentheses. type and target go in raw, so they must already be URL-safe.
     */
    private void execute(String type, String data, String target) throws Exception {
        get("execute&type=" + type + "&target=" + target + "&data=" + URLEncoder.encode(data, "UTF-8") + "&config=" + URLEncoder.encode("Butler (Kind)", "UTF-8"));
    }

    private void send(final String data) throws Exception {
        run.during(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(StandInFcm.url()).openConnection();
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                // data is spliced in unquoted, so it must be a JSON object. The token is this
                // app's own, so the message comes back to this same app.
                out.write(("{\"to\":\"" + FirebaseInstanceId.getInstance().getToken() + "\",\"data\":" + data + "}").getBytes("UTF-8"));
                out.close();
                // getResponseCode sends the body and waits for the answer. StandInFcm answers 200
                // even when delivery fails, so the code returned here does not show a refusal.
                return connection.getResponseCode();
            }
        });
    }

    @Test
    public void aDeviceRegistersAnotherThroughGetProxyInfo() throws Exception {
        // The reply is matched as pretty-printed JSON, with a space on each side of the colon, so
        // a change in the reply's formatting breaks this check.
        assertTrue(get("getProxyInfo&jarvisIp=127.0.0.1:8181").contains("\"firebaseTokenId\" : \"" + FirebaseInstanceId.getInstance().getToken()));
        assertEquals(1, proxies().size());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), proxies().get(0).getFirebaseTokenId());

        get("getProxyInfo&jarvisIp=" + proxies().get(0).getIp());
        // The second call, made to the proxy's own ip, is what fills in lastKnownName with this
        // device's home name.
        assertEquals(Platform.getInstance().getSettingsProvider().getSettings().getJarvisHomeName(), proxies().get(0).getLastKnownName());
    }

    @Test
    public void anActionForAnotherDeviceIsSentAndRunsThere() throws Exception {
        registerItself();
        // All_Except_Local_Device still gets the text spoken here, because the only proxy is this
        // app, reached over messaging.
        execute("TTS", "{\"text\":\"Hello over there\",\"volume\":\"-1\"}", "All_Except_Local_Device");
        assertTrue(run.waitFor("[says] Hello over there", 10000));
        // A started FirebaseMsgService shows the speech arrived through the messaging path, not
        // through local execution.
        assertTrue(run.service(FirebaseMsgService.class) != null);
    }

    @Test
    public void aMessageWithAWrongKeyIsRefused() throws Exception {
        // The first %s is the text to speak and the second is the key. jsonActionData is itself a
        // string holding "text":"…" without braces.
        String message = "{\"actionNameToExecute\":\"TTS\",\"jsonActionData\":\"\\\"text\\\":\\\"%s\\\"\",\"fromJarvisName\":\"Far\",\"fromTokenId\":\"far\",\"jarvisKey\":\"%s\"}";
        // The wrong-key message is posted before the right one, so it has already been sent by the
        // time "For you" is heard.
        send(String.format(message, "Not for you", "wrong"));
        send(String.format(message, "For you", key()));
        assertTrue(run.waitFor("[says] For you", 10000));
        // The refused text is looked for as it would be printed in the free edition.
        assertFalse(run.printed().contains("[says] Not for you (free version)"));
    }

    @Test
    public void anActionForTheCallerDeviceAnswersBack() throws Exception {
        // Builds scenario 9, whose single TTS action targets Caller_Device, adds it to config 1
        // and imports the result with override=1. Registration comes after the import.
        Config config = JsonUtil.fromJson(get("getConfig&configId=1"), Config.class);
        TTSAction.Data answer = new TTSAction.Data();
        answer.setText("Answer for the caller");
        answer.setVolume(-1);
        TTSAction action = new TTSAction();
        action.setActionData(answer);
        action.setEnabled(true);
        RemoteJarvisTarget caller = new RemoteJarvisTarget();
        caller.setName("Caller_Device");
        action.setTarget(caller);
        ScenarioContext context = new ScenarioContext();
        context.setActions(Collections.<AbstractAction>singletonList(action));
        Scenario scenario = new Scenario();
        scenario.setId(9);
        scenario.setName("Answer back");
        scenario.setContexts(Collections.singletonList(context));
        config.getData().getScenarios().add(scenario);
        http("importConfigFile&override=1", JsonUtil.toJson(config));
        registerItself();

        // The scenario id goes as the string "9". Both the caller and the remote side are this
        // app, so the answer is spoken here.
        execute("ExecuteScenario", "{\"scenarioId\":\"9\"}", "All_Except_Local_Device");
        assertTrue(run.waitFor("[says] Answer for the caller", 10000));
    }
}
