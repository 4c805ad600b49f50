// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {
    /** The data objects' values as JSON text. */
    public static String serialize(Object[] objects, DynamicObjectType type) {
        java.util.List<Object> list = new java.util.ArrayList<>();
        for (Object o : objects) list.add(o instanceof kd.bos.dataentity.entity.DynamicObject ? values((kd.bos.dataentity.entity.DynamicObject) o) : o);
        return com.alibaba.fastjson.JSON.toJSONString(list);
    }
    private static Object values(kd.bos.dataentity.entity.DynamicObject o) {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, Object> e : o.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof kd.bos.dataentity.entity.DynamicObject) v = values((kd.bos.dataentity.entity.DynamicObject) v);
            else if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                java.util.List<Object> rows = new java.util.ArrayList<>();
                for (kd.bos.dataentity.entity.DynamicObject r : (kd.bos.dataentity.entity.DynamicObjectCollection) v) rows.add(values(r));
                v = rows;
            }
            m.put(e.getKey(), v);
        }
        return m;
    }
}
