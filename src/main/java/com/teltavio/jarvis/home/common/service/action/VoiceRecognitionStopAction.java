/*
 * Non-exclusive action that stops voice detection, moving the engine to the state given at
 * construction. It then restores volume for the stored session id through the text producer before
 * releasing its request.
 */
package com.teltavio.jarvis.home.common.service.action;

import com.teltavio.jarvis.home.common.engine.EngineState;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

public class VoiceRecognitionStopAction extends JarvisAction {
    private EngineState newState;
    private int sessionId;

    public VoiceRecognitionStopAction(Logger logger, EngineState jarvisVoiceEngineState, int sessionId) {
        super(logger, false);
        this.newState = jarvisVoiceEngineState;
        this.sessionId = sessionId;
    }

    @Override
    public void execute(Logger logger, JarvisControlerService jarvisService) {
        // Detection is stopped first, and the volume reset and the release follow in that order.
        jarvisService.stopVoiceDetection(this.newState);
        jarvisService.getTextProducer().setRealVolume(logger, this.sessionId);
        complete();
    }

    @Override
    public String toString() {
        return "IntentVoiceRecognitionStopAction";
    }
}
