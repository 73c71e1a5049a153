package com.teltavio.jarvis.home.common.engine.activity;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.ConfigEngine;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.action.ActionHandler;
import com.teltavio.jarvis.home.common.engine.action.BaseActionHandler;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.exception.ConfigException;
import com.teltavio.jarvis.home.common.feedback.Logger;

/**
 * Runs a single action as an activity and creates a fresh handler on every execute.
 */
public class ActionActivityEngine extends ActivityEngine
{
	/** the action to run */
	private AbstractAction action;

	
	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public ActionActivityEngine(AbstractAction action)
	{
		this.action = action;
	}

	/* (non-Javadoc)
	 * @see com.teltavio.jarvis.home.common.engine.activity.ActivityEngine#execute(Logger, ScopeContext, ConfigEngine, EngineListener)
	 */
	@Override
	public Object execute(Logger context, ScopeContext scopeContext, ConfigEngine configEngine, EngineListener listener) throws ConfigException
	{
		Object result = null;
		// BaseActionHandler subclasses need no ConfigEngine, so they run even when it is null. Any
		// other handler is skipped with a warning, and the result stays null.
		ActionHandler handler = ActionHandler.create(action);
		
		// we have one call of an action that requires the configEngine?
		if ((configEngine != null) || (handler instanceof BaseActionHandler))
			result = handler.execute(context, scopeContext, configEngine, listener);
		else
			context.warn("ActivityActionEngine", "This action is not possible without a configEngine");
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return action.toString();
	}
}
