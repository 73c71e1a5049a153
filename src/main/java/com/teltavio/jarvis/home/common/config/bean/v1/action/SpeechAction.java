/*
 * Holds the settings for an action that runs a Speech element, identified by the int speechId,
 * with refInfo as a readable name. boot resolves templates in refInfo. updateReferences then
 * replaces refInfo with the name the lookup gives for the id. copyAndEvaluate returns a plain copy
 * of both fields, because nothing here depends on scope variables.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

public class SpeechAction extends AbstractAction {
    public static final String ACTION_NAME = "Speech";

    @Override
    public Data getActionData() {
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
         * The name id of an Speech element to be executed.
         */
        private int speechId;
        /**
         * A name to refer to the Action.
         */
        private String refInfo;

        @Override
        public String toJson() {
            // The int id is written inside quotes like the text field, e.g. 3 gives
            // "speechId":"3".
            return "\"refInfo\":\"" + refInfo + "\", " +
                    "\"speechId\":\"" + speechId +
                    "\"";

        }


        @Override
        public void boot(TemplateResolver myResolver) {
            refInfo = myResolver.resolve(refInfo);
        }

        @Override
        public void updateReferences(NameLookup lookup) {
            // The current refInfo is passed along with the id; how an unknown id is handled is up
            // to NameLookup.
            refInfo = lookup.getSpeechName(speechId, this.refInfo);
        }


        @Override
        public Data copyAndEvaluate(Logger logger, ScopeContext scopeVariables) {
            Data copy = new Data();
            copy.setSpeechId(getSpeechId());
            copy.setRefInfo(getRefInfo());
            return copy;
        }
    }
}
