/*
 * Runs a named task through the listener. Task name and parameters are evaluated against the
 * scope, and the parameters are passed as a variables map together with the waitForResult flag. It
 * returns null and is refused in the free edition.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.TaskerAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class TaskerHandler extends BaseActionHandler {
    private TaskerAction taskerAction;

    public TaskerHandler(TaskerAction TaskerAction) {
        super(TaskerAction, false);
        this.taskerAction = TaskerAction;
    }

    @Override
    public Object runAction(Logger logger, ScopeContext scopeContext, EngineListener listener) {
        final TaskerAction.Data data = taskerAction.getActionData().copyAndEvaluate(logger, scopeContext);
        listener.runTask(logger, data.getTaskName(), data.getParams().getVariablesMap(), data.isWaitForResult());
        return null;
    }

}
