// Stand-in for the platform host (not the real platform): rows of an entity exported as SQL lines.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** The insert statement of a store row: one line per row, its simple values as columns. */
public class Exports {
    public static List<String> insertLines(String table, DynamicObject row) {
        List<String> cols = new ArrayList<>();
        List<String> vals = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject || v instanceof java.util.Collection) continue;
            cols.add("f" + e.getKey());
            vals.add(v == null ? "null" : "'" + v.toString().replace("'", "''") + "'");
        }
        List<String> lines = new ArrayList<>();
        lines.add("delete from " + table + " where fid = '" + row.getPkValue() + "';");
        lines.add("insert into " + table + " (" + String.join(", ", cols) + ") values (" + String.join(", ", vals) + ");");
        return lines;
    }
}
