/*
 * Calls the HTTP API of the running app, started by AppTestBase, the way a command line client
 * would. Each test goes through the get/http helpers with the current key, or through raw() for
 * requests that need a wrong key, no key or a login. The tests cover config creation, boot, copy,
 * reorder and delete; export and import; variable, synonym and settings updates; logs; status
 * routes; the camera snapshot; and refused requests. Results are checked by parsing the answers
 * back into ConfigMetaData, Config and Settings, or by speaking a sentence and hearing the reply.
 */
package com.teltavio.jarvis.home.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.teltavio.jarvis.home.common.AppTestBase;
import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.config.bean.ConfigMetaData;
import com.teltavio.jarvis.home.common.config.bean.Settings;
import com.teltavio.jarvis.home.common.config.bean.v1.Config;
import com.teltavio.jarvis.home.common.feedback.JsonUtil;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * The HTTP API of the running app, as curl calls it.
 */
public class HttpApiTest extends AppTestBase {

    private ConfigMetaData metaData(String json) {
        return JsonUtil.fromJson(json, ConfigMetaData.class);
    }

    /**
     * Joins the config ids in the order getAllConfigs answers them, for example "3,1,2".
     */
    private String idsInOrder() throws Exception {
        String ids = "";
        for (ConfigMetaData metaData : JsonUtil.fromJson(get("getAllConfigs"), ConfigMetaData[].class)) {
            ids += (ids.isEmpty() ? "" : ",") + metaData.getId();
        }
        return ids;
    }

    /**
     * Status and start of the answer to a raw request, given as "path?query" from the root.
     */
    private String raw(final String path, final String login) throws Exception {
        // The request runs inside run.during and is sent to port 8181 with an optional Basic
        // login. The error stream is read for a status of 400 or above. Only the first chunk of up
        // to 4096 bytes is kept, and an empty body, where read returns -1, gives zero bytes.
        return run.during(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8181" + path).openConnection();
                if (login != null) {
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(login.getBytes("UTF-8"), Base64.NO_WRAP));
                }
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                byte[] body = new byte[4096];
                int read = Math.max(0, in.read(body));
                return connection.getResponseCode() + " " + connection.getContentType() + " " + new String(body, 0, read, "UTF-8");
            }
        });
    }

    @Test
    public void aNewBootedConfigIsAnsweredAndTheConfigsAreReorderedCopiedAndDeleted() throws Exception {
        ConfigMetaData mine = metaData(get("newConfig&name=Mine&version=1.0&lang=en"));
        Config config = JsonUtil.fromJson(get("getConfig&configId=" + mine.getId()), Config.class);
        // The first variable of the new config is given the value jeeves, which the config's
        // sentences then use.
        config.getData().getVariables().get(0).setExpressionValue("jeeves");
        // Booting the edited config answers its metadata, now at build number 2.
        assertEquals(2, metaData(http("bootConfigFile&configId=" + mine.getId(), JsonUtil.toJson(config))).getBuildNumber());
        sayAndHear("jeeves hello", "Hello, I am jeeves.");

        ConfigMetaData copy = metaData(get("duplicateConfig&configId=" + mine.getId()));
        get("newConfigOrder&configOrder=" + copy.getId() + ",1," + mine.getId());
        assertEquals(copy.getId() + ",1," + mine.getId(), idsInOrder());

        get("deleteConfig&configId=" + copy.getId());
        assertEquals("1," + mine.getId(), idsInOrder());
    }

    @Test
    public void aConfigIsExportedImportedEditedAndItsVariablesAndSynonymsChanged() throws Exception {
        String butler = get("downloadConfigFile&configId=1");
        // The exported file must be the same text that getConfig answers.
        assertEquals(get("getConfig&configId=1"), butler);
        // Every "jarvis" string in the file becomes "alfred", and the import overrides config 1,
        // so the Butler config now answers to Alfred.
        http("importConfigFile&override=1", butler.replace("\"jarvis\"", "\"alfred\""));
        sayAndHear("Alfred, thank you", "You are welcome, sir.");

        ConfigMetaData mine = metaData(get("newConfig&name=Mine&version=1.0&lang=en"));
        get("updateVariable&configId=" + mine.getId() + "&variableId=1&newValue=jeeves");
        get("updateSynonym&configIds=1," + mine.getId() + "&synonymName=x&newValue=y");
        get("updateConfig&configId=" + mine.getId() + "&isActive=false&name=Yours");
        ConfigMetaData yours = metaData(get("getConfigMetaData&configId=" + mine.getId()));
        assertEquals("Yours", yours.getName());
        assertFalse(yours.isActive());
        Config config = JsonUtil.fromJson(get("getConfig&configId=" + mine.getId()), Config.class);
        assertEquals("jeeves", config.getData().getVariables().get(0).getExpressionValue());
        config.setComment("saved");
        // Saving the whole config answers OK, and the comment must read back unchanged.
        assertEquals("OK", http("saveConfigFile&configId=" + mine.getId(), JsonUtil.toJson(config)));
        assertEquals("saved", JsonUtil.fromJson(get("getConfig&configId=" + mine.getId()), Config.class).getComment());
        assertTrue(get("getAllConfigsOverview").contains("Butler (Kind)"));
    }

    @Test
    public void settingsAreReadSavedAndANewKeyGenerated() throws Exception {
        String oldKey = key();
        Settings settings = JsonUtil.fromJson(get("getCurrentSettings"), Settings.class);
        // The generated key only takes effect once the settings are saved with it.
        settings.setHttpApiKey(get("generateNewHttpApiKey"));
        settings.setJarvisHomeName("Kitchen");
        http("saveSettings", JsonUtil.toJson(settings));

        assertEquals("Kitchen", JsonUtil.fromJson(get("getCurrentSettings"), Settings.class).getJarvisHomeName());
        // The third field of raw()'s answer, after the status and the content type, is the body;
        // the old key must now be refused.
        assertEquals("Invalid Http Api Key", raw("/jarvis?action=getCurrentSettings&jKey=" + oldKey, null).split(" ", 3)[2]);
    }

    @Test
    public void logsAreSwitchedOnShownAndStreamed() throws Exception {
        get("logOn");
        final StringBuilder live = new StringBuilder();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The live stream drops DEBUG lines and lines tagged x. Each byte is appended
                    // as one char.
                    InputStream in = new URL("http://127.0.0.1:8181/jarvis?action=liveLogs&excludeLevel=DEBUG&excludeTag=x").openStream();
                    int read;
                    while ((read = in.read()) >= 0) {
                        live.append((char) read);
                    }
                } catch (Exception e) {
                    // the test ends the stream
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Gives the stream time to open before the sentence is heard.
        Thread.sleep(500);
        sayAndHear("Jarvis", "");
        // The heard sentence must reach both the stored log and the live stream.
        assertTrue(get("viewLogs").contains("Heard: Jarvis"));
        assertTrue(run.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return live.toString().contains("Heard: Jarvis");
            }
        }, 5000));
        get("logOff");
    }

    @Test
    public void theStatusRoutesAnswerWithTheEngineState() throws Exception {
        sayAndHear("Jarvis", "");
        assertTrue(get("getJarvisStatus").contains("Butler (Kind) / Jarvis"));
        assertTrue(get("getCurrentConfigStatus&configName=" + URLEncoder.encode("Butler (Kind)", "UTF-8")).contains("variablesStatus"));
        assertTrue(get("platformStatus").contains(Platform.getInstance().getSettingsProvider().getSettings().getJarvisHomeName()));
        assertTrue(get("getAllTaskerTasks").contains("Lights On"));
    }

    @Test
    public void executeRunsAnActionGivenAsJson() throws Exception {
        get("execute&type=TTS&data=" + URLEncoder.encode("{\"text\":\"Hello from the API\",\"volume\":\"-1\"}", "UTF-8"));
        assertTrue(run.waitFor("[says] Hello from the API", 5000));
    }

    @Test
    public void theFreeEditionRefusesSayToFileAndPushConfig() throws Exception {
        assertTrue(get("sayToFile&data=hello").contains("The Free version cannot launch this action"));
        assertTrue(get("pushConfig&jarvisIp=127.0.0.1:8181&configId=1").contains("not available in the free version"));
    }

    @Test
    public void theSnapshotIsTheCameraPictureOnceTheCameraStartedUntilItStops() throws Exception {
        get("execute&type=StartCamera&data=" + URLEncoder.encode("{\"refresh\":\"1\"}", "UTF-8"));
        assertTrue(run.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.service(JarvisControlerService.class).getTextProducer().getSnapshot() != null;
            }
        }, 5000));
        // The snapshot route serves the camera picture as JPEG once a picture exists.
        assertTrue(raw("/jarvis?action=snapshot&jKey=" + key(), null).startsWith("200 image/jpeg"));

        get("execute&type=StopCamera&data=%7B%7D");
        // Lets the stop finish before the last picture is taken as the reference.
        run.settle();
        final byte[] last = run.service(JarvisControlerService.class).getTextProducer().getSnapshot();
        // Fails if the picture changes within 2.5 s after the stop, which would mean the camera
        // kept refreshing.
        assertFalse(run.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.service(JarvisControlerService.class).getTextProducer().getSnapshot() != last;
            }
        }, 2500));
    }

    @Test
    public void wrongKeysAndUnknownActionsAreRefusedAndThePagesAskForTheLogin() throws Exception {
        assertTrue(raw("/jarvis?action=snapshot&jKey=wrong", null).endsWith("Invalid Http Api Key"));
        assertTrue(raw("/jarvis?action=nothing", null).contains("Invalid action: nothing"));
        // The /api page shows the current key inside its example execute call.
        assertTrue(raw("/api", null).contains("jKey=" + key() + "&action=execute"));
        // The root page answers 401 without a login and links to /api with one.
        assertTrue(raw("/", null).startsWith("401"));
        assertTrue(raw("/", "admin:jarvis").contains("href=\"/api\""));
    }
}
