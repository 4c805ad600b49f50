// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.basedata.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import standin.Store;

/** Reads the rows of a group table (the stand-in's Store rows of that table). */
public class BasedataGroupManager {
    /** Each row as a map: "fid" (the id as text) and every property by name. */
    public static List<Map<String, Object>> getTableData(String tableName) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : Store.get().rows(tableName)) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) map.put(p.getName(), row.get(p.getName()));
            // a row of the data file holds its values without declared properties
            for (Map.Entry<String, Object> v : row.getValues().entrySet()) map.putIfAbsent(v.getKey(), v.getValue());
            map.put("fid", row.getPkValue() == null ? null : row.getPkValue().toString());
            list.add(map);
        }
        return list;
    }
}
