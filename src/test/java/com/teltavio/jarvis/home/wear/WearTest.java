/*
 * Tests the watch path. StandInWatch.send starts the app's WearableListenerService as Play
 * services would, and each reply is read back from the messages StandInWatch recorded when the app
 * sent them through MessageApi.
 */
package com.teltavio.jarvis.home.wear;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.wearable.StandInWatch;
import com.teltavio.jarvis.home.common.AppTestBase;

import org.junit.Test;

import java.util.concurrent.Callable;

public class WearTest extends AppTestBase {

    /**
     * Polls for up to 15000 ms. It matches only messages on the speech path whose text starts with
     * the given prefix, because the rest of a reply, such as the time, varies.
     */
    private boolean watchReceived(final String text) throws Exception {
        return run.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (StandInWatch.Message message : StandInWatch.getMessages()) {
                    if (message.path.equals("/jarvis@home/speech/") && message.text.startsWith(text)) {
                        return true;
                    }
                }
                return false;
            }
        }, 15000);
    }

    @Test
    public void aSentenceFromTheWatchIsAnsweredOnTheWatch() throws Exception {
        StandInWatch.send(mainScreen, "/jarvis@home/speech/", "Jarvis, what time is it?");
        assertTrue(watchReceived("It is "));
    }

    @Test
    public void aStopFromTheWatchStopsTheService() throws Exception {
        StandInWatch.send(mainScreen, "/jarvis@home/speech/", "Jarvis, hello");
        assertTrue(watchReceived("Hello, sir."));
        // A stop carries empty text, which is sent as zero bytes of data.
        StandInWatch.send(mainScreen, "/jarvis@home/stop/", "");
        assertTrue(serviceStops());
    }

    // Runs first (JUnit's order), while no sentence has opened the (static) wear connection
    @Test
    public void aStopFromTheWatchBeforeAnySentenceStopsTheService() throws Exception {
        StandInWatch.send(mainScreen, "/jarvis@home/stop/", "");
        assertTrue(serviceStops());
    }
}
