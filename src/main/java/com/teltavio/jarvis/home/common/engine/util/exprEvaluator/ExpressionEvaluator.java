package com.teltavio.jarvis.home.common.engine.util.exprEvaluator;

import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;

/**
 * An expression evaluator based on JEXL.
 */
public class ExpressionEvaluator {

    private static ExpressionEvaluator instance = ExpressionEvaluator.create();

    private final JexlEngine jexl;

    private ExpressionEvaluator() {
        // Strict and non-silent, so errors throw and are caught by the evaluate methods. The cache
        // holds up to 512 parsed expressions for this engine.
        jexl = (new JexlBuilder()).cache(512).strict(true).silent(false).create();
    }

    public static ExpressionEvaluator create() {
        // Each call builds a new engine with its own empty cache, so caching helps only while the
        // same instance is reused.
        return new ExpressionEvaluator();
    }

    /**
     * Will parse and evaluate the given expression
     *
     * @param logger     Logger object to write feedback
     * @param expression Expression with JEXL syntax
     * @param context    The scope context with all known variables
     * @return Returns the value of the evaluation, or the original expression if there is a problem
     */
    public Object evaluate(Logger logger, String expression, ScopeContext context) {
        Object result;

        // Every failure yields the expression text itself, so callers cannot tell a failure from a
        // result equal to that text. Example: "temp >" fails to parse and "temp >" is returned.
        try {
            JexlExpression jexlExpression = jexl.createExpression(expression);
            // A fresh context per call, so names resolve against the scope's current states and
            // variables.
            result = jexlExpression.evaluate(new ScopeJexlContext(logger, context));
        } catch (JexlException.Tokenization e) {
            logger.warn("ExpressionEvaluator", "Evaluate: " + expression + " tokenization problem: " + e.getMessage());
            result = expression;
        } catch (JexlException.Parsing e) {
            logger.warn("ExpressionEvaluator", "Evaluate: " + expression + " parsing problem: " + e.getMessage());
            result = expression;
        } catch (JexlException.Variable e) {
            logger.warn("ExpressionEvaluator", "Evaluate: " + expression + " not a variable: " + e.getMessage());
            result = expression;
        } catch (Exception e) {
            logger.warn("ExpressionEvaluator", "Evaluate: " + expression + " problem: " + e.getMessage());
            result = expression;
        }
        // A null result is also mapped to the expression text, so this returns null only when
        // expression is null.
        if (result == null) {
            result = expression;
        }
        logger.debug("ExpressionEvaluator", "Evaluate: " + expression + " into: " + result);
        return result;
    }

    /**
     * Same fallback to the expression text as evaluate, but nothing is logged and the given
     * context is used directly.
     */
    public Object evaluateWithContext(Logger logger, String expression, VariableJexlContext context) {
        Object result = expression;
        try {
            // Create an expression
            JexlExpression jexlExpression = jexl.createExpression(expression);

            // Execute the expression
            result = jexlExpression.evaluate(context);
        } catch (JexlException.Tokenization e) {
            result = expression;
        } catch (JexlException.Parsing e) {
            result = expression;
        } catch (JexlException.Variable e) {
            result = expression;
        } catch (Exception e) {
            result = expression;
        }
        if (result == null) {
            result = expression;
        }

        return result;
    }

}
