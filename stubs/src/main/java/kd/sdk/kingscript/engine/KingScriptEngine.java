// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.sdk.kingscript.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/**
 * The script engine (a stand-in: the engine itself cannot be had here). A module is a script path (the
 * classname of an ide_pluginscript row, with or without ".ts") or a script module (all its scripts); its
 * exports are the names the scripts' code exports.
 */
public class KingScriptEngine implements AutoCloseable {
    private static final Pattern EXPORT = Pattern.compile(
            "export\\s+(?:default\\s+)?(?:async\\s+)?(?:function\\*?|class|const|let|var|interface|type|enum)\\s+([A-Za-z_$][\\w$]*)");

    public ModuleExports listModuleExports(String... modules) {
        Map<String, List<String>> exports = new LinkedHashMap<>();
        for (String module : modules) {
            List<String> names = new ArrayList<>();
            for (DynamicObject script : Store.get().rows("ide_pluginscript")) {
                String path = script.getString("classname");
                boolean match = module.equals(path) || (module + ".ts").equals(path) || module.equals(script.getString("scriptmodule"));
                if (!match) continue;
                String code = script.getString("txt_scriptcontext_tag");
                Matcher m = EXPORT.matcher(code == null ? "" : code);
                while (m.find()) names.add(m.group(1));
            }
            exports.put(module, names);
        }
        return new ModuleExports(exports);
    }

    @Override
    public void close() { }
}
