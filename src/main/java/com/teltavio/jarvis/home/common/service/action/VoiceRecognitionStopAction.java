package com.teltavio.jarvis.home.common.service.action;

import com.teltavio.jarvis.home.common.engine.EngineState;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

public class VoiceRecognitionStopAction extends JarvisAction {
    private EngineState engine;
    private int sessionId;

    public VoiceRecognitionStopAction(Logger logger, EngineState jarvisVoiceEngineState, int sessionId) {
        super(logger, false);
        this.engine = jarvisVoiceEngineState;
        this.sessionId = sessionId;
    }

    @Override
    public void execute(Logger logger, JarvisControlerService jarvisService) {
        // Detection is stopped before the volume is restored for this session.
        jarvisService.stopVoiceDetection(this.engine);
        jarvisService.getEngine().setRealVolume(logger, this.sessionId);
        // Released only after both the stop and the volume reset.
        complete();
    }

    @Override
    public String toString() {
        return "IntentVoiceRecognitionStopAction";
    }
}
