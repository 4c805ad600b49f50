// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object obj) throws IOException { return JSON.toJSONString(obj); }
}
