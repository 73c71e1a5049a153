/*
 * Implements the Logger interface with methods that discard every message and throwable, so code
 * that needs a Logger can run silently; the wear listener passes one when it builds a sentence.
 */
package com.teltavio.jarvis.home.wear;

import com.teltavio.jarvis.home.common.feedback.Logger;

public class NullLogger implements Logger {
    @Override
    public void error(String tag, String text) {
        // No op
    }

    @Override
    public void warn(String tag, String text) {
        // No op
    }

    @Override
    public void info(String tag, String text) {
        // No op
    }

    @Override
    public void debug(String tag, String text) {
        // No op
    }

    @Override
    public void error(String tag, String text, Throwable t) {
        // No op
    }

}
