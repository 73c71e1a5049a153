/*
 * Runs VoiceDetector against Robolectric's speech recognizer shadow and records each listener
 * callback as one string in heard, so both the order and the content of callbacks can be asserted.
 * The single test follows one session: a result, a silence timeout and then an audio error.
 */
package com.teltavio.jarvis.home.common.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceDetectorTest {
    /**
     * Entries are "recognized text confidence" for results and "error message" for errors, in the
     * order the callbacks arrive.
     */
    private final List<String> heard = new ArrayList<>();

    private final VoiceDetectionListener listener = new VoiceDetectionListener() {
        @Override
        public void onRecognized(boolean recognized, String text, int confidence) {
            heard.add(recognized + " " + text + " " + confidence);
        }

        @Override
        public void onError(String error) {
            heard.add("error " + error);
        }
    };

    @Test
    public void aSentenceIsHeardSilenceListensAgainAndAnErrorEndsListening() {
        new VoiceDetector(RuntimeEnvironment.getApplication(), listener, true).start();
        // Idling the main looper runs whatever start queued there, so the recognizer exists before
        // it is fetched as the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent listening = shadowOf(recognizer).getLastRecognizerIntent();
        assertTrue(listening.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("turn on the light")));
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[]{0.8f});
        shadowOf(recognizer).triggerOnResults(results);
        // The confidence 0.8f is reported as the int 80, and this sentence comes back with
        // recognized false.
        assertEquals("false turn on the light 80", heard.get(0));

        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        // assertNotSame checks identity, so a fresh intent object shows the timeout started
        // listening again instead of reaching the listener. heard stays at one entry.
        assertNotSame(listening, shadowOf(recognizer).getLastRecognizerIntent());
        assertEquals(1, heard.size());

        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        // Other error codes reach onError as "Voice recognition error " followed by the numeric
        // code.
        assertEquals("error Voice recognition error " + SpeechRecognizer.ERROR_AUDIO, heard.get(1));
    }
}
