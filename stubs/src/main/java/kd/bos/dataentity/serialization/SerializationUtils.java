// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** JSON (de)serialization of beans and collections. */
public class SerializationUtils {
    public static String toJsonString(Object obj) { return JSON.toJSONString(obj); }

    public static <T> T fromJsonString(String json, Class<T> type) { return json == null ? null : JSON.parseObject(json, type); }
}
