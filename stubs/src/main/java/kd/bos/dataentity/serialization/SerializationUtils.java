// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

/** JSON text to and from objects. */
public class SerializationUtils {
    public static String toJsonString(Object obj) { return JSON.toJSONString(obj); }

    /**
     * Objects as the host's serializer reads them: a map (and a bean's untyped properties) holding JSON objects and
     * arrays as LinkedHashMap and ArrayList; other maps and lists are read as before.
     */
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null || json.isEmpty()) return null;
        if (type != java.util.Map.class && (type == Object.class || java.util.Map.class.isAssignableFrom(type) || java.util.Collection.class.isAssignableFrom(type)
                || type.getName().startsWith("java.") || type.getName().startsWith("com.alibaba."))) {
            return JSON.parseObject(json, type);
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            return JSON.parseObject(json, type);
        }
    }

    private static final com.fasterxml.jackson.databind.ObjectMapper MAPPER = new com.fasterxml.jackson.databind.ObjectMapper()
            .configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
            .configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<? super T> type) {
        return json == null || json.isEmpty() ? null : (List<T>) JSON.parseArray(json, type);
    }
    /** An object as Base64 of its JSON text. */
    public static String serializeToBase64(Object obj) {
        return java.util.Base64.getEncoder().encodeToString(toJsonString(obj).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
