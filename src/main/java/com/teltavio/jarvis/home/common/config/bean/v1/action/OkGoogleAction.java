/*
 * Holds one integer delay for this action. boot and updateReferences do nothing with it.
 * copyAndEvaluate copies the number into a new Data unchanged, and toJson writes it as a quoted
 * pair.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class OkGoogleAction extends AbstractAction {
    public final static String ACTION_NAME = "OkGoogle";

    /**
     * The cast holds when actionData was stored through the typed setter below.
     */
    public OkGoogleAction.Data getActionData() {
        return (Data) actionData;
    }

    public void setActionData(OkGoogleAction.Data actionData) {
        this.actionData = actionData;
    }

    public static class Data extends AbstractData<OkGoogleAction.Data> {
        /**
         * Is 0 when never set, as for any unset int field.
         */
        private int delayForJarvisRestart;

        public int getDelayForJarvisRestart() {
            return delayForJarvisRestart;
        }

        public void setDelayForJarvisRestart(int delayForJarvisRestart) {
            this.delayForJarvisRestart = delayForJarvisRestart;
        }

        @Override
        public String toJson() {
            // The number is quoted, so a delay of 5 becomes "delayForJarvisRestart":"5".
            return "\"delayForJarvisRestart\":\"" + delayForJarvisRestart + "\"";
        }

        @Override
        public void boot(TemplateResolver resolver) {

        }

        @Override
        public void updateReferences(NameLookup nameLookup) {

        }

        @Override
        public OkGoogleAction.Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            OkGoogleAction.Data data = new OkGoogleAction.Data();
            data.setDelayForJarvisRestart(getDelayForJarvisRestart());
            return data;
        }
    }

}
