// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.db;

/** A SQL statement with its parameters. */
public class SqlObject {
    private final String sql;
    private final Object[] params;

    public SqlObject(String sql, Object[] params) { this.sql = sql; this.params = params; }

    public String getSql() { return sql; }
    public Object[] getParams() { return params; }
}
