package com.teltavio.jarvis.home.common.voice;

public interface VoiceDetectionListener {

    /**
     * recognized is true when speech begins (text is null then), and false with the final text
     * heard and the best result's confidence in percent.
     */
    void onRecognized(boolean recognized, String text, int confidence);

    /**
     * Listening has ended for good.
     */
    void onError(String error);
}
