/*
 * Logger that forwards each call to a FileLogger built for the given tag, at the matching level. A
 * new FileLogger is created per call, but the log file, sink and enabled flag it uses are static,
 * so all those instances share them.
 */
package com.teltavio.jarvis.home.common.feedback;

import android.content.Context;

public class ContextLogger implements Logger {

    /**
     * Transient because Logger is Serializable; after deserialization this field is null.
     */
    private transient Context context;

    public ContextLogger(Context context) {
        this.context = context;
    }

    @Override
    public void debug(String tag, String message) {
        new FileLogger(this.context, tag).log(FileLogger.Level.DEBUG, message);
    }

    @Override
    public void warn(String tag, String message) {
        new FileLogger(this.context, tag).log(FileLogger.Level.WARN, message);
    }

    @Override
    public void info(String tag, String message) {
        new FileLogger(this.context, tag).log(FileLogger.Level.INFO, message);
    }

    @Override
    public void error(String tag, String message) {
        new FileLogger(this.context, tag).log(FileLogger.Level.ERROR, message);
    }

    @Override
    public void error(String tag, String message, Throwable tr) {
        new FileLogger(this.context, tag).log(FileLogger.Level.ERROR, message, tr);
    }
}
