package com.teltavio.jarvis.home.common.service.util;

import android.util.Log;

import com.teltavio.jarvis.home.common.feedback.FileLogger;
import com.teltavio.jarvis.home.common.feedback.Logger;

/**
 * Keeps every log line as HTML spans in one buffer and also forwards it to the Android log. Colour
 * marks the level: black for info, red for error, orange for warn, grey for debug.
 */
public class HtmlLogger implements Logger {
    private final Object lock = new Object();
    private final StringBuffer htmlLog = new StringBuffer();

    public String getHtmlLog() {
        return this.htmlLog.toString();
    }

    @Override
    public void info(String tag, String message) {
        // Appends are locked, so concurrent log calls keep their lines whole in the buffer.
        synchronized (this.lock) {
            // Newlines become <br> so that multi-line messages stay on separate lines when the
            // string is rendered as HTML.
            this.htmlLog.append("<span style='color:#000000;'>" + FileLogger.formatLine(FileLogger.Level.INFO, tag, message).replaceAll("\n", "<br>") + "</span>");
        }
        // Android logging happens outside the lock, so a slow log call does not block other
        // threads while they append.
        Log.i(tag, message);
    }

    @Override
    public void error(String tag, String message) {
        synchronized (this.lock) {
            this.htmlLog.append("<span style='color:#d80a0a;'>" + FileLogger.formatLine(FileLogger.Level.ERROR, tag, message).replaceAll("\n", "<br>") + "</span>");
        }
        Log.e(tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable throwable) {
        synchronized (this.lock) {
            this.htmlLog.append("<span style='color:#d80a0a;'>" + FileLogger.formatLine(FileLogger.Level.ERROR, tag, message, throwable).replaceAll("\n", "<br>") + "</span>");
        }
        Log.e(tag, message, throwable);
    }

    @Override
    public void warn(String tag, String message) {
        synchronized (this.lock) {
            this.htmlLog.append("<span style='color:#db8402;'>" + FileLogger.formatLine(FileLogger.Level.WARN, tag, message).replaceAll("\n", "<br>") + "</span>");
        }
        Log.w(tag, message);
    }

    @Override
    public void debug(String tag, String message) {
        synchronized (this.lock) {
            this.htmlLog.append("<span style='color:#969494;'>" + FileLogger.formatLine(FileLogger.Level.DEBUG, tag, message).replaceAll("\n", "<br>") + "</span>");
        }
        Log.d(tag, message);
    }
}
