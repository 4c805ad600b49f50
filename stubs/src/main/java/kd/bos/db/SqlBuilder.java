// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Arrays;

/** SQL text built in pieces with its parameters. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) for (Object v : values) params.add(v);
        return this;
    }

    /** Appends " in (?, ?, ...)" for the values. */
    public SqlBuilder appendIn(String field, Object... values) {
        List<Object> list = new ArrayList<>();
        if (values != null) for (Object v : values) {
            if (v instanceof Collection) list.addAll((Collection<?>) v); else if (v instanceof Object[]) list.addAll(List.of((Object[]) v)); else list.add(v);
        }
        sql.append(" ").append(field).append(" in (");
        for (int i = 0; i < list.size(); i++) sql.append(i == 0 ? "?" : ",?");
        if (list.isEmpty()) sql.append("null");
        sql.append(")");
        params.addAll(list);
        return this;
    }

    public String getSQL() { return sql.toString(); }
    public Object[] getParams() { return params.toArray(); }

    @Override
    public String toString() { return sql.toString(); }

    public SqlBuilder appendIn(String column, List<?> values) { return appendIn(column, values.toArray()); }
}
