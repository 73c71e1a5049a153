/*
 * Performs an HTTP POST through the listener. URL, credentials, headers and body come from a copy
 * of the action data evaluated against the scope, and the timeout, in seconds, comes from the
 * global settings. It returns null and is allowed in the free edition.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.HttpPostAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class HttpPostHandler extends BaseActionHandler {
    private HttpPostAction httpPostAction;

    public HttpPostHandler(HttpPostAction httpPostActionIn) {
        super(httpPostActionIn,true);
        this.httpPostAction = httpPostActionIn;
    }

    @Override
    public Object runAction(Logger logger, ScopeContext scopeContext, EngineListener listener) {
        final HttpPostAction.Data data = httpPostAction.getActionData();
        final HttpPostAction.Data copy = data.copyAndEvaluate(logger, scopeContext);
        final String user = copy.getBasicAuthenticationData() == null ? null  : copy.getBasicAuthenticationData().getUser();
        final String pwd = copy.getBasicAuthenticationData() == null ? null  : copy.getBasicAuthenticationData().getPassword();
        final int timeoutInSecond = scopeContext.getGlobalContext().getConfig().getSettings().getHttpTimeout();
        // waitForResult is read from the original, unevaluated data, while every other request
        // field comes from the evaluated copy.
        listener.httpPost(logger, copy.getUrl(), user, pwd, copy.getHeaderProperties(), copy.getContent(), data.isWaitForResult(), timeoutInSecond);
        return null;
    }

}
