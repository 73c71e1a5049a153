package com.teltavio.jarvis.home.common.feedback.net.http.server.api;

/**
 * What an HttpActionHandler answers: a String body, or an InputStream for files.
 */
public abstract class HttpResponse {

    public abstract String getContentType();

    public abstract Object getBody();
}
