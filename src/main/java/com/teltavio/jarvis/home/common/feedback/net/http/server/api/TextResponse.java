/*
 * Wraps a text string as an HttpResponse: getBody returns it unchanged, and the content type is
 * the fixed text/plain.
 */
package com.teltavio.jarvis.home.common.feedback.net.http.server.api;

public class TextResponse extends HttpResponse {

    private String text;

    public TextResponse(String text) {
        this.text = text;
    }

    @Override
    public String getContentType() {
        return "text/plain";
    }

    @Override
    public String getBody() {
        return text;
    }
}
