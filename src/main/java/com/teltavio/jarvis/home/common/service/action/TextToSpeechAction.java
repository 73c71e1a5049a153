package com.teltavio.jarvis.home.common.service.action;

import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.feedback.TextToSpeechManager;
import com.teltavio.jarvis.home.common.feedback.ToastHelper;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

public class TextToSpeechAction extends JarvisAction {
    /**
     * -1 means speak directly; any other value goes to speakOrQueue as the queue mode.
     */
    private int queueMode;
    private String text;

    public TextToSpeechAction(Logger logger, String text, int queueMode) {
        super(logger, false);
        this.text = text;
        this.queueMode = queueMode;
    }

    @Override
    public void execute(Logger logger, JarvisControlerService jarvisControlerService) {
        // The toast is shown before speaking starts, whatever the queue mode.
        ToastHelper.showToast(jarvisControlerService, this.text);
        if (this.queueMode == -1) {
            jarvisControlerService.getTtsManager().speak(this.text, false, new TextToSpeechManager.UtteranceCallback() {
                @Override
                public void onDone2() {
                    // The request is released when the utterance finishes, not when execute
                    // returns.
                    TextToSpeechAction.this.complete();
                }
            });
            // Without this return, the text would also be passed to speakOrQueue.
            return;
        }
        jarvisControlerService.getTtsManager().speakOrQueue(this.text, false, this.queueMode, new TextToSpeechManager.UtteranceCallback() {
            @Override
            public void onDone2() {
                TextToSpeechAction.this.complete();
            }
        });
    }

    @Override
    public String toString() {
        return "IntentTTSAction{text='" + this.text + "'}";
    }
}
