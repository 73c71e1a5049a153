/*
 * Plays a speech activity: the speech is looked up by activity id, its contexts are tested in
 * order with the same null, 'else' and condition rules as the scenario engine, and each selected
 * context builds a SpeechAction run through SpeechActionEngine.
 */
package com.teltavio.jarvis.home.common.engine.activity;

import com.teltavio.jarvis.home.common.config.bean.v1.Speech;
import com.teltavio.jarvis.home.common.config.bean.v1.SpeechContext;
import com.teltavio.jarvis.home.common.config.bean.v1.action.SpeechAction;
import com.teltavio.jarvis.home.common.config.bean.v1.activity.ActivitySpeech;
import com.teltavio.jarvis.home.common.engine.ConfigEngine;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.action.SpeechActionEngine;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class SpeechActivityEngine extends ActivityEngine
{
	/** for simple cast */
	private ActivitySpeech activity;

	
	/**
	 * Only constructor to use
	 * 
	 * @param activity the activity to run
	 */
	public SpeechActivityEngine(ActivitySpeech activity)
	{
		this.activity = activity;
	}

	/**
	 * Calls run on SpeechActionEngine directly instead of going through ActionHandler.create and
	 * execute, and this method declares no ConfigException.
	 */
	@Override
	public Object execute(Logger context, ScopeContext scopeContext, ConfigEngine configEngine, EngineListener listener)
	{
		// find Speech
		Speech speech = configEngine.getSpeech(activity.getActivityId());
		if (speech != null)
		{
			// iterate on contexts
			boolean matched = false;
			// Every selected context builds the same action, carrying the speech id rather than
			// anything from the context itself, so two selected contexts lead to two buildSpeech
			// calls for the whole speech.
			for (SpeechContext speechContext : speech.getContexts())
			{
				// check context condition
				if (speechContext.getCondition() == null || (!matched && "else".equalsIgnoreCase(speechContext.getCondition().trim())) || scopeContext.evaluateCondition(context, speechContext.getCondition()))
				{
					// remember whether a non-'else' context matched
					matched = speechContext.getCondition() == null || !"else".equalsIgnoreCase(speechContext.getCondition().trim());

					// create SpeechAction
					SpeechAction action = new SpeechAction();
					// The action exists only in memory, enabled and with id -1, so it does not
					// depend on a configured action entry.
					SpeechAction.Data actionData = new SpeechAction.Data();
					action.setEnabled(true);
					action.setId(-1);
					action.setActionData(actionData);
					actionData.setRefInfo(speech.getName());
					// The speech id is the only action data that SpeechActionEngine reads; the
					// name set just above serves as reference info.
					actionData.setSpeechId(speech.getId());
					
					// execute it
					new SpeechActionEngine(action).run(context, scopeContext, configEngine, listener);
				}
			}
		}
		else
			context.warn("ActivitySpeechEngine", "Speech " + activity.getActivityId() + " (" + activity.getRefInfo() + ") not found in the config: " + configEngine.toString());
		// Returns null whether or not the speech was found.
		return null;
	}

	@Override
	public String toString()
	{
		return activity.toString();
	}
}
