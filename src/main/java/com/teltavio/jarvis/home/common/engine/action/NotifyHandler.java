/*
 * Shows a notification through the listener. Title, body and vibration schema are first evaluated
 * against the scope, so expressions in them are resolved before display. It returns null and is
 * allowed in the free edition.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.NotifyAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class NotifyHandler extends BaseActionHandler {

    private NotifyAction notifyAction;

    public NotifyHandler(NotifyAction notifyAction) {
        super(notifyAction, true);
        this.notifyAction = notifyAction;
    }

    @Override
    public Object runAction(Logger logger, ScopeContext scopeContext, EngineListener listener) {
        final NotifyAction.Data data = notifyAction.getActionData().copyAndEvaluate(logger, scopeContext);
        listener.showNotification(logger, data.getTitle(), data.getBody(), data.getVibrationSchema());
        return null;
    }

}
