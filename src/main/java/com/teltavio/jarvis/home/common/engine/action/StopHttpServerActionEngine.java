/*
 * Asks the engine listener to stop its HTTP server; no parameters are read from the action.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.StopHttpServerAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class StopHttpServerActionEngine extends BaseActionHandler
{
	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public StopHttpServerActionEngine(StopHttpServerAction action)
	{
		// Unlike the start handler, this passes true and does not call requirePrepare.
		super(action, true);
	}

	@Override
	public Object runAction(Logger context, ScopeContext scopeContext, EngineListener listener)
	{
		// stop http server
		listener.stopHttpServer(context);
		return null;
	}
}
