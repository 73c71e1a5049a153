/*
 * Names a state to set. boot resolves the state text in place through the TemplateResolver.
 * copyAndEvaluate copies that text into a new Data without evaluating it in the ScopeContext, and
 * toJson writes it as one quoted pair.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class SetStateAction extends AbstractAction {
    public final static String ACTION_NAME = "SetState";

    public SetStateAction.Data getActionData() {
        // The cast holds when actionData was stored through the typed setter below.
        return (Data) actionData;
    }

    public void setActionData(SetStateAction.Data actionData) {
        this.actionData = actionData;
    }

    public static class Data extends AbstractData<SetStateAction.Data> {
        private String state;

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        @Override
        public String toJson() {
            // A null state is written as "state":"null".
            return "\"state\":\"" + state + "\"";
        }

        @Override
        public void boot(TemplateResolver resolver) {
            // Overwrites the field on this instance, so copies made afterwards carry the resolved
            // text.
            state = resolver.resolve(state);
        }

        @Override
        public void updateReferences(NameLookup nameLookup) {

        }

        @Override
        public SetStateAction.Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            SetStateAction.Data data = new SetStateAction.Data();
            data.setState(getState());
            return data;
        }
    }

}
