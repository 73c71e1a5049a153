package com.teltavio.jarvis.home.common.engine.util;

import com.teltavio.jarvis.home.common.config.bean.v1.Category;
import com.teltavio.jarvis.home.common.config.bean.v1.Scope;
import com.teltavio.jarvis.home.common.config.bean.v1.State;
import com.teltavio.jarvis.home.common.config.bean.v1.Variable;
import com.teltavio.jarvis.home.common.engine.ConfigEngine;
import com.teltavio.jarvis.home.common.engine.StateEngine;
import com.teltavio.jarvis.home.common.engine.util.exprEvaluator.ConditionUtil;
import com.teltavio.jarvis.home.common.engine.util.exprEvaluator.ExpressionEvaluator;
import com.teltavio.jarvis.home.common.feedback.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * A scope context will manage the local and global values of a context.
 * * Categories => the local categories are defined here, the global categories are defined in the global context
 * * Variables => the local variables are defined here, the global variables are defined in the global context
 */
public class ScopeContext {

    private Map<String, State> localStates = new HashMap<>();
    private Map<String, VariableEvaluator> localVariables = new HashMap<>();
    private GlobalContext globalContext;
    private ConfigEngine engine; // The configuration of the current component

    /**
     * With a null engine nothing is initialised and findCategory always returns null, so every
     * lookup by name fails.
     */
    public ScopeContext(Logger logger, GlobalContext globalContext, ConfigEngine engine) {
        this.globalContext = globalContext;
        this.engine = engine;

        if (engine != null) {
            // Initialize the states
            //  - the local vars context contains the default variables
            //  - the global context will get the default values and keeps them as long the value is absent
            for (Category category : engine.getStateEngine().getCategories()) {
                // Get the default state of the category
                State currentState = null;
                // Picks the state named by the default, or the first state when no default is set
                // or it isn't found. Example: states [off, on] with default "on" gives on, with
                // default "dim" gives off. An empty state list leaves null.
                for (State state : category.getStates()) {
                    if (currentState == null) {
                        currentState = state; // First state
                    }
                    if (category.getDefaultState() == null) {
                        break; // Default not filled in, first state already set
                    } else if (state.getName().equals(category.getDefaultState())) {
                        currentState = state;
                        break; // Default filled in, and found
                    }
                }

                // Add the state
                if (category.getScope() == Scope.LOCAL) {
                    // Local states are set per context; global ones only fill an empty slot, so
                    // contexts created later don't overwrite the current global value.
                    localStates.put(category.getName(), currentState);
                } else {
                    globalContext.putStateIfAbsent(category, currentState);
                }
            }

            // Initialize the variables
            for (Variable variable : engine.getVariables()) {
                if (variable.getScope() == Scope.LOCAL) {
                    // A later local variable with the same name replaces the earlier one in this
                    // context.
                    localVariables.put(variable.getName(), new VariableEvaluator(logger, variable));
                } else {
                    globalContext.addVariable(logger, variable);
                }
            }
        }
    }

    public GlobalContext getGlobalContext() {
        return globalContext;
    }

    /**
     * Evaluate the given condition
     *
     * @param logger    Logger object to use
     * @param condition A boolean expression (with JEXL syntax)
     * @return True or false specifying if the condition is ok
     */
    public boolean evaluateCondition(final Logger logger, String condition) {
        return ConditionUtil.evaluateCondition(logger, condition, this);
    }

    /**
     * Evaluate the given expression to a value
     *
     * @param logger     Logger object to use
     * @param expression The expression to evaluate
     * @return The result of the evaluation as text
     */
    public String evaluateValue(Logger logger, String expression) {
        // evaluate substitutes the expression text for null and for failures, so this returns
        // null only when expression is null.
        Object result = ExpressionEvaluator.create().evaluate(logger, expression, this);
        return (result == null) ? null : result.toString();
    }

    public void setStateByName(String categoryName, String stateName) {
        // An unknown category name is ignored without any log.
        Category category = findCategory(categoryName);
        if (category != null) {
            setState(category, StateEngine.findState(category, stateName));
        }
    }

    public void setState(Category category, State state) {
        // Only GLOBAL goes to the shared context; every other scope value is stored locally.
        if (category.getScope() == Scope.GLOBAL) {
            globalContext.setState(category, state);
        } else {
            localStates.put(category.getName(), state);
        }
    }

    public void resetStateByName(String categoryName, String stateName) {
        Category category = findCategory(categoryName);
        if (category != null) {
            State state = StateEngine.findState(category, stateName);
            // Resets only if the named state is the current one.
            resetStateIfMatches(category, state);
        }
    }

    /**
     * A null expected state never resets, in both branches; the global branch checks it in
     * GlobalContext.
     */
    public void resetStateIfMatches(Category category, State expectedState) {
        if (category.getScope() == Scope.GLOBAL) {
            globalContext.clearStateIfMatches(category, expectedState);
        } else if (expectedState != null) {
            State actualState = localStates.get(category.getName());
            if (actualState == expectedState) {
                resetState(category);
            }
        }
    }

    public void resetState(Category category) {
        if (category.getScope() == Scope.GLOBAL) {
            globalContext.resetState(category);
        } else {
            // Same rule as the global reset: the state found for the default name, whatever
            // findState returns.
            localStates.put(category.getName(), StateEngine.findState(category, category.getDefaultState()));
        }
    }

    public State getState(Category category) {
        if (category.getScope() == Scope.GLOBAL) {
            return globalContext.getState(category);
        } else {
            // Null if this context never initialised the category.
            return localStates.get(category.getName());
        }
    }

    public Category findCategory(String name) {
        return engine == null ? null : engine.getStateEngine().findCategory(name);
    }

    public Map<String, VariableEvaluator> getLocalVariables() {
        return localVariables;
    }
}
