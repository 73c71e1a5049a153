/*
 * Resolves names of configuration items by numeric id, with one map per kind: scenario,
 * recognition, speech and discussion. Each getter reads only its own map and returns the caller's
 * default when the id has no entry.
 */
package com.teltavio.jarvis.home.common.config;

import com.teltavio.jarvis.home.common.config.bean.v1.Discussion;
import com.teltavio.jarvis.home.common.config.bean.v1.Recognition;
import com.teltavio.jarvis.home.common.config.bean.v1.Scenario;
import com.teltavio.jarvis.home.common.config.bean.v1.Speech;

import java.util.Map;

/**
 * Lookup all configuration to provide the name associated to it.
 */
public class NameLookup {
	private Map<Integer, Scenario> scenarios;
	private Map<Integer, Recognition> recognitions;
	private Map<Integer, Speech> speeches;
	private Map<Integer, Discussion> discussions;

	/**
	 * Keeps the given maps by reference, so later changes to them show up in lookups; a null map
	 * makes its getter throw NullPointerException.
	 */
	public NameLookup(Map<Integer, Scenario> scenarios, Map<Integer, Recognition> recognitions, Map<Integer, Speech> speeches,
			Map<Integer, Discussion> discussions) {
		super();
		this.scenarios = scenarios;
		this.recognitions = recognitions;
		this.speeches = speeches;
		this.discussions = discussions;
	}

	public String getScenarioName(int id, String defautName) {
		Scenario scenario = scenarios.get(id);
		// An entry that is found but has a null name yields null, not the default.
		return scenario != null ? scenario.getName() : defautName;
	}

	public String getRecognitionName(int id, String defautName) {
		Recognition recognition = recognitions.get(id);
		return recognition != null ? recognition.getName() : defautName;
	}
	
	public String getSpeechName(int id, String defautName) {
		Speech speech = speeches.get(id);
		return speech != null ? speech.getName() : defautName;
	}
	
	public String getDiscussionName(int id, String defautName) {
		Discussion discussion = discussions.get(id);
		return discussion != null ? discussion.getName() : defautName;
	}
}
