/*
 * Passes the configured restart delay to listener.okGoogle without evaluating it. The handler
 * disallows the free version, so free-edition builds refuse it in execute.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.OkGoogleAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class OkGoogleHandler extends BaseActionHandler {
    private OkGoogleAction okGoogleAction;

    public OkGoogleHandler(OkGoogleAction okGoogleAction) {
        super(okGoogleAction, false);
        this.okGoogleAction = okGoogleAction;
    }

    @Override
    public Object runAction(Logger logger, ScopeContext scopeContext, EngineListener listener) {
        listener.okGoogle(logger, okGoogleAction.getActionData().getDelayForJarvisRestart());
        return null;
    }

}
