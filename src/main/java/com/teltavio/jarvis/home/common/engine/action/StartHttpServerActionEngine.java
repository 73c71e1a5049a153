/*
 * Asks the engine listener to start its HTTP server; the action carries no parameters, so no field
 * keeps it.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.StartHttpServerAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class StartHttpServerActionEngine extends BaseActionHandler
{
	
	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public StartHttpServerActionEngine(StartHttpServerAction action)
	{
		// Passes false as the second argument, like the screen handlers, while the other handlers
		// here pass true.
		super(action, false);
		requirePrepare();
	}
	
	@Override
	public Object runAction(Logger context, ScopeContext scopeContext, EngineListener listener)
	{
		// start http server
		listener.startHttpServer(context);
		// Always returns null.
		return null;
	}
}
