/*
 * Robolectric tests that drive the whole app through AppTestBase's screen and runner. They speak
 * sentences, wait for lines in the printed log, and check the status icon, the server URL panel,
 * the service's lifetime and the HTTP server on port 8181. Several tests first stop the service
 * with the REQUEST_USER_STOP_SERVICE broadcast, then change a preference or the port, and relaunch
 * so that the new state is in place at start.
 */
package com.teltavio.jarvis.home.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.teltavio.jarvis.home.common.service.JarvisControlerService;
import com.teltavio.jarvis.home.v2.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

public class AppTest extends AppTestBase {

    /**
     * The resource id the status icon's drawable was loaded from, so tests can compare it with
     * R.drawable ids.
     */
    private int statusIcon() {
        ImageView icon = mainScreen.findViewById(R.id.ListeningStatusIcon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * A refused connection means nothing listens on 8181; any other IO error propagates and fails
     * the test.
     */
    private boolean httpServerListens() throws Exception {
        try {
            new Socket("127.0.0.1", 8181).close();
            return true;
        } catch (ConnectException refused) {
            return false;
        }
    }

    @Test
    public void theDefaultConfigAnswersAndTheStateFollows() throws Exception {
        JarvisControlerService service = run.service(JarvisControlerService.class);
        // A recorded foreground notification shows the service was started in the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(R.drawable.icon_hotword, statusIcon());

        sayAndHear("Jarvis, what time is it?", "It is ");
        assertTrue(run.waitFor("[state] Jarvis Home: In discussion", 5000));
        // The icon shows "Speaking" until the answer is said
        assertTrue(run.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return statusIcon() == R.drawable.icon_command;
            }
        }, 10000));
    }

    @Test
    public void aDiscussionWithoutAnswerFiresItsNoSentenceEvents() throws Exception {
        sayAndHear("Jarvis", "");
        // Waits up to 15 s, longer than the other checks, for the no-sentence event to say its
        // line, then for the state to go back to waiting.
        assertTrue(run.waitFor("[says] I am here if you need me.", 15000));
        assertTrue(run.waitFor("[state] Jarvis Home: Waiting for the trigger", 5000));
    }

    @Test
    public void theScreenShowsTheConfigUrl() {
        WebView panel = mainScreen.findViewById(R.id.httpServerUrlId);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel's loaded HTML must contain the URL that MainActivity.getServerUrl builds.
        assertTrue(shadowOf(panel).getLastLoadData().data.contains(MainActivity.getServerUrl(mainScreen)));

        // A rotation that the screen handles itself lays it out again
        mainScreen.onConfigurationChanged(mainScreen.getResources().getConfiguration());
        panel = mainScreen.findViewById(R.id.httpServerUrlId);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(shadowOf(panel).getLastLoadData().data.contains(MainActivity.getServerUrl(mainScreen)));
    }

    @Test
    public void withTheHttpServerStartUncheckedTheAppListensAndNothingServesThePort() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JarvisControlerService.REQUEST_USER_STOP_SERVICE));
        assertTrue(serviceStops());
        // The preference is written after the service has stopped, so the relaunch below reads the
        // new value.
        PreferenceManager.getDefaultSharedPreferences(mainScreen).edit().putBoolean("AutoStartHttpServerAtApplicationLaunchKey", false).commit();

        mainScreen = run.launch();
        sayAndHear("Jarvis, what time is it?", "It is ");
        // Voice still answers, but nothing accepts connections on the port and the URL panel is
        // hidden.
        assertFalse(httpServerListens());
        assertEquals(View.GONE, mainScreen.findViewById(R.id.httpServerUrlId).getVisibility());
    }

    @Test
    public void withThePortTakenTheScreenShowsNoServerAndTheNextStartServesIt() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JarvisControlerService.REQUEST_USER_STOP_SERVICE));
        assertTrue(serviceStops());
        // Holding 8181 makes the app's server fail to bind for this launch.
        ServerSocket taken = new ServerSocket(8181);
        try {
            mainScreen = run.launch();
            sayAndHear("Jarvis, what time is it?", "It is ");
            assertEquals(View.GONE, mainScreen.findViewById(R.id.httpServerUrlId).getVisibility());
        } finally {
            // Released in finally, so the port is freed even when an assertion fails and the
            // relaunch below can bind it.
            taken.close();
        }

        mainScreen = run.launch();
        assertTrue(httpServerListens());
        assertEquals(View.VISIBLE, mainScreen.findViewById(R.id.httpServerUrlId).getVisibility());
    }

    @Test
    public void stopStopsEverythingAndStartStartsAgain() throws Exception {
        Button button = mainScreen.findViewById(R.id.startStopButton);
        // The same button stops and starts the services; its label switches between StartServices
        // and StopServices.
        button.performClick();
        assertTrue(serviceStops());
        assertEquals(mainScreen.getString(R.string.StartServices), button.getText().toString());
        assertFalse(httpServerListens());

        button.performClick();
        assertTrue(run.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.listening();
            }
        }, 10000));
        assertEquals(mainScreen.getString(R.string.StopServices), button.getText().toString());
    }

    @Test
    public void theLicenceCheckIsRefusedAndTheAppGoesOnAsTheFreeEdition() throws Exception {
        // Pretends to be the paid edition; finally restores the free flag so later tests start
        // from the same state.
        BuildFlags.isFreeEdition = false;
        try {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JarvisControlerService.REQUEST_RESTART_JARVIS));
            assertTrue(run.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // A refused licence check sets the flag back to the free edition.
                    return BuildFlags.isFreeEdition;
                }
            }, 10000));
        } finally {
            BuildFlags.isFreeEdition = true;
        }
        // The -1 default being returned proves that no successful licence time was stored.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(mainScreen).getLong("FirstTimeLicenseOk", -1));
        sayAndHear("Jarvis", "");
        assertTrue(run.waitFor(mainScreen.getString(R.string.TrialMessage), 5000));
    }

    @Test
    public void aKilledServiceIsRestartedEvenWithTheScreenClosed() throws Exception {
        mainScreen.finish();
        // Calls onDestroy directly, as a kill would, with the screen already finished.
        run.service(JarvisControlerService.class).onDestroy();
        run.settle();
        assertTrue(run.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes once a waiting-for-trigger line comes after the first stopped line in the
                // log, that is, once the service has come back by itself.
                return run.printed().lastIndexOf("[state] Jarvis Home: Waiting for the trigger") > run.printed().indexOf("[state] Jarvis Home: Stopped");
            }
        }, 20000));
    }

    @Test
    public void atBootTheServiceStartsOnlyWhenAskedTo() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JarvisControlerService.REQUEST_USER_STOP_SERVICE));
        assertTrue(serviceStops());

        // Before StartOnRebootKey is set to true below, a boot broadcast must leave the service
        // off.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run.settle();
        assertNull(run.service(JarvisControlerService.class));

        PreferenceManager.getDefaultSharedPreferences(mainScreen).edit().putBoolean("StartOnRebootKey", true).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run.settle();
        assertFalse(run.service(JarvisControlerService.class) == null);
    }
}
