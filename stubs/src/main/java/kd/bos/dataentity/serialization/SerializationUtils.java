// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

/** JSON text of objects and back. */
public class SerializationUtils {
    public static String toJsonString(Object o) { return JSON.toJSONString(o); }
    public static <T> T fromJsonString(String json, Class<T> type) { return json == null ? null : JSON.parseObject(json, type); }
    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) { return json == null ? null : JSON.parseArray(json, type); }
}
