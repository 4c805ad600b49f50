// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

/** JSON text to and from objects. */
public class SerializationUtils {

    public static String toJsonString(Object obj) { return JSON.toJSONString(obj); }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null || json.isEmpty() ? null : JSON.parseObject(json, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        return json == null || json.isEmpty() ? null : (List<T>) JSON.parseArray(json, type);
    }
}
