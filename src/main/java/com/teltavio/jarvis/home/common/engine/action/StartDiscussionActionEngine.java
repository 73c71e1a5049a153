/*
 * Activates a configured sub-discussion: the discussion id from the action data is resolved
 * through the ConfigEngine, and the result is handed to the JarvisEngine taken from the scope's
 * global context. It overrides run rather than runAction, because run's signature carries the
 * ConfigEngine that the lookup needs.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.StartDiscussionAction;
import com.teltavio.jarvis.home.common.engine.ConfigEngine;
import com.teltavio.jarvis.home.common.engine.DiscussionEngine;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.JarvisEngine;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.exception.ConfigException;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class StartDiscussionActionEngine extends ActionHandler
{
	/** for simple cast */
	private StartDiscussionAction action;
	
	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public StartDiscussionActionEngine(StartDiscussionAction action)
	{
		super(action, true);
		this.action = action;
		requirePrepare();
	}
	
	@Override
	public Object run(Logger context, ScopeContext scopeContext, ConfigEngine configEngine, EngineListener listener)
	{
		// get action input parameters
		StartDiscussionAction.Data data = action.getActionData();
		
		// access engines
		JarvisEngine jarvis = scopeContext.getGlobalContext().getEngine();

		// Logged before the lookup, so the id and reference info are traced even when activation
		// fails.
		context.info("StartDiscussionActionEngine", "StartDiscussion: " + data.getDiscussionId() + " " + data.getRefInfo());

		// start the subDiscussion
		DiscussionEngine sub = configEngine.getDiscussion(data.getDiscussionId());
		try
		{
			// request to activate the subdiscussion
			jarvis.activateActivity(sub);
		}
		catch (ConfigException e)
		{
			// A ConfigException from activation is logged and swallowed; run still returns null
			// and the caller is not told of the failure.
			context.error("StartDiscussionActionEngine", "Error while starting sub discussion: " + sub, e);
		}
		return null;
	}
}
