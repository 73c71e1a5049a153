/*
 * A JEXL context in which each variable name evaluates to a Boolean: true only when it equals the
 * name of the category's current state, which is looked up through the scope context on every
 * read. Writing a variable always throws.
 */
package com.teltavio.jarvis.home.common.engine.util.exprEvaluator.bean;

import com.teltavio.jarvis.home.common.exception.ReadOnlyConfigException;
import com.teltavio.jarvis.home.common.config.bean.v1.Category;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;

import org.apache.commons.jexl3.JexlContext;

public class StateResolverFromCategory implements JexlContext {

    private ScopeContext categoryLookup;

    private Logger logger;

    private Category category;

    public StateResolverFromCategory(Category category, Logger logger, ScopeContext categoryLookup) {
        this.categoryLookup = categoryLookup;
        this.logger = logger;
        this.category = category;
    }

    @Override
    public Object get(String name) {
        // If the current state is named "Open", get("Open") gives true and get("Closed") gives
        // false.
        return categoryLookup.getState(category).getName().equals(name);
    }

    @Override
    public void set(String name, Object o) {
        // The checked exception is wrapped in a RuntimeException because JexlContext.set declares
        // no checked exception.
        throw new RuntimeException(
                new ReadOnlyConfigException("Should not be use, please contact the developer to explain your use case"));
    }

    @Override
    public boolean has(String name) {
        // Returns false for every name, even though get answers for any name.
        return false;
    }
}
