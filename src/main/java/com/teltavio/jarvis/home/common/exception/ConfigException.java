/*
 * Checked exception that carries only a message; ReadOnlyConfigException extends it.
 */
package com.teltavio.jarvis.home.common.exception;

public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }
}
