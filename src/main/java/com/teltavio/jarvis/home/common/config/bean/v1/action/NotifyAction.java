/*
 * Configures a notification with a title, an optional body and an optional vibration schema. boot
 * resolves title and body in place through the TemplateResolver, and copyAndEvaluate evaluates
 * those two in the ScopeContext into a new Data. The vibration schema passes through both steps
 * unchanged. toJson writes the title and adds body and schema when they are non-null.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class NotifyAction extends AbstractAction {
    public final static String ACTION_NAME = "Notify";

    public NotifyAction.Data getActionData() {
        return (NotifyAction.Data) actionData;
    }

    public void setActionData(NotifyAction.Data actionData) {
        this.actionData = actionData;
    }

    public static class Data extends AbstractData<NotifyAction.Data> {
        private String title;
        private String body;
        private String vibrationSchema;

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getVibrationSchema() {
            return vibrationSchema;
        }

        public void setVibrationSchema(String vibrationSchema) {
            this.vibrationSchema = vibrationSchema;
        }

        @Override
        public void boot(TemplateResolver resolver) {
            title = resolver.resolve(title);
            body = resolver.resolve(body);
        }

        @Override
        public void updateReferences(NameLookup nameLookup) {

        }

        @Override
        public NotifyAction.Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            NotifyAction.Data data = new NotifyAction.Data();
            data.setTitle(scopeContext.evaluateValue(logger, getTitle()));
            data.setBody(scopeContext.evaluateValue(logger, getBody()));
            // Copied verbatim with no scope evaluation, matching boot, which also leaves it
            // untouched.
            data.setVibrationSchema(getVibrationSchema());

            return data;
        }

        @Override
        public String toJson() {
            // The title is written even when null, as "title":"null". With title X, body Hi and no
            // schema, the result is "title":"X", "body":"Hi".
            return "\"title\":\"" + title + "\"" +
                    (body == null ? "" : ", \"body\":\"" + body + "\"") +
                    (vibrationSchema == null ? "" : ", \"vibrationSchema\":\"" + vibrationSchema + "\"");
        }
    }

}
