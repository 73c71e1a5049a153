/*
 * JEXL variable source over a plain list of Variables, used through
 * ExpressionEvaluator.evaluateWithContext. It returns the raw expression text of a matching
 * variable without evaluating it. Before returning, it passes the match to the
 * ConfigFunctionSystem instance through setCurrentVariable.
 */
package com.teltavio.jarvis.home.common.engine.util.exprEvaluator;

import com.teltavio.jarvis.home.common.config.ConfigFunctionSystem;
import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.bean.v1.Variable;
import com.teltavio.jarvis.home.common.exception.ReadOnlyConfigException;
import com.teltavio.jarvis.home.common.feedback.Logger;

import java.util.List;

import org.apache.commons.jexl3.JexlContext;

public class VariableJexlContext implements JexlContext {
    private List<Variable> variables;
    private Logger logger;
    private ConfigFunctionSystem systemConfig;

    public VariableJexlContext(Logger logger, List<Variable> variables) {
        this.variables = variables;
        this.logger = logger;

        systemConfig = ConfigFunctionSystem.getInstance();
    }

    @Override
    public Object get(String name) {
        Object result = null;

        if ("system".equals(name)) {
            result = systemConfig;
        }
        if (result == null) {
            // Variable names are wrapped in '#'
            for (Variable variable : variables) {
                // The JEXL name room matches the variable named "#room#". The loop does not stop
                // at a match, so with duplicate names the last one with a value set is returned
                // and left as the current variable.
                if (variable.getName().equals("#" + name + "#")) {
                    if (TemplateResolver.isValueSet(variable)) {
                        systemConfig.setCurrentVariable(variable);
                        result = variable.getExpressionValue();
                    }

                }
            }
        }

        return result;
    }

    @Override
    public void set(String name, Object value) {
        // Writes are rejected with a RuntimeException, which evaluateWithContext catches before
        // returning the expression text.
        throw new RuntimeException(new ReadOnlyConfigException("Should not be use, please contact the developer to explain your use case"));
    }

    @Override
    public boolean has(String name) {
        return false;
    }
}
