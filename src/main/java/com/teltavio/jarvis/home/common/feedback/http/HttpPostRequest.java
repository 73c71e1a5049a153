/*
 * Sends a POST with a UTF-8 body. It reuses the GET flow of HttpTextRequest by overriding
 * configure, which sets the method and extra headers, and writeBody, which readResponse calls
 * before reading the reply.
 */
package com.teltavio.jarvis.home.common.feedback.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;

public class HttpPostRequest extends HttpTextRequest {
    private static final String logTag = HttpPostRequest.class.getSimpleName();
    private String headers;
    private String body;

    public HttpPostRequest(String rawUrl, int timeoutMillis, String username, String password, String headers, String body) throws MalformedURLException {
        super(rawUrl, timeoutMillis, username, password);
        this.headers = headers;
        this.body = body;
    }

    @Override
    public void configure(HttpURLConnection urlConnection) throws ProtocolException {
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("charset", "UTF-8");
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);

        // One "name=value" header per line
        if (headers != null) {
            // Each header line splits at its first '=': "X-Key=a=b" sets header X-Key to "a=b",
            // and a line with no '=' is skipped.
            for (String header : headers.split("\n")) {
                int equalsPos = header.indexOf("=");
                if (equalsPos != -1) {
                    urlConnection.setRequestProperty(header.substring(0, equalsPos), header.substring(equalsPos+1));
                }
            }
        }
    }

    @Override
    protected void writeBody(HttpURLConnection urlConnection) throws IOException {
        // try-with-resources closes the output stream, which finishes the request body before the
        // response is read.
        try (BufferedOutputStream wr = new BufferedOutputStream(urlConnection.getOutputStream())) {
            wr.write(body.getBytes("UTF-8"));
            wr.flush();
        }
    }
}
