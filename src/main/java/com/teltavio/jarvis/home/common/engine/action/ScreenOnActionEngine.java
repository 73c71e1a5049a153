package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.ScreenOnAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

/**
 * Turns the screen on through the listener. No action data is read, so no reference to the action
 * is kept.
 */
public class ScreenOnActionEngine extends BaseActionHandler
{	
	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public ScreenOnActionEngine(ScreenOnAction action)
	{
		super(action, false);
	}

	@Override
	public Object runAction(Logger context, ScopeContext scopeContext, EngineListener listener)
	{
		// turn on the screen
		listener.screenOn(context);
		return null;
	}
}
