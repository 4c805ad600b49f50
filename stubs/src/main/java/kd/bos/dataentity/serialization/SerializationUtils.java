// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) { return JSON.toJSONString(obj); }
    public static <T> T fromJsonString(String json, Class<T> type) { return JSON.parseObject(json, type); }
    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<T> type) { return json == null ? null : JSON.parseArray(json, type); }
}
