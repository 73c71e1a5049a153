/*
 * Holds the data of an action that stops voice recognition, with no settings. With an empty Data,
 * toJson yields an empty string, boot and updateReferences do nothing, and copyAndEvaluate returns
 * a freshly created empty instance.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

import lombok.NoArgsConstructor;

public class VoiceRecognitionStopAction extends AbstractAction {
    public static final String ACTION_NAME = "VoiceRecognitionStop";

    @Override
    public Data getActionData() {
        // Returns null when nothing has been set; data of another type fails the cast.
        return (Data) actionData;
    }

    public void setActionData(Data actionData) {
        this.actionData = actionData;
    }

    @NoArgsConstructor
    public static class Data extends AbstractAction.AbstractData<Data> {

        @Override
        public String toJson() {
            // No fields, so the fragment has no members.
            return "";

        }


        @Override
        public void boot(TemplateResolver myResolver) {

        }

        @Override
        public void updateReferences(NameLookup lookup) {
            // No references.
        }

        /**
         * Copy and evaluate script variables by implementing this method.
         */
        @Override
        public Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            return new Data();

        }
    }
}
