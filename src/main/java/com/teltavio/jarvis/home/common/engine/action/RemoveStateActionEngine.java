package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.RemoveStateAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class RemoveStateActionEngine extends BaseActionHandler
{
	/** for simple cast */
	private RemoveStateAction action;

	
	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public RemoveStateActionEngine(RemoveStateAction action)
	{
		super(action, true);
		this.action = action;
	}

	@Override
	public Object runAction(Logger context, ScopeContext scopeContext, EngineListener listener)
	{
		// get input parameters
		RemoveStateAction.Data data = action.getActionData();

		// get the state name to reset
		String[] parts = data.getState().split("\\.");
		// The state must hold exactly one dot. "mode.night" resets ("mode", "night"), while
		// "night" or "a.b.c" is skipped without a log line.
		if (parts.length == 2)
		{
			// reset the state
			scopeContext.resetStateByName(parts[0], parts[1]);

			// trace it
			context.info("RemoveStateActionEngine", "Remove State: " + data.getState());
		}
		return null;
	}
}
