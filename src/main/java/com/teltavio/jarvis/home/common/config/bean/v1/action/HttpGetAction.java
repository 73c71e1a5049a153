/*
 * Configures an HTTP GET request: a URL, a flag for waiting on the result, and an optional
 * authentication mode with user and password. boot resolves the URL in place through the
 * TemplateResolver. copyAndEvaluate builds a new Data whose URL is evaluated in the ScopeContext,
 * and for the BASIC mode the user and password are evaluated as well. toJson writes the URL and
 * flag, and adds the mode and user name when they are set.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.SilentLogger;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class HttpGetAction extends AbstractAction {
    public final static String ACTION_NAME = "HttpGet";

    public Data getActionData() {
        return (Data) actionData;
    }

    public void setActionData(Data actionData) {
        this.actionData = actionData;
    }

    /**
     * Plain holder for a user name and password; the outer Data reads user directly in toJson.
     */
    public static class BasicAuthenticationData {
        private String user;
        private String password;

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    public static class Data extends AbstractData<Data> {
        private String url;
        private boolean waitForResult;
        /**
         * Compared against the exact text BASIC in copyAndEvaluate. Any other value, including
         * null or a different letter case, leaves the copy without credentials.
         */
        private String useAuthentication;
        private BasicAuthenticationData basicAuthenticationData;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean isWaitForResult() {
            return waitForResult;
        }

        public void setWaitForResult(boolean waitForResult) {
            this.waitForResult = waitForResult;
        }

        @Override
        public String toJson() {
            // toJson writes no password. With mode BASIC and user admin, the tail is ,
            // "useAuthentication":"BASIC", "user":"admin".
            return "\"url\":\"" + url + "\", " +
                    "\"waitForResult\":\"" + waitForResult + "\"" +
                    (useAuthentication == null ? "" : ", \"useAuthentication\":\"" + useAuthentication + "\"") +
                    (basicAuthenticationData == null ? "" : ", \"user\":\"" + basicAuthenticationData.user + "\"");
        }

        public String getUseAuthentication() {
            return useAuthentication;
        }

        public void setUseAuthentication(String useAuthentication) {
            this.useAuthentication = useAuthentication;
        }

        public BasicAuthenticationData getBasicAuthenticationData() {
            return basicAuthenticationData;
        }

        public void setBasicAuthenticationData(BasicAuthenticationData basicAuthenticationData) {
            this.basicAuthenticationData = basicAuthenticationData;
        }

        @Override
        public void boot(TemplateResolver resolver) {
            url = resolver.resolve(url);
        }

        @Override
        public void updateReferences(NameLookup nameLookup) {

        }

        @Override
        public Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            Data data = new Data();
            data.setUseAuthentication(getUseAuthentication());
            data.setWaitForResult(isWaitForResult());
            data.setUrl(scopeContext.evaluateValue(logger, getUrl()));
            // Requires basicAuthenticationData to be set whenever the mode is BASIC, since its
            // getters are called without a null check.
            if((getUseAuthentication() != null) && (getUseAuthentication().equals("BASIC"))) {
                BasicAuthenticationData basicAuthenticationData = new BasicAuthenticationData();
                data.setBasicAuthenticationData(basicAuthenticationData);
                basicAuthenticationData.setUser(scopeContext.evaluateValue(logger, getBasicAuthenticationData().getUser()));
                // The password is evaluated with a new SilentLogger instead of the logger passed
                // in, so messages from evaluating it go to that SilentLogger.
                basicAuthenticationData.setPassword(scopeContext.evaluateValue(new SilentLogger(), getBasicAuthenticationData().getPassword()));
            }
            return data;
        }
    }

}
