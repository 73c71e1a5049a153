/*
 * Read-only JEXL variable source over a ScopeContext. Each name is resolved in a fixed order,
 * stopping at the first hit: "system", then a category, then a local variable, then a global
 * variable. An unknown name yields null. Variables are evaluated on each lookup through
 * ExpressionEvaluator with the same scope, so one variable can reference another.
 */
package com.teltavio.jarvis.home.common.engine.util.exprEvaluator;

import com.teltavio.jarvis.home.common.config.bean.v1.Category;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.engine.util.VariableEvaluator;
import com.teltavio.jarvis.home.common.engine.util.exprEvaluator.bean.FunctionSystem;
import com.teltavio.jarvis.home.common.engine.util.exprEvaluator.bean.StateResolverFromCategory;
import com.teltavio.jarvis.home.common.exception.ReadOnlyConfigException;
import com.teltavio.jarvis.home.common.feedback.Logger;

import org.apache.commons.jexl3.JexlContext;

public class ScopeJexlContext implements JexlContext {
    private ScopeContext scope;
    private Logger logger;

    public ScopeJexlContext(Logger logger, ScopeContext scope) {
        this.scope = scope;
        this.logger = logger;
    }

    @Override
    public Object get(String name) {
        Object result = null;

        // System object
        if ("system".equals(name)) {
            FunctionSystem functionSystem = scope.getGlobalContext().getConfig().getFunctionSystem();
            result = functionSystem;
            // The logger of the current evaluation is set on the object before JEXL calls it.
            functionSystem.setLogger(logger);
        }

        // Categories => local or global
        if (result == null) {
            Category category = scope.findCategory(name);
            if (category != null) {
                result = new StateResolverFromCategory(category, logger, scope);
            }
        }

        // Local variables
        if (result == null) {
            // Checked before globals, so a local variable hides a global one with the same name.
            // VariableEvaluator returns an empty string rather than null, so a found variable
            // always ends the search.
            VariableEvaluator variable = scope.getLocalVariables().get(name);
            if (variable != null) {
                result = variable.evaluate(logger, scope);
            }
        }

        // Global variables
        if (result == null) {
            VariableEvaluator variable = scope.getGlobalContext().getVariables().get(name);
            if (variable != null) {
                result = variable.evaluate(logger, scope);
            }
        }

        return result;
    }

    @Override
    public void set(String name, Object value) {
        // Assignments inside an expression end here; ExpressionEvaluator.evaluate catches the
        // exception and returns the expression text.
        throw new RuntimeException(new ReadOnlyConfigException("Should not be use, please contact the developer to explain your use case"));
    }

    @Override
    public boolean has(String name) {
        return false;
    }
}
