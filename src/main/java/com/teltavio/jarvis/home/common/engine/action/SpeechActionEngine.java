package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.SpeechAction;
import com.teltavio.jarvis.home.common.engine.ConfigEngine;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.SpeechEngine.SpeechResult;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

/**
 * Extends ActionHandler because it needs the ConfigEngine to look up the speech, so
 * ActionActivityEngine skips it when none is given.
 */
public class SpeechActionEngine extends ActionHandler
{
	/** for simple cast */
	private SpeechAction action;
	
	
	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public SpeechActionEngine(SpeechAction action)
	{
		super(action, true);
		this.action = action;
	}
	

	/**
	 * With a null text, nothing is stored as the last speech and nothing is spoken. The history is
	 * updated before speaking.
	 */
	@Override
	public Object run(Logger context, ScopeContext scopeContext, ConfigEngine configEngine, EngineListener listener)
	{
		// build the speech
		SpeechResult result = configEngine.getResolver().buildSpeech(context, scopeContext, configEngine.getSpeech(action.getActionData().getSpeechId()));

		// if a speech will be played
		if (result.getText() != null)
		{
			// store the spoken text
			scopeContext.getGlobalContext().getConfig().getFunctionSystem().setLastSpeech(result.getText());

			// play the speech
			listener.speak(context, result);
		}
		return null;
	}
}
