/*
 * Adapts ActionHandler for handlers that never need the config engine: run drops the configEngine
 * argument and forwards the rest to runAction. Most handlers extend it and implement only
 * runAction.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.ConfigEngine;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public abstract class BaseActionHandler extends ActionHandler {

    public BaseActionHandler(AbstractAction action, boolean freeVersionAllowed) {
        super(action, freeVersionAllowed);
    }

    /**
     * Receives the scope chosen by sendOrRunLocally; its return value becomes the result of
     * execute.
     */
    public abstract Object runAction(Logger logger, ScopeContext scopeContext, EngineListener listener);

    @Override
    public Object run(Logger logger, ScopeContext scopeContext, ConfigEngine configEngine, EngineListener listener) {
        return runAction(logger, scopeContext, listener);
    }

}
