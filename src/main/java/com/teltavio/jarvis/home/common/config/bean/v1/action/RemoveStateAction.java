/*
 * Names a state to remove. boot resolves the state text in place through the TemplateResolver,
 * updateReferences does nothing, and toJson writes the state as one quoted pair.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class RemoveStateAction extends AbstractAction {
    public final static String ACTION_NAME = "RemoveState";

    /**
     * The cast holds when actionData was stored through the typed setter below.
     */
    public RemoveStateAction.Data getActionData() {
        return (Data) actionData;
    }

    public void setActionData(RemoveStateAction.Data actionData) {
        this.actionData = actionData;
    }

    public static class Data extends AbstractData<RemoveStateAction.Data> {
        private String state;

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        @Override
        public String toJson() {
            // A null state is written as the text null, giving "state":"null".
            return "\"state\":\"" + state + "\"";
        }

        @Override
        public void boot(TemplateResolver resolver) {
            // Overwrites the field, so the configured text is replaced by the resolver's result on
            // this instance.
            state = resolver.resolve(state);
        }

        @Override
        public void updateReferences(NameLookup nameLookup) {

        }

        @Override
        public RemoveStateAction.Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            return null;
        }
    }

}
