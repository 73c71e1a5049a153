/*
 * Wraps a JSON string as an HttpResponse: getBody returns it unchanged, and the content type is
 * the fixed application/json.
 */
package com.teltavio.jarvis.home.common.feedback.net.http.server.api;

public class JsonResponse extends HttpResponse {

    private String json;

    public JsonResponse(String json) {
        this.json = json;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getBody() {
        return json;
    }
}
