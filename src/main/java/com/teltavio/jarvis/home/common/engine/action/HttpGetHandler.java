/*
 * Performs an HTTP GET through the listener. The URL and basic-authentication fields are evaluated
 * against the scope first, and the timeout, in seconds, comes from the global settings rather than
 * from the action. It returns null even when waitForResult is set, and is allowed in the free
 * edition.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.HttpGetAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class HttpGetHandler extends BaseActionHandler {
    private HttpGetAction httpGetAction;

    public HttpGetHandler(HttpGetAction httpGetActionIn) {
        super(httpGetActionIn,true);
        this.httpGetAction = httpGetActionIn;
    }

    @Override
    public Object runAction(Logger logger, ScopeContext scopeContext, EngineListener listener) {
        final HttpGetAction.Data data =  httpGetAction.getActionData().copyAndEvaluate(logger, scopeContext);
        // Without basic-authentication data both user and pwd are null, which the listener
        // receives as "no credentials".
        final String user = data.getBasicAuthenticationData() == null ? null  : data.getBasicAuthenticationData().getUser();
        final String pwd = data.getBasicAuthenticationData() == null ? null  : data.getBasicAuthenticationData().getPassword();
        final int timeoutInSecond = scopeContext.getGlobalContext().getConfig().getSettings().getHttpTimeout();
        listener.httpGet(logger, data.getUrl(), user, pwd, data.isWaitForResult(), timeoutInSecond);
        return null;
    }

}
