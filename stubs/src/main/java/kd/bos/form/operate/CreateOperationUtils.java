// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.Uuid16;

/** Makes a designer operation item of a type for an entry: {Id, Key, Name, OperationType, EntryId}. */
public class CreateOperationUtils {
    public static Map<String, Object> createOperationByTypeAndId(String opType, String entryId) {
        Map<String, Object> op = new HashMap<>(8);
        op.put("Id", Uuid16.create().toString());
        op.put("Key", opType);
        op.put("Name", opType);
        op.put("OperationType", opType);
        op.put("EntryId", entryId);
        op.put("_Type_", "Operation");
        return op;
    }
}
