package com.teltavio.jarvis.home.common.feedback.net.http.server.api;

import java.io.InputStream;

/**
 * A file the browser saves under its file name instead of showing it.
 */
public class FileDownloadResponse extends FileResponse {

    public FileDownloadResponse(String fileName, InputStream stream) {
        super(fileName, stream);
    }

    @Override
    public String getContentType() {
        return "application/octet-stream";
    }
}
