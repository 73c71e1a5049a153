/*
 * Models a kill action that takes no parameters. Its Data has no fields, so boot and
 * updateReferences do nothing. toJson gives an empty string, and copyAndEvaluate returns a new
 * empty Data.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class KillAction extends AbstractAction {
    public final static String ACTION_NAME = "Kill";

    /**
     * The cast holds when actionData was stored through the typed setter below.
     */
    public KillAction.Data getActionData() {
        return (KillAction.Data) actionData;
    }

    public void setActionData(KillAction.Data actionData) {
        this.actionData = actionData;
    }

    public static class Data extends AbstractData<KillAction.Data> {

        @Override
        public String toJson() {
            // Returns no pairs, as there are no fields to serialise.
            return "";
        }

        @Override
        public void boot(TemplateResolver resolver) {

        }

        @Override
        public void updateReferences(NameLookup nameLookup) {

        }

        @Override
        public KillAction.Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            return new Data();
        }
    }

}
