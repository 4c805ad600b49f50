// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Options of an operation: named values. */
public class OperateOption {
    private final Map<String, String> values = new HashMap<>();

    public static OperateOption create() { return new OperateOption(); }
    public void setVariableValue(String name, String value) { values.put(name, value); }
    public String getVariableValue(String name) { return values.get(name); }
    public boolean containsVariable(String name) { return values.containsKey(name); }
    /** Whether the option has the value; it is put into the reference. */
    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        value.setValue(values.get(name));
        return values.containsKey(name);
    }
}
