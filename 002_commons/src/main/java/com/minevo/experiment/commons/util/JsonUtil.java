/*
 * Parses JSON arrays into typed lists through one shared, reused mapper.
 */
package com.minevo.experiment.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * JSON工具类
 */
public class JsonUtil {

    /**
     * Properties in the JSON that the target class does not have are skipped instead of failing
     * the parse.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> List<T> toList(String json, Class<T> clazz) throws JsonProcessingException {
        // The collection type makes each element an instance of clazz rather than a generic map.
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
    }
}
