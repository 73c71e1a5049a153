/*
 * Holds the settings for a text-to-speech action: the text to speak and a volume level. boot
 * resolves templates in the text once. copyAndEvaluate then builds a new Data whose text has scope
 * variables substituted by ScopeContext.evaluateValue, while volume is copied unchanged. toJson
 * escapes the text with Jackson's JsonStringEncoder so that quotes in it keep the output well
 * formed.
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

public class TTSAction extends AbstractAction {
    public static final String ACTION_NAME = "TTS";

    @Override
    public Data getActionData() {
        return (Data) actionData;
    }

    public void setActionData(Data actionData) {
        this.actionData = actionData;
    }


    /**
     * volume is a primitive int, so it is 0 when the configuration omits it.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    public static class Data extends AbstractData<Data> {
        /**
         * Text to speak.
         */
        private String text;
        /**
         * The desired volume level.
         */
        private int volume;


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
            copy.setText(getText());
            copy.setVolume(getVolume());

            // Reads the field text directly; the evaluated result replaces the unevaluated copy
            // set a few lines above.
            String textToSpeak = scopeVariables.evaluateValue(logger, text);
            copy.setText(textToSpeak);

            return copy;
        }

        @Override
        public String toJson() {
            // quoteAsString escapes quotes, backslashes and control characters, e.g. say "hi"
            // becomes say \"hi\". A null text is written as null inside quotes, and volume is
            // quoted as well.
            return
                    "\"text\":\"" + (text == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(text))) + "\"," +
                    "\"volume\":\"" + volume + "\""
                    ;
        }
    }
}
