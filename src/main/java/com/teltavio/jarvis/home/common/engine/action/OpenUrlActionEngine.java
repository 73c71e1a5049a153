package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.OpenUrlAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

/**
 * Opens a URL with a refresh period in seconds. Both are evaluated against the current scope on
 * every run, before they reach the listener.
 */
public class OpenUrlActionEngine extends BaseActionHandler
{
	/** for simple cast */
	private OpenUrlAction action;

	
	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public OpenUrlActionEngine(OpenUrlAction action)
	{
		super(action, true);
		this.action = action;
		requirePrepare();
	}

	@Override
	public Object runAction(Logger context, ScopeContext scopeContext, EngineListener listener)
	{
		// evaluate parameters
		OpenUrlAction.Data data = action.getActionData().copyAndEvaluate(context, scopeContext);

		// open the url
		listener.openUrl(context, data.getUrl(), data.getRefreshInSeconds());
		return null;
	}
}
