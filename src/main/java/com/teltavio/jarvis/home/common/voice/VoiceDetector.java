/*
 * Every call that touches the recognizer is posted to a handler on the main looper, where
 * SpeechRecognizer also delivers its callbacks, so recognizer is only used on that thread. listen
 * creates the recognizer on first use and reuses it later after cancelling it, each time with a
 * free-form request that prefers offline recognition when asked to. A result reports the top
 * hypothesis without listening again; the caller calls resume for that.
 */
package com.teltavio.jarvis.home.common.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.List;

/**
 * Listens to the microphone through Android's SpeechRecognizer, which lives on the main thread.
 * No match or a speech timeout makes it listen again; any other error ends listening.
 */
public class VoiceDetector implements RecognitionListener {
    private final Context context;
    private final VoiceDetectionListener listener;
    private final boolean useOffline;
    private final Handler handler;
    private SpeechRecognizer recognizer;

    public VoiceDetector(Context context, VoiceDetectionListener listener, boolean useOffline) {
        this.context = context;
        this.listener = listener;
        this.useOffline = useOffline;
        // Bound to the main looper whatever thread builds the detector, so start and stop may be
        // called from anywhere.
        this.handler = new Handler(context.getMainLooper());
    }

    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        });
    }

    /**
     * Listens again, after a result or when listening has been going on for too long.
     */
    public void resume() {
        start();
    }

    public void stop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The null check covers a stop before any start, or a second stop; clearing the
                // field makes the next listen build a fresh recognizer.
                if (recognizer != null) {
                    recognizer.destroy();
                    recognizer = null;
                }
            }
        });
    }

    private void listen() {
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(this);
        } else {
            // Cancels any session in progress before a new one starts on the same recognizer.
            recognizer.cancel();
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, useOffline);
        recognizer.startListening(intent);
    }

    @Override
    public void onBeginningOfSpeech() {
        // Only signals that speech began: no text and no confidence yet.
        listener.onRecognized(true, null, 0);
    }

    @Override
    public void onResults(Bundle results) {
        List<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // With no hypothesis the detector listens again, and the listener hears nothing.
        if (texts == null || texts.isEmpty()) {
            listen();
            return;
        }
        // Results come best first.
        float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
        // Top score as a rounded percent, for example 0.874 gives 87; 0 when the recognizer sends
        // no scores.
        int confidence = scores == null || scores.length == 0 ? 0 : Math.round(scores[0] * 100);
        listener.onRecognized(false, texts.get(0), confidence);
    }

    @Override
    public void onError(int error) {
        // No match and a speech timeout are treated as silence and restart listening; any other
        // code ends listening and is reported by its number.
        if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            listen();
        } else {
            listener.onError("Voice recognition error " + error);
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
