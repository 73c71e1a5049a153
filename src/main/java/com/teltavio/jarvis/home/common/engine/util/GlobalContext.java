/*
 * Holds the category states and variable evaluators that ScopeContext routes to for non-local
 * scope, along with the engine, the settings and a timestamp. Both maps are keyed by name, so two
 * categories or variables with the same name share one entry. ScopeContext seeds the maps through
 * putStateIfAbsent and addVariable, so the first registration of a name wins and later defaults do
 * not overwrite it. After that, setState and the reset methods change entries freely.
 */
package com.teltavio.jarvis.home.common.engine.util;

import com.teltavio.jarvis.home.common.config.SettingsProvider;
import com.teltavio.jarvis.home.common.config.bean.v1.Category;
import com.teltavio.jarvis.home.common.config.bean.v1.State;
import com.teltavio.jarvis.home.common.config.bean.v1.Variable;
import com.teltavio.jarvis.home.common.engine.JarvisEngine;
import com.teltavio.jarvis.home.common.engine.StateEngine;
import com.teltavio.jarvis.home.common.feedback.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Context that counts for the whole system. An instance of this class will be shared with all context instances.
 */
public class GlobalContext {
    /**
     * clearStateIfMatches compares these values by identity, so an entry matches only the exact
     * State instance a caller passes in.
     */
    private Map<String, State> states = new HashMap<>();
    private Map<String, VariableEvaluator> variables = new HashMap<>();
    /**
     * Stays 0 until updateTimestamp is first called; after that it holds milliseconds since the
     * epoch.
     */
    private long timestamp = 0;
    private JarvisEngine engine;
    private SettingsProvider config;

    public GlobalContext(SettingsProvider config, JarvisEngine engine) {
        this.engine = engine;
        this.config = config;
    }

    public JarvisEngine getEngine() {
        return engine;
    }

    public void putStateIfAbsent(Category category, State state) {
        if (!states.containsKey(category.getName())) {
            states.put(category.getName(), state);
        }
    }

    public void setState(Category category, State state) {
        states.put(category.getName(), state);
    }

    /**
     * Resets only if the stored state is the very same object; a null expected state or a
     * different state leaves the entry unchanged.
     */
    public void clearStateIfMatches(Category category, State expectedState) {
        if (expectedState != null) {
            State actualState = states.get(category.getName());
            if (actualState == expectedState) {
                resetState(category);
            }
        }
    }

    public void resetState(Category category) {
        states.put(category.getName(), StateEngine.findState(category, category.getDefaultState()));
    }

    public State getState(Category category) {
        return states.get(category.getName());
    }

    public void addVariable(Logger logger, Variable variable) {
        if (!variables.containsKey(variable.getName())) {
            this.variables.put(variable.getName(), new VariableEvaluator(logger, variable));
        }
    }

    public void updateTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the live map itself, which is also the one ScopeJexlContext reads when it resolves
     * global variables.
     */
    public Map<String, VariableEvaluator> getVariables() {
        return variables;
    }

    public SettingsProvider getConfig() {
        return config;
    }
}
