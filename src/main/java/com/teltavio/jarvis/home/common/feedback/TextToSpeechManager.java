/*
 * Speaks text, or renders it to a WAV file, through one Android TextToSpeech engine, and runs a
 * callback when the engine reports an utterance as finished. Calls to speak that arrive before the
 * engine reports init are held in a single pending slot and spoken once onInit runs. Each
 * UtteranceCallback carries a unique id that is passed to the engine; the engine's done or error
 * events come back through onUtteranceDone, which runs and drops the matching callbacks from the
 * shared list. initTts builds the engine at construction and replaces it on reinit once it is more
 * than an hour old.
 */
package com.teltavio.jarvis.home.common.feedback;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.format.DateUtils;

import com.teltavio.jarvis.home.common.config.Platform;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class TextToSpeechManager implements TextToSpeech.OnInitListener {

    private static final String logTag = TextToSpeechManager.class.getSimpleName();
    /**
     * Shared by every instance, so ids stay unique across managers: successive callbacks get "1",
     * "2", "3" and so on.
     */
    static final AtomicInteger utteranceCounter = new AtomicInteger();
    private final FileLogger logger;
    private Context context;
    private int streamType;
    private VolumeController volumeController;
    private TextToSpeech tts;
    private boolean ready = false;
    private String pendingText = null;
    private UtteranceCallback pendingCallback;
    private int pendingVolumePercent;
    /**
     * Callbacks still waiting for their utterance; it is iterated under its own lock in
     * onUtteranceDone, because a synchronized list does not lock iteration for you.
     */
    private List<UtteranceCallback> callbacks = Collections.synchronizedList(new LinkedList<UtteranceCallback>());
    private long lastInitTime = -1;

    public TextToSpeechManager(Context context, int streamType, VolumeController volumeController) {
        logger = new FileLogger(context, "COMMAND_MESSAGE");
        this.context = context;
        this.streamType = streamType;
        this.volumeController = volumeController;
        initTts();
    }

    /**
     * Only a missing engine, or one whose last init was more than DateUtils.HOUR_IN_MILLIS ago, is
     * rebuilt; a younger engine is left as it is.
     */
    private synchronized void initTts() {
        boolean isNewInstance = false;
        if (tts == null) {
            isNewInstance = true;
        }
        if (!isNewInstance) {
            // Recreate the engine once it is older than an hour
            if (System.currentTimeMillis() - lastInitTime > DateUtils.HOUR_IN_MILLIS) {
                isNewInstance = true;

                try {
                    // Any error from shutting down the old engine is ignored so that a replacement
                    // is still built.
                    tts.shutdown();
                } catch (Exception e) {
                }
                tts = null;
                // Clearing ready makes speech requested during the rebuild wait in the pending
                // slot until the new engine calls onInit.
                ready = false;
            }
        }

        if (isNewInstance) {
            lastInitTime = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tts = new TextToSpeech(context, this, null);
            } else {
                tts = new TextToSpeech(context, this);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Treats both done and error as completion, so a callback also fires when its
                // utterance fails.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String s) {

                    }

                    @Override
                    public void onDone(String s) {
                        onUtteranceDone(s);
                    }

                    @Override
                    public void onError(String s) {
                        onUtteranceDone(s);
                    }
                });
            } else {
                tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                    @Override
                    public void onUtteranceCompleted(String s) {
                        onUtteranceDone(s);
                    }
                });
            }
        }
    }

    /**
     * Runs the callback whose id matches the finished utterance id; matchesId calls onDone itself,
     * so a matching callback fires and is then removed in the same pass.
     */
    private void onUtteranceDone(String s) {
        synchronized (callbacks) {
            for (Iterator<UtteranceCallback> iterator = callbacks.iterator(); iterator.hasNext(); ) {
                UtteranceCallback callback = iterator.next();
                if (callback.matchesId(s)) {
                    iterator.remove();
                }
            }
        }
    }

    public void speak(String text, boolean interrupt, UtteranceCallback callback) {
        speakOrQueue(text, interrupt, volumeController.getVolumePercent(), callback);
    }

    /**
     * Blocks the calling thread until the WAV file is written, then returns its path, for example
     * ".../tts/7.wav" when the callback's id is "7". The request is released by the callback's
     * onDone once the engine reports this id, or at once if synthesis cannot be queued.
     */
    public String saveToFile(String text) {
        final RequestRegistry.Request request = RequestRegistry.getInstance().createRequest();
        UtteranceCallback cb = new UtteranceCallback() {
            @Override
            public void onDone() {
                request.release();
            }
        };
        callbacks.add(cb);

        String filePath = Platform.getInstance().getConfigManager().getStoragePath().getAbsolutePath() + "/tts/";
        new File(filePath).mkdirs();
        filePath += "" + cb.utteranceId + ".wav";
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = tts.synthesizeToFile(text, null, new File(filePath), cb.utteranceId);
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, "" + streamType);
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + cb.utteranceId);
            result = tts.synthesizeToFile(text, params, filePath);
        }
        // When synthesis is refused, the engine sends no completion, so the callback is dropped
        // and the request released here; otherwise awaitAndRemove would never get its release.
        if (result != TextToSpeech.SUCCESS) {
            callbacks.remove(cb);
            request.release();
        }
        request.awaitAndRemove();
        return filePath;
    }

    public void speakOrQueue(String text,
                             boolean interrupt,
                             int volumePercent,
                             UtteranceCallback callback) {
        // The callback is registered even when the text goes to the pending slot.
        if (callback != null) {
            callbacks.add(callback);
        }
        if (!ready) {
            // Only one pending request is held: a second call before init replaces the earlier
            // text, volume and callback.
            pendingText = text;
            pendingCallback = callback;
            pendingVolumePercent = volumePercent;
        } else {
            speakNow(text, interrupt, volumePercent, callback);
        }
    }

    /**
     * Sends the text to the engine. Interrupt maps to QUEUE_FLUSH and otherwise to QUEUE_ADD. A
     * volume of -1 omits the volume parameter, and any other percent becomes a fraction, so 75
     * becomes 0.75.
     */
    private void speakNow(String text,
                          boolean interrupt,
                          int volumePercent,
                          UtteranceCallback callback) {
        VolumeController.onVolumeChanged(streamType);

        // With no callback, no utterance id is passed, so nothing will be matched when this
        // utterance ends.
        String utteranceId = callback == null ? null : callback.utteranceId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle params = new Bundle();
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);
            if (volumePercent != -1) {
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volumePercent / 100f);
            }
            tts.speak(text, interrupt ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params, utteranceId);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, "" + streamType);
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + utteranceId);
            if (volumePercent != -1) {
                params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "" + volumePercent / 100f);
            }
            tts.speak(text, interrupt ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params);
        }
    }

    @Override
    public void onInit(int status) {
        // ready is set whatever the status, so later calls go straight to speakNow even after a
        // failed init.
        ready = true;
        if (status == TextToSpeech.SUCCESS) {
            Locale locale = Locale.getDefault();

            int result = tts.setLanguage(locale);
            if (result == TextToSpeech.LANG_MISSING_DATA ||
                    result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Lanuage data is missing or the language is not supported.
                logger.log(FileLogger.Level.ERROR, "COMMAND_MESSAGE start language error code: " + result);
            }

            if (pendingText != null) {
                // The held request is always spoken with QUEUE_FLUSH, whatever interrupt value it
                // was queued with.
                speakNow(pendingText, true, pendingVolumePercent, pendingCallback);
            }
            pendingText = null;
        } else {
            logger.log(FileLogger.Level.ERROR, "COMMAND_MESSAGE error code: " + status);
        }
    }

    public TextToSpeech getTts() {
        return tts;
    }

    public void reinit() {
        initTts();
    }

    /**
     * Subclasses give only onDone; each instance takes its id from the shared counter when it is
     * created.
     */
    public static abstract class UtteranceCallback {
        private String utteranceId = "" + utteranceCounter.incrementAndGet();

        boolean matchesId(String s) {
            if (utteranceId.equals(s)) {
                VolumeController.onUtteranceMatched();
                onDone();
                return true;
            } else {
                return false;
            }
        }

        public abstract void onDone();
    }

}
