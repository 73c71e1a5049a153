/*
 * Turns voice recognition off by clearing the listener's recognition flag and setting the engine
 * state to VOICE_OFF, in that order. It calls no separate stop method. Unlike the start handler,
 * it is allowed in the free edition.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.VoiceRecognitionStopAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.EngineState;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class VoiceRecognitionStopHandler extends BaseActionHandler {

    public VoiceRecognitionStopHandler(VoiceRecognitionStopAction voiceRecognitionStartAction) {
        super(voiceRecognitionStartAction, true);
    }

    @Override
    public Object runAction(Logger logger, ScopeContext scopeContext, EngineListener listener) {
        listener.setVoiceRecognition(false);
        listener.setState(logger, EngineState.VOICE_OFF);
        return null;
    }
}
