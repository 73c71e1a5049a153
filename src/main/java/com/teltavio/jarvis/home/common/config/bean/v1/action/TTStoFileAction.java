/*
 * Holds the settings for an action that renders text to speech into a file; the only setting is
 * the text. boot resolves templates in it once. copyAndEvaluate builds a new Data with scope
 * variables substituted by ScopeContext.evaluateValue. toJson writes the text escaped through
 * JsonStringEncoder.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

public class TTStoFileAction extends AbstractAction {
    public static final String ACTION_NAME = "TTStoFileAction";

    @Override
    public Data getActionData() {
        return (Data) actionData;
    }

    public void setActionData(Data actionData) {
        this.actionData = actionData;
    }


    /**
     * Unlike the speaking action, this Data has no volume field; text is the only state.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    public static class Data extends AbstractData<Data> {
        /**
         * Text to speak.
         */
        private String text;


        @Override
        public void boot(TemplateResolver myResolver) {
            text = myResolver.resolve(text);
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
            // Evaluation reads the text as left by boot, so template resolution has already been
            // applied before scope variables are substituted.
            String textToSpeak = scopeVariables.evaluateValue(logger, getText());
            copy.setText(textToSpeak);

            return copy;
        }

        @Override
        public String toJson() {
            return
                    "\"text\":\"" + (text == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(text))) + "\""
                    ;
        }
    }
}
