package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.SetStateAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class SetStateActionEngine extends BaseActionHandler
{
	/** for simple cast */
	private SetStateAction action;

	
	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public SetStateActionEngine(SetStateAction action)
	{
		super(action, true);
		this.action = action;
	}

	@Override
	public Object runAction(Logger context, ScopeContext scopeContext, EngineListener listener)
	{
		// get input parameters
		SetStateAction.Data data = action.getActionData();

		// get the state name to add
		String[] parts = data.getState().split("\\.");
		// Only a name with exactly one dot is applied. "mode.night" sets ("mode", "night"), while
		// "night", "mode." or "a.b.c" is ignored without a log line.
		if (parts.length == 2)
		{
			// add the state
			scopeContext.setStateByName(parts[0], parts[1]);

			// trace it
			context.info("SetStateActionEngine", "AddState: " + data.getState());
		}
		return null;
	}
}
