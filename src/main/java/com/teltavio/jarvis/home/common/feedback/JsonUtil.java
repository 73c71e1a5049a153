/*
 * Converts between JSON text and Java objects through one shared Jackson ObjectMapper, wrapping
 * Jackson's IOException in RuntimeException. toJson and fromJson return null for null input.
 * parseVariables uses its own mapper to read a flat JSON object into a string map.
 */
package com.teltavio.jarvis.home.common.feedback;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.HashMap;

public class JsonUtil {

    /**
     * Configured once in the static block before any use; a Jackson mapper is thread-safe once
     * configured, so all callers share it.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Null-valued properties are written rather than skipped, and objects without serializable
        // properties become {} instead of failing.
        mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    public static String toJson(Object object) {

        if (object == null) {
            return null;
        }

        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        } catch (IOException e) {
            throw new RuntimeException("Error serializing " + object.getClass().getName() + " to JSON: ", e);
        }
    }

    public static <T> T fromJson(String jsonString, Class<T> type) {

        if (jsonString == null) {
            return null;
        }

        try {
            // Default deserialization settings apply, so a property that the target type does not
            // declare fails the read.
            return mapper.readValue(jsonString, type);
        } catch (IOException e) {
            throw new RuntimeException("Error deserializing JSON to " + type.getName() + ": ", e);
        }
    }

    public static JsonNode readTree(String jsonString) {
        try {
            return mapper.readTree(jsonString);
        } catch (IOException e) {
            throw new RuntimeException("Error deserializing JSON to Tree: ", e);
        }
    }

    public static Variables parseVariables(String jsonString) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);

        // Wraps the input under the root name that UNWRAP_ROOT_VALUE expects: {"a":"1"} becomes
        // {"Variables":{"a":"1"}}, which reads into a map holding a=1.
        jsonString = "{\"Variables\":" + jsonString + "}";

        return mapper.readValue(jsonString.getBytes("UTF-8"), Variables.class);
    }

    @JsonRootName("Variables")
    public static class Variables {

        /**
         * Jackson puts each JSON property that matches no other property into this map.
         */
        @JsonAnySetter
        private HashMap<String, String> variables = new HashMap<>();

        @Override
        public String toString() {
            return variables.toString();
        }

        /**
         * Returns the field itself, so changes the caller makes show up in this object.
         */
        public HashMap<String, String> variables() {
            return variables;
        }
    }
}
