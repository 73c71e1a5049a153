/*
 * Holds the settings for an action that assigns a value to a named script variable. Loading calls
 * boot, which resolves templates in both strings once. At run time copyAndEvaluate builds a fresh
 * Data whose newValue is the result of evaluating the stored expression in the current scope, so
 * the configured instance is left unchanged. toJson writes the two fields as bare JSON members,
 * without enclosing braces.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.engine.util.exprEvaluator.ExpressionEvaluator;
import com.teltavio.jarvis.home.common.feedback.Logger;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

public class SetVariableAction extends AbstractAction {
    public static final String ACTION_NAME = "SetVariable";

    @Override
    public Data getActionData() {
        // The cast assumes actionData was stored through setActionData with this class's Data, or
        // is null; data of any other type throws ClassCastException here.
        return (Data) actionData;
    }

    public void setActionData(Data actionData) {
        this.actionData = actionData;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    public static class Data extends AbstractData<Data> {
        /**
         * Name of the variable to be set.
         */
        private String variableName;
        /**
         * New value of the variable to be set.
         */
        private String newValue;

        @Override
        public String toJson() {
            // Values are inserted as they are, so a null field appears as the text null inside
            // quotes.
            return
                    "\"newValue\":\"" + newValue + "\", \"variableName\":\"" + variableName +
                    "\"";
        }

        @Override
        public void boot(TemplateResolver myResolver) {
            // Resolution happens at boot, so the expression evaluated later sees the resolved text
            // rather than the template.
            variableName = myResolver.resolve(variableName);
            newValue = myResolver.resolve(newValue);
        }

        @Override
        public void updateReferences(NameLookup lookup) {
            // No references.
        }

        @Override
        public Data copyAndEvaluate(Logger logger, ScopeContext scopeVariables) {
            Data copy = new Data();
            copy.setVariableName(getVariableName());
            // A null newValue is carried into the copy as null and is not evaluated.
            if (getNewValue() != null) {
                // Evaluate the new value as an expression in the current scope.
                Object newVal = ExpressionEvaluator.create().evaluate(logger, getNewValue(), scopeVariables);
                // A null result is logged and replaced by an empty string, so the toString call
                // below has an object to work on.
                if (newVal == null) {
                    logger.error("VariableAction", "The expression: " + getNewValue() + " returns null!!");
                    newVal = "";
                }
                // The value is stored in text form, e.g. an Integer result 5 becomes "5".
                copy.setNewValue(newVal.toString());
            } else {
                copy.setNewValue(null);
            }
            return copy;

        }
    }
}
