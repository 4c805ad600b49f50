// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import java.util.List;

public class SerializationUtils {
    public static String toJsonString(Object obj) { return JSON.toJSONString(obj); }

    public static <T> T fromJsonString(String json, Class<T> type) { return JSON.parseObject(json, type); }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        return json == null || json.isEmpty() ? null : (List<T>) JSON.parseArray(json, type);
    }
}
