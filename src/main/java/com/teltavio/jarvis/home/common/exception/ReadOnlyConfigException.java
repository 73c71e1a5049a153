/*
 * Thrown by ConfigManager for read-only configs and for ids that have no metadata.
 */
package com.teltavio.jarvis.home.common.exception;

public class ReadOnlyConfigException extends ConfigException {
    public ReadOnlyConfigException(String message) {
        super(message);
    }
}
