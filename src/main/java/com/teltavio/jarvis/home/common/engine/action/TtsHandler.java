/*
 * Speaks text through the listener after evaluating the action data against the scope, and records
 * non-null text as the function system's last speech. A volume of -1 means no explicit volume and
 * is passed as null, so a volume of 5 reaches speak as 5 and -1 reaches it as null. It is allowed
 * in the free edition.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.TTSAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class TtsHandler extends BaseActionHandler {
    private TTSAction ttsAction;

    public TtsHandler(TTSAction TTSAction) {
        super(TTSAction, true);
        this.ttsAction = TTSAction;
    }

    @Override
    public Object runAction(Logger logger, ScopeContext scopeContext, EngineListener listener) {
        final TTSAction.Data data = ttsAction.getActionData().copyAndEvaluate(logger, scopeContext);
        if (data.getText() != null) {
            scopeContext.getGlobalContext().getConfig().getFunctionSystem().setLastSpeech(data.getText());
        }
        Integer volume = data.getVolume();
        // volume.intValue() assumes the evaluated data always supplies a volume; -1 is the
        // sentinel for none.
        Integer volumeOrNull = volume.intValue() == -1 ? null : volume;
        listener.speak(logger, data.getText(), volumeOrNull);
        return null;
    }
}
