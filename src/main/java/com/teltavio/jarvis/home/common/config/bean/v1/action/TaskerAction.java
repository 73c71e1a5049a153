/*
 * Holds the settings for an action that runs a named task with string parameters and an option to
 * wait for its result. The parameters live in VariablesMap. Jackson fills and writes this map as
 * flat key/value members through its any-setter and any-getter, and it can also be built from a
 * JSON string. boot resolves templates in the task name and in every parameter key and value.
 * copyAndEvaluate then substitutes scope variables into the values only. toJson embeds the map's
 * toString text.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.feedback.JsonUtil;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

public class TaskerAction extends AbstractAction {
    public static final String ACTION_NAME = "Tasker";

    @Override
    public Data getActionData() {
        return (Data) actionData;
    }

    public void setActionData(Data actionData) {
        this.actionData = actionData;
    }


    /**
     * With Jackson root wrapping enabled, the map sits under a params member. Each unknown JSON
     * member goes to add, e.g. {"a":"1"} yields the entry a to 1, and getVariablesMap writes the
     * entries back out as members.
     */
    @JsonRootName("params")
    public static class VariablesMap {
        /**
         * A HashMap, so entry order in iteration and toString is unspecified, and a repeated key
         * keeps the last value put.
         */
        private HashMap<String, String> variables = new HashMap<>();

        public VariablesMap(){}

        public VariablesMap(String newVariables) {
            // Null or empty text leaves the map empty instead of attempting a parse.
            if (newVariables == null || newVariables.length() == 0)
                return;

            try {
                // The parsed map replaces the initial empty one; a parse error is rethrown as
                // IllegalArgumentException wrapping the IOException.
                variables = JsonUtil.parseVariables(newVariables).variables();
            } catch (IOException e) {
                e.printStackTrace();
                throw new IllegalArgumentException(e);
            }
        }

        @JsonAnySetter
        public void add(String key, String value) {
            variables.put(key, value);
        }

        @JsonAnyGetter
        public Map<String, String> getVariablesMap() {
            // Returns the live map, so changes made through it alter this instance.
            return variables;
        }

        @Override
        public String toString(){
            return variables.toString();
        }
    }


    /**
     * params starts as an empty map, so boot and copyAndEvaluate can iterate it without a null
     * check unless setParams is given null.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    public static class Data extends AbstractData<Data> {
        /**
         * Name of the task to run in Tasker.
         */
        private String taskName;
        /**
         * List of Variables needed for the task
         */
        private VariablesMap params = new VariablesMap();
        /**
         * Set to true to wait for the result of the task.
         */
        private boolean waitForResult;


        @Override
        public void boot(TemplateResolver myResolver) {
            // Both keys and values are resolved into a new map.
            taskName = myResolver.resolve(taskName);
            // A new map is filled rather than editing the one being iterated. Keys that resolve to
            // the same text collapse into one entry, and the later one in iteration order wins.
            VariablesMap result = new VariablesMap();
            for (Map.Entry<String, String> item : params.getVariablesMap().entrySet()) {
                result.add(myResolver.resolve(item.getKey()), myResolver.resolve(item.getValue()));
            }
            params = result;
        }

        @Override
        public void updateReferences(NameLookup lookup) {
            // nothing.
        }

        /**
         * Copy the action and evaluate eventual variables.
         */
        @Override
        public Data copyAndEvaluate(Logger logger, ScopeContext scopeVariables) {
            Data copy = new Data();
            VariablesMap evaluatedParams = new VariablesMap();
            for (Map.Entry<String, String> item : getParams().getVariablesMap().entrySet()) {
                // Only values are evaluated; keys keep the form boot left them in, e.g. an entry
                // count to a value containing a variable keeps the key count and gets the
                // substituted text.
                String value = scopeVariables.evaluateValue(logger, item.getValue());
                evaluatedParams.add(item.getKey(), value);
            }
            copy.setTaskName(getTaskName());
            copy.setWaitForResult(isWaitForResult());
            copy.setParams(evaluatedParams);

            return copy;
        }

        @Override
        public String toJson() {
            // params is written through VariablesMap.toString, which gives the HashMap form such
            // as {a=1, b=2} inside quotes, so it is a string rather than a nested JSON object.
            return "\"taskName\":\"" + taskName + "\"," +
                    "\"params\":\"" + params + "\", " +
                    "\"waitForResult\":\"" + waitForResult + "\""
                    ;
        }
    }
}
