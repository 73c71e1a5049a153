/*
 * Handles ChangeVolumeAction by passing the configured volume straight to the listener, and is
 * allowed in the free edition. The volume is read from the raw action data without
 * copyAndEvaluate, so it is not expression-evaluated the way the text fields of other handlers
 * are.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.ChangeVolumeAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class ChangeVolumeHandler extends BaseActionHandler {
    private ChangeVolumeAction changeVolumeAction;

    public ChangeVolumeHandler(ChangeVolumeAction ChangeVolumeActionIn) {
        super(ChangeVolumeActionIn, true);
        this.changeVolumeAction = ChangeVolumeActionIn;
    }

    @Override
    public Object runAction(Logger logger, ScopeContext scopeContext, EngineListener listener) {
        listener.changeVolume(logger, changeVolumeAction.getActionData().getVolume());
        return null;
    }

}
