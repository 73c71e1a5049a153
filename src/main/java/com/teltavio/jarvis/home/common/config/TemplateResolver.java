/*
 * Finds '#...#' placeholders in text and replaces each one with the result of evaluating its inner
 * expression against a fixed list of variables.
 */
package com.teltavio.jarvis.home.common.config;

import com.teltavio.jarvis.home.common.config.bean.v1.Variable;
import com.teltavio.jarvis.home.common.engine.util.exprEvaluator.ExpressionEvaluator;
import com.teltavio.jarvis.home.common.engine.util.exprEvaluator.VariableJexlContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateResolver {
    /**
     * Matches a pair of '#' with at least one non-'#' character between them, such as '#name#';
     * '##' does not match.
     */
    private static Pattern PLACEHOLDER_PATTERN = Pattern.compile("#([^#]+)#",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private List<Variable> variables;
    private Logger logger;

    public TemplateResolver(Logger logger, List<Variable> variables) {
        this.variables = variables;
        this.logger = logger;
    }

    /**
     * Checks only the first and last characters, so a lone '#' counts as a placeholder; name must
     * not be null.
     */
    public static boolean isPlaceholder(String name) {
        return name.startsWith("#") && name.endsWith("#");
    }

    public String resolve(String str) {
        if (str == null) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer();
            Matcher matcher = PLACEHOLDER_PATTERN.matcher(str);

            // A null result leaves the match as written, and a result equal to the inner text
            // removes the match. Any other result is inserted literally, with $ and backslashes
            // escaped, so '#name#' evaluating to 'Bob' gives 'Bob'. The result must be a String
            // for the cast.
            while (matcher.find()) {
                String group = matcher.group(1);
                String evaluate = (String) ExpressionEvaluator.create()
                        .evaluateWithContext(logger, group, new VariableJexlContext(logger, this
                                .variables));
                if (evaluate != null) {
                    if (evaluate.equals(group)) {
                        matcher.appendReplacement(sb, "");
                    } else {
                        matcher.appendReplacement(sb, Matcher.quoteReplacement(evaluate));
                    }
                }
            }

            matcher.appendTail(sb);
            return sb.toString();
        }
    }

    /**
     * Optional variables always count as set; required ones need a value with some non-whitespace
     * content.
     */
    public static boolean isValueSet(Variable variable) {
        String expressionValue = variable.getExpressionValue();
        return !variable.isRequired() || expressionValue != null && expressionValue.trim()
                .length() > 0;
    }
}
