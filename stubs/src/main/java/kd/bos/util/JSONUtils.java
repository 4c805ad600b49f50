// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {
    public static <T> T cast(String text, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(text, type);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
    public static String toString(Object value) { return JSON.toJSONString(value); }
}
