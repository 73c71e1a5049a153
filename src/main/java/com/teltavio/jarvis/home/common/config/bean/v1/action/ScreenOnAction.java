/*
 * Models a screen-on action that carries no parameters. Its Data is empty, so boot and
 * updateReferences have nothing to change. toJson yields an empty string, and copyAndEvaluate
 * creates a new empty Data.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class ScreenOnAction extends AbstractAction {
    public final static String ACTION_NAME = "ScreenOn";

    /**
     * The cast holds when actionData was stored through the typed setter below.
     */
    public ScreenOnAction.Data getActionData() {
        return (Data) actionData;
    }

    public void setActionData(ScreenOnAction.Data actionData) {
        this.actionData = actionData;
    }

    public static class Data extends AbstractData<ScreenOnAction.Data> {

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
        public ScreenOnAction.Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            // Returns a new object rather than this one, so the caller receives its own instance.
            return new Data();
        }
    }

}
