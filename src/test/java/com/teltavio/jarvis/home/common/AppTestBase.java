/*
 * Base for app-level tests. Before each test it sets up the device through JarvisRun, opens the
 * launcher's main screen and waits up to 20 s for the printed line "Waiting for the trigger".
 * After each test it broadcasts the user stop request and settles. Subclasses talk to the app
 * through sayAndHear, which feeds a line to the recognizer and waits for a matching "[says]" line,
 * and through get and http, which call the local server. Every wait steps the app's looper,
 * because the app only moves on while JarvisRun runs it.
 */
package com.teltavio.jarvis.home.common;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Starts the app as the README's start does (JarvisRun), waits until it listens, and stops it
 * afterwards. Its HTTP server answers get and post.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Created fresh in startApp for each test and shared with subclasses.
     */
    protected JarvisRun run;
    protected Activity mainScreen;

    @Before
    public void startApp() throws Exception {
        run = new JarvisRun();
        run.device();
        mainScreen = run.launch();
        // device() runs before launch() so that the permission, camera, location, Tasker and
        // Firebase setup already exist when the main screen starts.
        assertTrue(run.waitFor("Waiting for the trigger", 20000));
    }

    @After
    public void stopApp() throws Exception {
        // Stops the app through the same broadcast a user stop sends. settle() then runs the
        // looper so that runServices can handle the resulting stop.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JarvisControlerService.REQUEST_USER_STOP_SERVICE));
        run.settle();
    }

    /**
     * True once JarvisRun no longer tracks a JarvisControlerService, whether it was stopped or
     * stopped itself. Polled for up to 10 s.
     */
    protected boolean serviceStops() throws Exception {
        return run.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.service(JarvisControlerService.class) == null;
            }
        }, 10000);
    }

    protected String key() {
        // Every HTTP query sends this key as jKey.
        return Platform.getInstance().getSettingsProvider().getSettings().getHttpApiKey();
    }

    /**
     * Says the line and waits until the app says something that contains the answer.
     */
    protected void sayAndHear(String line, String answer) throws Exception {
        // hear() drops a line and prints "[mic] not listening" unless the recognizer has started
        // again since the last heard line, so this waits for that first.
        assertTrue("listening", run.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.listening();
            }
        }, 10000));
        run.hear(line);
        // waitFor searches every line printed so far, so an answer spoken earlier in the same test
        // also matches.
        assertTrue(answer, run.waitFor("[says] " + answer, 10000));
    }

    protected String get(String query) throws Exception {
        return http(query, null);
    }

    /**
     * The query follows /jarvis?jKey=...&action=
     */
    protected String http(final String query, final String body) throws Exception {
        // The blocking request runs on another thread while during() keeps stepping the app on
        // this one until the request finishes.
        return run.during(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8181/jarvis?jKey=" + key() + "&action=" + query).openConnection();
                // Writing to the output stream of a connection with doOutput set turns it into a
                // POST with the body as UTF-8.
                if (body != null) {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }
                // For a status of 400 or more, getInputStream throws, so the error body is read
                // instead.
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((read = in.read(buffer)) >= 0) {
                    bytes.write(buffer, 0, read);
                }
                return bytes.toString("UTF-8");
            }
        });
    }
}
