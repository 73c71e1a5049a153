/*
 * Base class for API routes. A subclass implements the three-argument handle, which builds an
 * HttpResponse. The socket-level handle calls it, sends an error answer if it throws, and
 * otherwise writes the response according to its type: a download with an attachment header, a
 * file stream, or an HTML string. isEnabled combines this class's own flag with the parent's
 * check.
 */
package com.teltavio.jarvis.home.common.feedback.net.http.server.api;

import com.teltavio.jarvis.home.common.http.server.HttpRequestThread;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Map;

/**
 * A route that builds an HttpResponse; the handler writes it. Anything thrown becomes an error
 * answer.
 */
public abstract class HttpActionHandler extends HttpApi {

    private boolean enabled;

    public HttpActionHandler(boolean secured, String name) {
        this(secured, name, null, null);
    }

    public HttpActionHandler(boolean secured, String name, String description, String examples) {
        this(secured, true, name, description, examples);
    }

    /**
     * @param enabled false keeps the route off the /api page even with a description
     */
    public HttpActionHandler(boolean secured, boolean enabled, String name, String description, String examples) {
        super(secured, name, description, examples);
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        // Both this class's flag and the parent's check must allow the route.
        return enabled && super.isEnabled();
    }

    public abstract HttpResponse handle(String header, InputStream is, Map<String, String> params) throws Exception;

    @Override
    public void handle(HttpRequestThread t, String header, Socket s, InputStream is, Map<String, String> params) throws IOException {
        HttpResponse response;
        try {
            response = handle(header, is, params);
        } catch (Throwable e) {
            // Errors too: some routes throw IllegalAccessError
            sendError(t, s, getHeader(), params, e);
            return;
        }
        // FileDownloadResponse extends FileResponse, so it must be tested first. In the other
        // order, downloads would be sent inline without the attachment header.
        if (response instanceof FileDownloadResponse) {
            sendDownload(t, s, (FileDownloadResponse) response);
        } else if (response instanceof FileResponse) {
            sendFile(t, response.getContentType(), s, ((FileResponse) response).getBody());
        } else {
            // Every other response has its body cast to String, so a response with any other kind
            // of body throws ClassCastException here.
            sendHtml(t, s, response.getContentType(), (String) response.getBody());
        }
    }

    private void sendDownload(HttpRequestThread t, Socket s, FileDownloadResponse response) throws IOException {
        InputStream in = response.getBody();
        try {
            BufferedOutputStream out = new BufferedOutputStream(s.getOutputStream());
            // Writes the standard headers, then Content-Disposition, then the blank line that ends
            // the headers. The extra header must come before that blank line.
            out.write(HttpRequestThread.buildHeaders(t, response.getContentType()).getBytes("UTF-8"));
            out.write(("Content-Disposition: attachment; filename=\"" + response.getFileName() + "\"\r\n").getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
            // The file bytes are copied after the headers; the input stream is closed in the
            // finally block even if writing fails.
            t.pipe(out, in);
        } finally {
            in.close();
        }
    }
}
