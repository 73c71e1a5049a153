/*
 * Logging contract with a tag and message at four levels, plus an error variant with a throwable;
 * implementations must be Serializable.
 */
package com.teltavio.jarvis.home.common.feedback;

import java.io.Serializable;

public interface Logger extends Serializable {
    void error(String tag, String message);

    void error(String tag, String message, Throwable tr);

    void warn(String tag, String message);

    void info(String tag, String message);

    void debug(String tag, String message);

}
