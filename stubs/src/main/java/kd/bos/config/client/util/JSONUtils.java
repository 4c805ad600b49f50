// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.config.client.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> type) throws IOException { return JSON.parseObject(json, type); }
    public static String toString(Object obj) throws IOException { return JSON.toJSONString(obj); }
}
