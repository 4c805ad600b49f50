// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/** The variables an operation carries (e.g. "lang" of a language switch). */
public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();
    public static OperateOption create() { return new OperateOption(); }
    public void setVariableValue(String name, String value) { variables.put(name, value); }
    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        value.setValue(variables.get(name));
        return variables.containsKey(name);
    }
}
