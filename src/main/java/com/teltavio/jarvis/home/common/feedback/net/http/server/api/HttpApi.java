package com.teltavio.jarvis.home.common.feedback.net.http.server.api;

import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.http.server.HttpRequestThread;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * A route of the HTTP server, called as /jarvis?action=name. A secured route needs the jKey
 * parameter to match the settings' HTTP API key.
 */
public abstract class HttpApi {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private boolean secured;
    private String name;
    private String description;
    private String examples;

    public HttpApi(boolean secured, String name, String description, String examples) {
        this.secured = secured;
        this.name = name;
        this.description = description;
        this.examples = examples;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Query suffixes, one a line, that the /api page appends to the route's link.
     */
    public String getExamples() {
        return examples;
    }

    /**
     * Whether /api lists the route: only routes with a description are listed.
     */
    public boolean isEnabled() {
        return description != null;
    }

    public static String getQueryPrefix() {
        return "jKey=" + Platform.getInstance().getSettingsProvider().getSettings().getHttpApiKey();
    }

    /**
     * Title of the pages the route answers with.
     */
    public String getHeader() {
        return description != null ? description : name;
    }

    public abstract void handle(HttpRequestThread t, String header, Socket s, InputStream is, Map<String, String> params) throws IOException;

    /**
     * True when the route may run. Otherwise answers "Invalid Http Api Key" and returns false.
     */
    public boolean checkApiKey(HttpRequestThread t, Socket s, Map<String, String> params) {
        if (!secured) {
            return true;
        }
        String key = Platform.getInstance().getSettingsProvider().getSettings().getHttpApiKey();
        if (key != null && key.equals(params.get("jKey"))) {
            return true;
        }
        sendHtml(t, s, "text/plain", "Invalid Http Api Key");
        return false;
    }

    /**
     * Sends the stream as the whole answer, then closes it.
     */
    public void sendFile(HttpRequestThread t, String contentType, Socket s, InputStream is) {
        try {
            t.sendStream(s, contentType, is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a text body (a whole HTML page, JSON or plain text) with the given content type.
     */
    public void sendHtml(HttpRequestThread t, Socket s, String contentType, String body) {
        t.sendStream(s, contentType, new ByteArrayInputStream(body.getBytes(UTF8)));
    }

    /**
     * Answers 500 with the title, the parameters and the stack trace as plain text.
     */
    public void sendError(HttpRequestThread t, Socket s, String header, Map<String, String> params, Throwable e) {
        try {
            OutputStream os = s.getOutputStream();
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, UTF8));
            pw.print(HttpRequestThread.buildServerErrorHeaders(t));
            pw.print("\r\n");
            pw.println(header);
            pw.println("Parameters: " + params);
            e.printStackTrace(pw);
            pw.flush();
            pw.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
