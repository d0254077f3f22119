/*
 * Jackson reading and writing through one shared ObjectMapper, turning every checked
 * JsonProcessingException into the unchecked BaseException so callers need no try blocks.
 */
package com.zalriza.boot.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalriza.boot.exception.BaseException;

/**
 * JSON 读写
 */
public class JsonUtil {

    /**
     * Configured once at class load and never changed afterwards, which lets one mapper serve
     * concurrent callers; JSON keys with no matching Java property are skipped instead of failing
     * the read.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String writeValueAsString(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new BaseException(e);
        }
    }

    public static <T> T readValue(String content, Class<T> valueType) {
        try {
            return OBJECT_MAPPER.readValue(content, valueType);
        } catch (JsonProcessingException e) {
            throw new BaseException(e);
        }
    }

    /**
     * Gives the parsed tree when no target class is known.
     */
    public static JsonNode readValue(String content) {
        try {
            return OBJECT_MAPPER.readTree(content);
        } catch (JsonProcessingException e) {
            throw new BaseException(e);
        }
    }
}
