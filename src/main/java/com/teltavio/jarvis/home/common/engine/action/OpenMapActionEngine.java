package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.OpenMapAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

/**
 * Shows a map at the latitude, longitude and zoom of the action. As a BaseActionHandler it runs
 * even when no ConfigEngine is given.
 */
public class OpenMapActionEngine extends BaseActionHandler
{
	/** for simple cast */
	private OpenMapAction action;

	
	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public OpenMapActionEngine(OpenMapAction action)
	{
		super(action, true);
		this.action = action;
	}

	/**
	 * Parameters are evaluated against the current scope on every run, not once when the engine is
	 * built.
	 */
	@Override
	public Object runAction(Logger context, ScopeContext scopeContext, EngineListener listener)
	{
		// evaluate parameters
		OpenMapAction.Data data = action.getActionData().copyAndEvaluate(context, scopeContext);

		// show the map
		listener.openMap(context, data.getLatitude(), data.getLongitude(), data.getZoom());
		return null;
	}
}
