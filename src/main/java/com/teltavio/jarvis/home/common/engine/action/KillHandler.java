/*
 * Asks the listener to kill the application. The handler disallows the free version, so in a
 * free-edition build execute logs and shows a refusal instead of calling run.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.KillAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class KillHandler extends BaseActionHandler {
    public KillHandler(KillAction ScreenOnActionIn) {
        super(ScreenOnActionIn,false);
    }

    @Override
    public Object runAction(Logger logger, ScopeContext scopeContext, EngineListener listener) {
        listener.kill(logger);
        return null;
    }

}
