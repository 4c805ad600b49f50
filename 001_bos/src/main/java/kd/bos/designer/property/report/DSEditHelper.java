/*
 * Converts JSON text into a DynamicObject. toDynamicObject parses the text and fill walks it
 * recursively, turning arrays of objects into entry rows and setting every other value as a plain
 * property.
 */
package kd.bos.designer.property.report;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 数据源的 JSON 数据转为数据包：对象数组为分录行，其余为字段值
 */
public class DSEditHelper {

    private DSEditHelper() {
    }

    public static DynamicObject toDynamicObject(String json, DynamicObjectType type) {
        JSONObject data = JSON.parseObject(json);
        // Without a type, a bare type named dsdata is used.
        DynamicObject obj = new DynamicObject(type == null ? new DynamicObjectType("dsdata") : type);
        fill(obj, data);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject data) {
        if (data == null) {
            return;
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object value = e.getValue();
            // Only the first element decides; an empty array also takes the row path and adds no
            // rows, while an array such as [1,2] is set as one value.
            if (value instanceof JSONArray && (((JSONArray) value).isEmpty() || ((JSONArray) value).get(0) instanceof JSONObject)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) value) {
                    // Nested object arrays become nested entries; a null element leaves an empty
                    // new row, because fill returns early on null.
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                obj.set(e.getKey(), value);
            }
        }
    }
}
