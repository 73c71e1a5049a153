package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.RefreshLastLocationAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

/**
 * Asks the listener to refresh the last location. No action data is read, so the outcome depends
 * only on the listener.
 */
public class RefreshLastLocationActionEngine extends BaseActionHandler
{
	/** for simple cast */
	private RefreshLastLocationAction action;

	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public RefreshLastLocationActionEngine(RefreshLastLocationAction action)
	{
		super(action, true);
		this.action = action;
	}

	@Override
	public Object runAction(Logger context, ScopeContext scopeContext, EngineListener listener)
	{
		// refresh last location
		listener.refreshLastLocation(context);
		
		return null;
	}
}
