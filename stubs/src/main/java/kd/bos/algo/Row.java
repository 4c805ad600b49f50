// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** One row of a data set. */
public interface Row {
    Object get(String field);
    String getString(String field);
    Long getLong(String field);
    Integer getInteger(String field);
    Boolean getBoolean(String field);
    Date getDate(String field);
    BigDecimal getBigDecimal(String field);
    Object get(int index);
    default String getString(int index) { Object v = get(index); return v == null ? null : v.toString(); }
}
