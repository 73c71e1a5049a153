package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.StartCameraAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

/**
 * Starts the camera with refresh, front camera flag, orientation and size as configured. Unlike
 * OpenMapActionEngine, these values are not evaluated against the scope.
 */
public class StartCameraActionEngine extends BaseActionHandler
{
	/** for simple cast */
	private StartCameraAction action;

	
	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public StartCameraActionEngine(StartCameraAction action)
	{
		super(action, true);
		this.action = action;
	}

	@Override
	public Object runAction(Logger context, ScopeContext scopeContext, EngineListener listener)
	{
		// get input parameters
		StartCameraAction.Data data = action.getActionData();

		// turn on the camera
		listener.startCamera(context, data.getRefresh(), data.getUseFrontCamera(), data.getOrientation(), data.getWidth(), data.getHeight());
		return null;
	}
}
