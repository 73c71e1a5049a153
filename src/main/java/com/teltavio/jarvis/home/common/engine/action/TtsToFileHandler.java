/*
 * Synthesises evaluated text to a file through the listener. It is the only handler shown that
 * returns the listener's result, which flows back through run, sendOrRunLocally and execute to the
 * caller. It is refused in the free edition.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.TTStoFileAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class TtsToFileHandler extends BaseActionHandler {
    private TTStoFileAction ttsToFileAction;

    public TtsToFileHandler(TTStoFileAction TTSAction) {
        super(TTSAction, false);
        this.ttsToFileAction = TTSAction;
    }


    @Override
    public Object runAction(Logger logger, ScopeContext scopeContext, EngineListener listener) {
        final TTStoFileAction.Data data = ttsToFileAction.getActionData().copyAndEvaluate(logger, scopeContext);
        return listener.synthesizeToFile(logger, data.getText());
    }
}
