// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** The functions an expression may call: the host's rows "bos_functiontype" (id, name, expr). */
public class FunctionTypes {
    private final List<String> functionIds = new ArrayList<>();

    public static FunctionTypes get() {
        FunctionTypes types = new FunctionTypes();
        for (DynamicObject row : Store.get().rows("bos_functiontype")) types.functionIds.add(row.getString("id"));
        return types;
    }

    public List<String> getFunctionIds() { return functionIds; }
}
