package com.teltavio.jarvis.home.common.engine.activity;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.config.bean.v1.Scenario;
import com.teltavio.jarvis.home.common.config.bean.v1.ScenarioContext;
import com.teltavio.jarvis.home.common.config.bean.v1.activity.ActivityScenario;
import com.teltavio.jarvis.home.common.engine.ConfigEngine;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.action.ActionHandler;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.exception.ConfigException;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class ScenarioActivityEngine extends ActivityEngine
{
	/** for simple cast */
	private ActivityScenario activity;

	
	/**
	 * Only constructor to use
	 * 
	 * @param activity the activity to run
	 */
	public ScenarioActivityEngine(ActivityScenario activity)
	{
		this.activity = activity;
	}

	/**
	 * Runs a scenario activity: the scenario is looked up by the activity's id in the
	 * ConfigEngine, its contexts are walked in order, and the enabled actions of each selected
	 * context run through a fresh ActionHandler. A missing scenario only produces a warning.
	 */
	@Override
	public Object execute(Logger context, ScopeContext scopeContext, ConfigEngine configEngine, EngineListener listener) throws ConfigException
	{
		// find Scenario
		Scenario scenario = configEngine.getScenario(activity.getActivityId());
		if (scenario != null)
		{
			// iterate on contexts
			boolean matched = false;
			// Contexts are not exclusive, so several can run. A null condition always runs; an
			// 'else' condition (trimmed, case-insensitive) runs whenever matched is false, and
			// running it sets matched back to false; any other case goes to evaluateCondition.
			// Example: conditions [a, else, else] with a false run both else contexts.
			for (ScenarioContext scenarioContext : scenario.getContexts())
			{
				// check context condition
				if (scenarioContext.getCondition() == null || (!matched && "else".equalsIgnoreCase(scenarioContext.getCondition().trim())) || scopeContext.evaluateCondition(context, scenarioContext.getCondition()))
				{
					// remember whether a non-'else' context matched
					matched = scenarioContext.getCondition() == null || !"else".equalsIgnoreCase(scenarioContext.getCondition().trim());

					// iterate on actions in this scenario
					for (AbstractAction action : scenarioContext.getActions())
					{
						// Disabled actions are skipped; an exception from creating or executing an
						// action leaves the remaining actions and contexts unrun.
						if (action.isEnabled())
							ActionHandler.create(action).execute(context, scopeContext, configEngine, listener);
					}
				}
			}
		}
		else
			context.warn("ActivityScenarioEngine", "Scenario " + activity.getActivityId() + " (" + activity.getRefInfo() + ") not found in the config: " + configEngine.toString());
		// Returns null whether or not the scenario was found.
		return null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return activity.toString();
	}
}
