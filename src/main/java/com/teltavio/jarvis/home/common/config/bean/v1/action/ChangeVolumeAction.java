/*
 * Holds one integer volume as the configuration of a change-volume action. Nothing is resolved at
 * boot or evaluated against the scope. copyAndEvaluate passes the number through unchanged, and
 * toJson writes it as a quoted pair.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class ChangeVolumeAction extends AbstractAction {
    public final static String ACTION_NAME = "ChangeVolume";

    /**
     * The cast succeeds when actionData was stored through the typed setter below.
     */
    public ChangeVolumeAction.Data getActionData() {
        return (Data) actionData;
    }

    public void setActionData(ChangeVolumeAction.Data actionData) {
        this.actionData = actionData;
    }

    /**
     * Extends the raw AbstractData, so copyAndEvaluate is declared to return AbstractData rather
     * than this Data type.
     */
    public static class Data extends AbstractData {
        private int volume;

        public int getVolume() {
            return volume;
        }

        public void setVolume(int volume) {
            this.volume = volume;
        }

        @Override
        public void boot(TemplateResolver resolver) {

        }

        @Override
        public void updateReferences(NameLookup nameLookup) {

        }

        @Override
        public AbstractData copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            ChangeVolumeAction.Data data = new ChangeVolumeAction.Data();
            data.setVolume(getVolume());
            return data;
        }

        @Override
        public String toJson() {
            // Emits a bare pair with no enclosing braces and quotes the number, so a volume of 7
            // gives "volume":"7".
            return "\"volume\":\"" + volume + "\"";
        }
    }

}
