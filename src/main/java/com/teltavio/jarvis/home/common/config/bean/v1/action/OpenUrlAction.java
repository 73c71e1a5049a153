/*
 * Configures a URL to open together with a refresh interval in seconds. boot resolves the URL
 * through the TemplateResolver, and copyAndEvaluate evaluates it in the ScopeContext. The interval
 * falls back to DEFAULT_REFRESH when none was set.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class OpenUrlAction extends AbstractAction {
    public final static String ACTION_NAME = "OpenUrl";
    public static final int DEFAULT_REFRESH = 60;

    public OpenUrlAction.Data getActionData() {
        return (OpenUrlAction.Data) actionData;
    }

    public void setActionData(OpenUrlAction.Data actionData) {
        this.actionData = actionData;
    }

    public static class Data extends AbstractData<OpenUrlAction.Data> {
        private String url;
        /**
         * Boxed so that null marks an interval that was never set, which getRefreshInSeconds maps
         * to 60.
         */
        private Integer refreshInSeconds;

        public Data() {
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toJson() {
            // Writes the raw field, so an unset interval appears as "refreshInSeconds":"null" here
            // even though the getter reports 60.
            return "\"url\":\"" + url + "\", \"refreshInSeconds\":\"" + refreshInSeconds + "\"";
        }

        public int getRefreshInSeconds() {
            return refreshInSeconds == null ? DEFAULT_REFRESH : refreshInSeconds;
        }

        public void setRefreshInSeconds(int refreshInSeconds) {
            this.refreshInSeconds = refreshInSeconds;
        }

        @Override
        public void boot(TemplateResolver resolver) {
            url = resolver.resolve(url);
        }

        @Override
        public void updateReferences(NameLookup nameLookup) {

        }

        @Override
        public OpenUrlAction.Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            OpenUrlAction.Data data = new OpenUrlAction.Data();
            // Goes through the getter, so an unset interval becomes an explicit 60 in the copy,
            // and the copy's toJson shows "60".
            data.setRefreshInSeconds(getRefreshInSeconds());
            data.setUrl(scopeContext.evaluateValue(logger, getUrl()));
            return data;
        }

    }

}
