// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel;

import java.util.Date;

import kd.bos.entity.property.FieldDefValue;

/** Works out a default value: "now"/"today" give the current date, a date text its date, anything else itself. */
public class DefaultValueCalculator {
    public Object getValue2(Object model, Object property, Object row, FieldDefValue defValue) {
        if (defValue == null || defValue.getValue() == null) return null;
        Object v = defValue.getValue();
        if (v instanceof Date) return v;
        String s = v.toString().trim();
        if ("now".equalsIgnoreCase(s) || "today".equalsIgnoreCase(s)) return new Date();
        try {
            return com.alibaba.fastjson.util.TypeUtils.castToDate(s);
        } catch (RuntimeException e) {
            return v;
        }
    }
}
