package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.ScreenOffAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

/**
 * Turns the screen off through the listener. No action data is read, so no reference to the action
 * is kept.
 */
public class ScreenOffActionEngine extends BaseActionHandler
{
	
	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public ScreenOffActionEngine(ScreenOffAction action)
	{
		super(action, false);
	}

	@Override
	public Object runAction(Logger context, ScopeContext scopeContext, EngineListener listener)
	{
		// turn off the screen
		listener.screenOff(context);
		return null;
	}
}
