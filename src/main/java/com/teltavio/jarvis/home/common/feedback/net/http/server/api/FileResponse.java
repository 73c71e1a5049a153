/*
 * An HTTP response that streams a file, with its content type taken from the file name.
 * HttpActionHandler writes the body stream to the socket.
 */
package com.teltavio.jarvis.home.common.feedback.net.http.server.api;

import com.teltavio.jarvis.home.common.http.server.HttpRequestThread;

import java.io.InputStream;

public class FileResponse extends HttpResponse {

    private String fileName;
    /**
     * This class never closes the stream; HttpActionHandler.sendDownload closes it for downloads.
     */
    private InputStream stream;

    public FileResponse(String fileName, InputStream stream) {
        this.fileName = fileName;
        this.stream = stream;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The type guessed from the file name.
     */
    @Override
    public String getContentType() {
        return HttpRequestThread.guessMimeType(fileName);
    }

    @Override
    public InputStream getBody() {
        return stream;
    }
}
