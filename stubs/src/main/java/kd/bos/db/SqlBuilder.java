// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Collection;

/** SQL text built piece by piece with its parameters in order. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        // the host's builder keeps the parts apart: "from T" then "where" gives "from T where"
        if (sql.length() > 0 && !Character.isWhitespace(sql.charAt(sql.length() - 1)) && !text.isEmpty() && !Character.isWhitespace(text.charAt(0))) sql.append(' ');
        sql.append(text);
        if (values != null) params.addAll(Arrays.asList(values));
        return this;
    }

    /** " column in (?,?,...)" with one parameter per value; no values give a condition that is false. */
    public SqlBuilder appendIn(String column, Object[] values) {
        if (values == null || values.length == 0) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(column).append(" in (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(") ");
        return this;
    }

    public SqlBuilder appendIn(String column, List<?> values) { return appendIn(column, values.toArray()); }

    public String getSQL() { return sql.toString(); }
    public Object[] getParams() { return params.toArray(); }

    @Override
    public String toString() { return sql.toString(); }
    public SqlBuilder appendIn(String column, String value) { return appendIn(column, new Object[] {value}); }
}
