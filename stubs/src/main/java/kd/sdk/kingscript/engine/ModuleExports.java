// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.sdk.kingscript.engine;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/** The exported names of each module asked for. */
public class ModuleExports {
    private final Map<String, List<String>> exports;

    public ModuleExports(Map<String, List<String>> exports) { this.exports = exports; }

    public String toJSONString() { return JSON.toJSONString(exports); }
}
