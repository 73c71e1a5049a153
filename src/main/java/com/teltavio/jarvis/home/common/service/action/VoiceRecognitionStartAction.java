/*
 * Non-exclusive action that asks the service to start voice detection and releases its request as
 * soon as that call returns.
 */
package com.teltavio.jarvis.home.common.service.action;

import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

public class VoiceRecognitionStartAction extends JarvisAction {
    public VoiceRecognitionStartAction(Logger logger) {
        super(logger, false);
    }

    @Override
    public void execute(Logger logger, JarvisControlerService jarvisControlerService) {
        jarvisControlerService.startVoiceDetection();
        // Released right after the start call returns, not when any speech is detected.
        complete();
    }

    @Override
    public String toString() {
        return "IntentVoiceRecognitionStartAction";
    }
}
