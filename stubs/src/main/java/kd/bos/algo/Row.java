// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);
    Object get(int index);

    default String getString(String field) { Object v = get(field); return v == null ? null : v.toString(); }
    default String getString(int index) { Object v = get(index); return v == null ? null : v.toString(); }
    default Long getLong(String field) { Object v = get(field); return v == null ? null : ((Number) v).longValue(); }
    default Integer getInteger(String field) { Object v = get(field); return v == null ? null : ((Number) v).intValue(); }
    default Boolean getBoolean(String field) { Object v = get(field); return v == null ? null : (v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString())); }
    default BigDecimal getBigDecimal(String field) { Object v = get(field); return v == null ? null : new BigDecimal(v.toString()); }
    default Date getDate(String field) { return (Date) get(field); }
}
