/*
 * Starts another scenario of the current configuration by id. run looks the scenario up in the
 * config engine, copies the action's withVariables onto it, and asks the Jarvis engine from the
 * global context to start it. An unknown id is logged and shown to the user instead. It extends
 * ActionHandler directly because it needs the config engine, and is allowed in the free edition.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.Scenario;
import com.teltavio.jarvis.home.common.config.bean.v1.action.ExecuteScenarioAction;
import com.teltavio.jarvis.home.common.engine.ConfigEngine;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.JarvisEngine;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class ExecuteScenarioHandler extends ActionHandler {

    private ExecuteScenarioAction executeScenarioAction;

    public ExecuteScenarioHandler(ExecuteScenarioAction executeScenarioAction) {
        super(executeScenarioAction, true);
        this.executeScenarioAction = executeScenarioAction;
    }

    @Override
    public Object run(Logger logger, ScopeContext scopeContext, ConfigEngine configEngine, final EngineListener listener) {
        JarvisEngine jarvisEngine = scopeContext.getGlobalContext().getEngine();

        final ExecuteScenarioAction.Data data = executeScenarioAction.getActionData();
        logger.debug("ExecuteScenarioActionEngine", "ExecuteScenario: " + data.getScenarioId() + " " + (data.getRefInfo() == null ? "" : (data.getRefInfo())));
        // Requires a non-null configEngine; with none, this call throws, and sendOrRunLocally
        // catches and logs the exception.
        final Scenario scenario = configEngine.getScenario(data.getScenarioId());
        if (scenario == null) {
            // refInfo, when present, is appended to help locate the reference; otherwise the
            // message ends with ": ".
            final String msg = "Scenario " + data.getScenarioId() + " not found " + (data.getRefInfo() == null ? ": " : (data.getRefInfo()));
            logger.error("ExecuteScenarioActionEngine", msg);
            listener.showMessage(logger, msg, null, null);
        } else {
            // The withVariables list is stored on the Scenario object returned by the config
            // engine before the start, replacing whatever list that object held.
            scenario.setWithVariables(executeScenarioAction.getActionData().getWithVariables());

            jarvisEngine.startScenario(logger, configEngine, scenario, listener);
        }
        return null;
    }
}
