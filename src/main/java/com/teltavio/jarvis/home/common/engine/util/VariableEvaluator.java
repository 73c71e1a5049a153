/*
 * Wraps one configured Variable and evaluates its JEXL expression on demand against a
 * ScopeContext, so the value is recomputed at every lookup. A required variable without a value
 * gets its default written into the Variable itself at construction; the stored logger serves only
 * that warning.
 */
package com.teltavio.jarvis.home.common.engine.util;

import com.teltavio.jarvis.home.common.config.bean.v1.Variable;
import com.teltavio.jarvis.home.common.engine.util.exprEvaluator.ExpressionEvaluator;
import com.teltavio.jarvis.home.common.feedback.Logger;

/**
 * A variable evaluator will evaluate the given variable and returns the value
 */
public class VariableEvaluator {
    private Variable variable;
    private Logger logger;

    public VariableEvaluator(Logger logger, Variable variable) {
        this.variable = variable;
        this.logger = logger;
        // Writes into the passed Variable, so any other holder of that object also sees the
        // default expression.
        if ((variable.getExpressionValue() == null || variable.getExpressionValue().isEmpty()) && variable.isRequired()) {
            logger.warn("VariableEngine", "There is no value defined for " + variable.getName() + " (use of the default value: " + variable.getDefaultExpressionValue() + ")");
            variable.setExpressionValue(variable.getDefaultExpressionValue());
        }
    }

    public Object evaluate(Logger logger, ScopeContext context) {
        Object value = ExpressionEvaluator.create().evaluate(logger, variable.getExpressionValue(), context);
        // ExpressionEvaluator returns the expression text on failure, so null arrives only when
        // the expression itself is null; an empty string then stands in, so callers never get
        // null.
        if (value == null) {
            logger.error("VariableEngine", "The variable: " + variable.getName() + " with the value: '" + variable.getExpressionValue() + "' returns null!!");
            value = "";
        }
        return value;
    }

    public Variable getVariable() {
        return variable;
    }


}
