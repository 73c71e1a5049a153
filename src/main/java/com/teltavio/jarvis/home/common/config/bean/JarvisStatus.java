/*
 * Status report holding predefined-function name/value pairs and engine name/value pairs. Both
 * lists are created empty and are filled by callers through the returned lists. isFreeVersion
 * reads the global build flag rather than a stored field, so every instance reports the same
 * answer.
 */
package com.teltavio.jarvis.home.common.config.bean;

import com.teltavio.jarvis.home.common.BuildFlags;

import java.util.LinkedList;
import java.util.List;

public class JarvisStatus {
    private List<PredefinedFunctionStatus> functionStatus;
    /**
     * Unlike functionStatus this field is public, so callers can also replace the whole list
     * instead of only adding to it.
     */
    public List<EngineStatus> engineStatus;

    public JarvisStatus() {
        this.functionStatus = new LinkedList<>();
        this.engineStatus = new LinkedList<>();
    }

    public List<PredefinedFunctionStatus> getFunctionStatus() {
        return functionStatus;
    }

    public List<EngineStatus> getEngineStatus() {
        return engineStatus;
    }

    public boolean isFreeVersion() {
        return BuildFlags.isFreeEdition;
    }

    /**
     * Immutable name/value pair; both strings are set once in the constructor and have no setters.
     */
    public static final class PredefinedFunctionStatus {
        private String functionName;
        private String value;

        public PredefinedFunctionStatus(String functionName, String value) {
            this.functionName = functionName;
            this.value = value;
        }

        public String getFunctionName() {
            return functionName;
        }

        public String getValue() {
            return value;
        }
    }
    public static final class EngineStatus {
        private String name;
        private String value;

        public EngineStatus(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
