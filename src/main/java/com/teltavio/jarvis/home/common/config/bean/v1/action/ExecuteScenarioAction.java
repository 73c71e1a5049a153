/*
 * Describes a call to another scenario by numeric id, with a reference text and a list of variable
 * names handed along. boot resolves the reference text through the TemplateResolver, and
 * updateReferences replaces it with the value NameLookup returns for the scenario id.
 * copyAndEvaluate copies the three fields without scope evaluation. toJson writes the id and
 * reference as quoted pairs and the list through JsonUtil.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import android.util.Log;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.JsonUtil;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.LinkedList;
import java.util.List;

public class ExecuteScenarioAction extends AbstractAction {
    public final static String ACTION_NAME = "ExecuteScenario";

    public ExecuteScenarioAction.Data getActionData() {
        return (ExecuteScenarioAction.Data) actionData;
    }

    public void setActionData(ExecuteScenarioAction.Data actionData) {
        this.actionData = actionData;
    }

    public static class Data extends AbstractData<ExecuteScenarioAction.Data> {
        private int scenarioId;
        private String refInfo;
        private List<String> withVariables;

        /**
         * Starts with an empty list, so getWithVariables and toJson see an empty list rather than
         * null unless a setter replaces it.
         */
        public Data() {
            withVariables = new LinkedList<>();
        }

        public String getRefInfo() {
            return refInfo;
        }

        public void setRefInfo(String refInfo) {
            this.refInfo = refInfo;
        }

        public int getScenarioId() {
            return scenarioId;
        }

        public void setScenarioId(int scenarioId) {
            this.scenarioId = scenarioId;
        }

        public List<String> getWithVariables() {
            return withVariables;
        }

        public void setWithVariables(List<String> withVariables) {
            this.withVariables = withVariables;
        }

        @Override
        public void boot(TemplateResolver resolver) {
            refInfo = resolver.resolve(refInfo);
        }

        @Override
        public void updateReferences(NameLookup nameLookup) {
            // The id drives the lookup, the current reference text is passed in as well, and the
            // returned value overwrites the field.
            refInfo = nameLookup.getScenarioName(scenarioId, refInfo);
        }

        @Override
        public ExecuteScenarioAction.Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            ExecuteScenarioAction.Data data = new ExecuteScenarioAction.Data();
            data.setRefInfo(getRefInfo());
            data.setScenarioId(getScenarioId());
            // The copy refers to the same list instance as this Data, so adding or removing names
            // through either one shows in both.
            data.setWithVariables(getWithVariables());

            return data;
        }

        @Override
        public String toJson() {
            String result = "\"refInfo\":\"" + refInfo + "\", \"scenarioId\":\"" + scenarioId + "\", \"withVariables\":";
            try {
                result += JsonUtil.toJson(withVariables);
            } catch (RuntimeException e) {
                Log.e(ExecuteScenarioAction.class.getSimpleName(), "toJson: ");
                result += "[ ]";
            }
            return result;
        }
    }

}
