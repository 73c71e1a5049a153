/*
 * Models a refresh-last-location action with no parameters. Its Data holds no fields, so boot and
 * updateReferences do nothing. toJson returns an empty string, and copyAndEvaluate returns a new
 * empty Data rather than this instance.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class RefreshLastLocationAction extends AbstractAction {
    public final static String ACTION_NAME = "RefreshLastLocation";

    /**
     * The cast holds when actionData was stored through the typed setter below.
     */
    public RefreshLastLocationAction.Data getActionData() {
        return (RefreshLastLocationAction.Data) actionData;
    }

    public void setActionData(RefreshLastLocationAction.Data actionData) {
        this.actionData = actionData;
    }

    public static class Data extends AbstractData<RefreshLastLocationAction.Data> {

        @Override
        public String toJson() {
            return "";
        }

        @Override
        public void boot(TemplateResolver resolver) {

        }

        @Override
        public void updateReferences(NameLookup nameLookup) {

        }

        @Override
        public RefreshLastLocationAction.Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            // A new instance is returned even though there is no state to copy, so the original
            // and the copy never share a Data object.
            return new RefreshLastLocationAction.Data();
        }

    }

}
