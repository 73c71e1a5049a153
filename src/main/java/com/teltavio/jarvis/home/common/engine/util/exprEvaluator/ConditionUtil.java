/*
 * Turns an expression result into a boolean: it logs anything that is not a Boolean and treats it
 * as false.
 */
package com.teltavio.jarvis.home.common.engine.util.exprEvaluator;

import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

/**
 * Util class, to evaluate a condition.
 */
public class ConditionUtil {

    public static boolean evaluateCondition(Logger logger, String condition, ScopeContext context) {
        Object result = ExpressionEvaluator.create().evaluate(logger, condition, context);
        // A failed parse comes back as the expression text, a String, so it lands here; likewise
        // "1 + 1" yields Integer 2 and ends as false.
        if (result != null && !(result instanceof Boolean)) {
            logger.error("ConditionUtil", "The condition: " + condition + " does not return a boolean, it returns a " + result.getClass().getSimpleName() + " => " + result);
            result = Boolean.FALSE;
        }
        if (result == null) {
            logger.error("ConditionUtil", "The condition: " + condition + " returns null!!");
            result = Boolean.FALSE; // Evaluation error
        }
        return (Boolean) result;
    }

}
