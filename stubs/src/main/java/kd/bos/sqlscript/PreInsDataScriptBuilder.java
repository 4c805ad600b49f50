// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.sqlscript;

import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Reads the rows of a table from the embedded database and writes them as INSERT statements. */
public class PreInsDataScriptBuilder {
    public Map<String, Object> genInsertSQLScript(DBRoute route, String tableName, String fields, String where, String orderBy, String desc) {
        String sql = "SELECT " + fields + " FROM " + tableName
                + (where == null || where.trim().isEmpty() ? "" : " WHERE " + where)
                + (orderBy == null || orderBy.trim().isEmpty() ? "" : " ORDER BY " + orderBy + (desc == null ? "" : " " + desc));
        StringBuilder script = new StringBuilder();
        int count = DB.query(route, sql, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            int n = 0;
            while (rs.next()) {
                StringBuilder cols = new StringBuilder();
                StringBuilder vals = new StringBuilder();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    if (i > 1) { cols.append(", "); vals.append(", "); }
                    cols.append(md.getColumnName(i));
                    Object v = rs.getObject(i);
                    if (v instanceof java.sql.Clob) v = ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length());
                    vals.append(v == null ? "NULL" : v instanceof Number ? v.toString() : "'" + v.toString().replace("'", "''") + "'");
                }
                script.append("INSERT INTO ").append(tableName).append(" (").append(cols).append(") VALUES (").append(vals).append(");\r\n");
                n++;
            }
            return n;
        });
        Map<String, Object> result = new HashMap<>();
        result.put("sql", script.toString());
        result.put("count", count);
        return result;
    }
}
