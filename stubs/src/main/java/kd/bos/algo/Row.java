// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);
    Object get(int index);
    String getString(String field);
    default String getString(int index) { Object v = get(index); return v == null ? null : v.toString(); }
    Long getLong(String field);
    Integer getInteger(String field);
    Boolean getBoolean(String field);
    BigDecimal getBigDecimal(String field);
    Date getDate(String field);
}
