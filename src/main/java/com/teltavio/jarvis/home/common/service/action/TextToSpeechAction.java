/*
 * Non-exclusive action that shows the text as a toast and speaks it, choosing speak() or
 * speakOrQueue() by the volume field. It releases its request from the utterance callback, so
 * release follows the end of speech rather than the return of execute().
 */
package com.teltavio.jarvis.home.common.service.action;

import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.feedback.TextToSpeechManager;
import com.teltavio.jarvis.home.common.feedback.ToastHelper;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

public class TextToSpeechAction extends JarvisAction {
    /**
     * -1 means speak at the current volume; any other value goes to speakOrQueue as the volume percent.
     */
    private int volume;
    private String text;

    public TextToSpeechAction(Logger logger, String text, int volume) {
        super(logger, false);
        this.text = text;
        this.volume = volume;
    }

    @Override
    public void execute(Logger logger, JarvisControlerService jarvisControlerService) {
        ToastHelper.showToast(jarvisControlerService, this.text);
        // Example: volume -1 takes this branch and returns early, while volume 80 skips it and
        // reaches speakOrQueue with 80.
        if (this.volume == -1) {
            jarvisControlerService.getTtsManager().speak(this.text, false, new TextToSpeechManager.UtteranceCallback() {
                @Override
                public void onDone() {
                    // Qualified with the outer class because this runs inside the anonymous
                    // callback, where a bare complete() would not name the action.
                    TextToSpeechAction.this.complete();
                }
            });
            return;
        }
        jarvisControlerService.getTtsManager().speakOrQueue(this.text, false, this.volume, new TextToSpeechManager.UtteranceCallback() {
            @Override
            public void onDone() {
                TextToSpeechAction.this.complete();
            }
        });
    }

    @Override
    public String toString() {
        return "IntentTTSAction{text='" + this.text + "'}";
    }
}
