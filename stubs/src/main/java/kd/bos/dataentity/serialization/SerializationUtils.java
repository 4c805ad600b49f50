// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

/** JSON text to and from objects. */
public class SerializationUtils {
    public static String toJsonString(Object obj) { return JSON.toJSONString(obj); }

    /**
     * Objects as the host's serializer reads them: nested JSON objects and arrays of untyped properties
     * become LinkedHashMap and ArrayList.
     */
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null || json.isEmpty()) return null;
        try {
            return MAPPER.readValue(json, type);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            return JSON.parseObject(json, type);
        }
    }
    public static <T> T fromJsonString(String json, Class<T> type) { return JSON.parseObject(json, type); }

    private static final com.fasterxml.jackson.databind.ObjectMapper MAPPER = new com.fasterxml.jackson.databind.ObjectMapper()
            .configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
            .configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        return json == null || json.isEmpty() ? null : (List<T>) JSON.parseArray(json, type);
    }
}
