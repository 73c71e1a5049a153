/*
 * Models a voice-recognition start action that takes no parameters. Its Data holds no fields, so
 * boot and updateReferences do nothing. toJson contributes an empty string, and copyAndEvaluate
 * returns a fresh empty Data.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class ForceVoiceRecognitionStartAction extends AbstractAction {
    public final static String ACTION_NAME = "ForceVoiceRecognitionStart";

    /**
     * Installs an empty Data up front, so getActionData returns a non-null value on a newly built
     * action without any setter call.
     */
    public ForceVoiceRecognitionStartAction() {
        setActionData(new Data());
    }

    public Data getActionData() {
        return (Data) actionData;
    }

    public void setActionData(Data actionData) {
        this.actionData = actionData;
    }

    public static class Data extends AbstractData<Data> {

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
        public Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            return new Data();
        }
    }

}
