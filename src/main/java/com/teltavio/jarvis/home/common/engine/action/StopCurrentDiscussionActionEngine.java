/*
 * Stops whichever discussion is current by calling stopDiscussion on the JarvisEngine held by the
 * scope's global context, then logs the step.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class StopCurrentDiscussionActionEngine extends BaseActionHandler
{
	
	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public StopCurrentDiscussionActionEngine(AbstractAction action)
	{
		// Accepts any AbstractAction, since the handler reads no action data.
		super(action, true);
	}

	@Override
	public Object runAction(Logger context, ScopeContext scopeContext, EngineListener listener)
	{
		// stop the current discussion
		scopeContext.getGlobalContext().getEngine().stopDiscussion(context);
		
		// Logged after the stop call, so it appears only when stopDiscussion returned without
		// throwing.
		context.info("StopCurrentDiscusionActionEngine", "[StopCurrentDiscussionActionEngine]");
		return null;
	}
}
