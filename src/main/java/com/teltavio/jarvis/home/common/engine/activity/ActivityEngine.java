package com.teltavio.jarvis.home.common.engine.activity;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractActivity;
import com.teltavio.jarvis.home.common.config.bean.v1.activity.ActivityScenario;
import com.teltavio.jarvis.home.common.config.bean.v1.activity.ActivitySpeech;
import com.teltavio.jarvis.home.common.engine.ConfigEngine;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.exception.ConfigException;
import com.teltavio.jarvis.home.common.feedback.Logger;

/**
 * Base for engines that run one configured activity. Instances come from create, or are built
 * directly as with ActionActivityEngine, which create never returns.
 */
public abstract class ActivityEngine
{
	/**
	 * Create an ActivityEngine for a given Activity config bean.
	 * 
	 * @param activity the activity to build the engine
	 * @return the ActivityEngine
	 * @throws ConfigException if something wrong on this config
	 */
	public static ActivityEngine create(AbstractActivity activity) throws ConfigException
	{
		ActivityEngine engine = null;
		// Only scenario and speech activities are mapped. Any other type fails with a
		// ConfigException naming its class, so a new activity type needs a branch here.
		if (activity instanceof ActivityScenario)
			engine = new ScenarioActivityEngine((ActivityScenario)activity);
		else if (activity instanceof ActivitySpeech)
			engine = new SpeechActivityEngine((ActivitySpeech)activity);
		else
			throw new ConfigException("Unknown Activity: " + activity.getClass());
		return engine;
	}
	

	/**
	 * Execute the activity.
	 * 
	 * @param context the current context
	 * @param scopeContext the current scopeContext
	 * @param configEngine the config engine
	 * @param listener the callback that performs the actions
	 * @throws ConfigException if something wrong on the config
	 */
	public abstract Object execute(Logger context, ScopeContext scopeContext, ConfigEngine configEngine, EngineListener listener) throws ConfigException;
}
