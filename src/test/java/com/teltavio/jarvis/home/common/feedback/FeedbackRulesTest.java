/*
 * Checks text helpers, phrase removal, log line format, the live log sink, Tasker variable parsing
 * and toast context retention, each on small inputs with exact expected output. The file logger
 * tests work through FileLogger's static enable flag and sink against the Robolectric
 * application's files directory.
 */
package com.teltavio.jarvis.home.common.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.teltavio.jarvis.home.common.config.bean.v1.action.TaskerAction;
import com.teltavio.jarvis.home.common.engine.PhraseCleaner;
import com.teltavio.jarvis.home.common.feedback.FileLogger.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class FeedbackRulesTest {

    @Test
    public void textKeysAndSegments() {
        // The key is uppercased, with accents dropped and spaces turned into underscores, and
        // everything from the first comma on is removed: "Salle à manger, x" becomes
        // SALLE_A_MANGER.
        assertEquals("SALLE_A_MANGER", TextUtil.toKey("Salle à manger, x"));
        // The empty segment before the comma is skipped, and the segment found is trimmed.
        assertEquals("b", TextUtil.firstSegment(" ,b"));
        // Index 4 is the space after b, which lies inside the segment " b ", so the trimmed "b" is
        // returned.
        assertEquals("b", TextUtil.segmentAt("a, b ,c", 4));
    }

    @Test
    public void phrasesAreRemovedAsWholeWordsLongestFirst() {
        PhraseCleaner cleaner = new PhraseCleaner(new HashSet<>(Arrays.asList("hey", "hey jarvis", "please")));
        // "hey jarvis" must go before "hey" can match, and the comma and exclamation mark are
        // dropped along with the case.
        assertEquals("turn on the light", cleaner.clean("Hey Jarvis, please turn on the light!"));
        // "please" inside pleased and "hey" inside theyre are not whole words, so the text is kept
        // as it is.
        assertEquals("pleased theyre", cleaner.clean("pleased theyre"));
    }

    @Test
    public void logLinesHaveTheirFieldsInOrder() {
        String line = FileLogger.formatLine(Level.WARN, "Net", "down");
        // Fields appear in the order date and time with milliseconds, thread name, level, tag and
        // message, separated by " | " and ending in a newline.
        assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\| " + Thread.currentThread().getName() + " \\| WARN \\| Net \\| down\n"));
    }

    @Test
    public void liveLogSkipsExcludedLevelsAndTagsAndFillsNoFileWhenFileLoggingIsOff() throws Exception {
        FileLogger.setEnabled(false);
        FileLogger.clearLog(RuntimeEnvironment.getApplication());
        // The sink drops DEBUG lines and every line tagged Noise. The pipe gets a 64 KB buffer so
        // that the logging calls do not block on a full pipe.
        PipedOutputStream out = FileLogger.startSink(Collections.singleton(Level.DEBUG), Collections.singleton("Noise"));
        PipedInputStream in = new PipedInputStream(out, 65536);
        new FileLogger(RuntimeEnvironment.getApplication(), "Noise").log(Level.ERROR, "hidden");
        new FileLogger(RuntimeEnvironment.getApplication(), "Net").log(Level.DEBUG, "hidden too");
        new FileLogger(RuntimeEnvironment.getApplication(), "Net").log(Level.INFO, "a < b");
        byte[] buffer = new byte[in.available()];
        in.read(buffer);
        String received = new String(buffer, "UTF-8");
        // Only the INFO line arrives, with its message HTML-escaped and followed by <br>.
        assertTrue(received, received.endsWith("| INFO | Net | a &lt; b\n<br>"));
        assertFalse(received, received.contains("hidden"));
        // With file logging off, no log file may be created.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "JarvisHome.log").exists());
    }

    @Test
    public void taskerParamsAreReadFromTheirJson() {
        assertEquals(Collections.singletonMap("room", "hall"), new TaskerAction.VariablesMap("{\"room\":\"hall\"}").getVariablesMap());
    }

    @Test
    public void aToastKeepsNoContextThatShowedIt() throws Exception {
        Context screen = new ContextWrapper(RuntimeEnvironment.getApplication());
        WeakReference<Context> shown = new WeakReference<>(screen);
        ToastHelper.showToast(screen, "Saved");
        screen = null;
        // Runs the garbage collector up to 50 times, 10 ms apart, until the weakly held screen is
        // gone. If showToast had kept the context, it would stay reachable and the assertion would
        // fail.
        for (int i = 0; i < 50 && shown.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(shown.get());
    }
}
