/*
 * An HTML response whose page is built again on each getBody call. HttpActionHandler casts that
 * body to String before sending it.
 */
package com.teltavio.jarvis.home.common.feedback.net.http.server.api;

import com.teltavio.jarvis.home.common.http.server.HttpRequestThread;

public class HtmlResponse extends HttpResponse {

    private String header;
    private String body;

    public HtmlResponse(String header, String body) {
        this.header = header;
        this.body = body;
    }

    @Override
    public String getContentType() {
        return "text/html";
    }

    /**
     * The whole page: the header as its title, then the body.
     */
    @Override
    public String getBody() {
        return HttpRequestThread.buildHtmlPage(header, body);
    }
}
