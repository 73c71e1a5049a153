/*
 * Handles ForceVoiceRecognitionStartAction: it asks the listener to start voice recognition, but
 * only when the listener reports recognition as active; otherwise nothing happens. Because the
 * constructor calls requirePrepare, execute calls listener.prepare before every run. It is allowed
 * in the free edition.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.ForceVoiceRecognitionStartAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class ForceVoiceRecognitionStartHandler extends BaseActionHandler {

    public ForceVoiceRecognitionStartHandler(ForceVoiceRecognitionStartAction forceVoiceRecognitionStartAction) {
        super(forceVoiceRecognitionStartAction, true);
        requirePrepare();
    }

    @Override
    public Object runAction(Logger logger, ScopeContext scopeContext, EngineListener listener) {
        if (listener.isVoiceRecognitionActive()) {
            listener.startVoiceRecognition(logger);
        }
        return null;
    }
}
