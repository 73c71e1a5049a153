package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.StopCameraAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

/**
 * Stops the camera through the listener. No action data is read and no reference to the action is
 * kept.
 */
public class StopCameraActionEngine extends BaseActionHandler
{
	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public StopCameraActionEngine(StopCameraAction action)
	{
		super(action, true);
	}

	@Override
	public Object runAction(Logger context, ScopeContext scopeContext, EngineListener listener)
	{
		// turn off the camera
		listener.stopCamera(context);
		return null;
	}
}
