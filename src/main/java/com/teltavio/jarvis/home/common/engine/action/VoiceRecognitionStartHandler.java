/*
 * Turns voice recognition on: the listener's recognition flag is set to true before recognition is
 * started, so the start happens with the flag already enabled. The handler disallows the free
 * version, so free-edition builds refuse it in execute.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.VoiceRecognitionStartAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class VoiceRecognitionStartHandler extends BaseActionHandler {

    public VoiceRecognitionStartHandler(VoiceRecognitionStartAction voiceRecognitionStartAction) {
        super(voiceRecognitionStartAction, false);
    }

    @Override
    public Object runAction(Logger logger, ScopeContext scopeContext, EngineListener listener) {
        listener.setVoiceRecognition(true);
        listener.startVoiceRecognition(logger);
        return null;
    }
}
