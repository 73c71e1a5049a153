/*
 * Extends the GET configuration with header properties and a request body for a POST request. boot
 * resolves the inherited URL plus both new strings through the TemplateResolver. copyAndEvaluate
 * repeats the parent's URL and BASIC credential handling, then evaluates the headers and body in
 * the ScopeContext. toJson appends the two new pairs to the parent's output when they are
 * non-null.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.SilentLogger;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class HttpPostAction extends AbstractAction {
    public final static String ACTION_NAME = "HttpPost";

    public Data getActionData() {
        return (Data) actionData;
    }

    public void setActionData(Data actionData) {
        this.actionData = actionData;
    }

    /**
     * url and waitForResult are the parent's fields.
     */
    public static class Data extends HttpGetAction.Data {
        private String headerProperties;
        private String content;

        @Override
        public String toJson() {
            // Adds headerProperties and content to the parent's pairs only when they are set.
            return super.toJson() + (headerProperties == null ? "" : ", \"headerProperties\":\"" + headerProperties + "\"")
                    + (content == null ? "" : ", \"content\":\"" + content + "\"");
        }

        public String getHeaderProperties() {
            return headerProperties;
        }

        public void setHeaderProperties(String headerProperties) {
            this.headerProperties = headerProperties;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @Override
        public void boot(TemplateResolver resolver) {
            // The parent's url field is private, so it is read and written through the inherited
            // accessors. This override replaces the parent's boot, which is not called.
            setUrl(resolver.resolve(getUrl()));
            headerProperties = resolver.resolve(headerProperties);
            content = resolver.resolve(content);
        }

        @Override
        public void updateReferences(NameLookup nameLookup) {

        }

        @Override
        public Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            // Builds this subclass directly, because super.copyAndEvaluate would create a parent
            // Data without header and content fields; that is why the URL and credential steps are
            // repeated here.
            Data data = new Data();
            data.setWaitForResult(isWaitForResult());
            data.setUseAuthentication(getUseAuthentication());

            data.setUrl(scopeContext.evaluateValue(logger, getUrl()));
            // Same rule as the parent: BASIC must match exactly, and basicAuthenticationData must
            // be present for that mode.
            if((getUseAuthentication() != null) && (getUseAuthentication().equals("BASIC"))) {
                HttpGetAction.BasicAuthenticationData basicAuthenticationData = new HttpGetAction.BasicAuthenticationData();
                data.setBasicAuthenticationData(basicAuthenticationData);
                basicAuthenticationData.setUser(scopeContext.evaluateValue(logger, getBasicAuthenticationData().getUser()));
                // As in the parent, the password is evaluated with a fresh SilentLogger rather
                // than the passed logger.
                basicAuthenticationData.setPassword(scopeContext.evaluateValue(new SilentLogger(), getBasicAuthenticationData().getPassword()));
            }
            data.setHeaderProperties(scopeContext.evaluateValue(logger, getHeaderProperties()));
            data.setContent(scopeContext.evaluateValue(logger, getContent()));

            return data;
        }
    }

}
