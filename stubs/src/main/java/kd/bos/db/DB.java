// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import standin.Database;
import standin.Store;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import kd.bos.algo.DataSet;

/** Runs the program's SQL on the stand-in's embedded database (see standin.Database). */
public class DB {

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) { return query(route, sql, null, handler); }

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return query(route, builder.getSQL(), builder.getParams(), handler);
    }

    /**
     * The route argument is ignored by every method in this stub, which runs each statement on the
     * single connection from standin.Database, whereas the platform uses the route to pick which
     * database the SQL goes to.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Database.prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(Database.pgNames(rs));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw Database.fail(sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql) { return execute(route, sql, null); }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = Database.prepare(sql, params)) {
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            throw Database.fail(sql, e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = Database.prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw Database.fail(sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) counts[i] = update(route, sql, paramsList.get(i));
        return counts;
    }

    public static long genGlobalLongId() { return Store.get().newId(); }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) ids[i] = genGlobalLongId();
        return ids;
    }

    public static String genStringId() { return Long.toString(genGlobalLongId(), 36).toUpperCase(); }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        Connection c = Database.connection();
        PreparedStatement ps = c.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
                ps.setObject(i + 1, p);
            }
        }
        return ps;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder builder) {
        return queryDataSet(algoKey, route, builder.getSQL(), builder.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, Database::toDataSet);
    }

    public static boolean execute(DBRoute route, SqlBuilder builder) { return execute(route, builder.getSQL(), builder.getParams()); }

    /** The stand-in's database runs in PostgreSQL compatibility mode. */
    public static DBType getDBType(DBRoute route) { return DBType.PostgreSQL; }

    public static boolean exitsTable(DBRoute route, String tableName) {
        try (ResultSet rs = meta().getTables(null, null, ident(tableName), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw Database.fail(tableName, e);
        }
    }

    public static List<FieldInfo> getFieldInfo(DBRoute route, String tableName) {
        List<FieldInfo> fields = new ArrayList<>();
        try (ResultSet rs = meta().getColumns(null, null, ident(tableName), null)) {
            while (rs.next()) {
                fields.add(new FieldInfo(rs.getString("COLUMN_NAME").toLowerCase(), rs.getString("TYPE_NAME"), rs.getObject("COLUMN_DEF"),
                        rs.getLong("COLUMN_SIZE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
                        rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
            }
        } catch (SQLException e) {
            throw Database.fail(tableName, e);
        }
        return fields;
    }

    public static List<IndexInfo> getIndexInfo(DBRoute route, String tableName) {
        Map<String, IndexInfo> indexes = new LinkedHashMap<>();
        try (ResultSet rs = meta().getIndexInfo(null, null, ident(tableName), false, false)) {
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME") == null ? null : rs.getString("INDEX_NAME").toLowerCase();
                if (name == null) continue;
                boolean unique = !rs.getBoolean("NON_UNIQUE");
                indexes.computeIfAbsent(name, n -> new IndexInfo(n, unique))
                        .getIndexFieldInfo().add(new IndexInfo.IndexFieldInfo(rs.getString("COLUMN_NAME").toLowerCase()));
            }
        } catch (SQLException e) {
            throw Database.fail(tableName, e);
        }
        return new ArrayList<>(indexes.values());
    }

    public static List<String> getPrimaryKeys(DBRoute route, String tableName) {
        List<String> keys = new ArrayList<>();
        try (ResultSet rs = meta().getPrimaryKeys(null, null, ident(tableName))) {
            while (rs.next()) keys.add(rs.getString("COLUMN_NAME").toLowerCase());
        } catch (SQLException e) {
            throw Database.fail(tableName, e);
        }
        return keys;
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) ids[i] = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        return ids;
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) ids[i] = standin.Store.get().newId();
        return ids;
    }

    private static DatabaseMetaData meta() throws SQLException {
        Connection c = Database.connection();
        return c.getMetaData();
    }

    /** A table name as the stand-in database keeps unquoted names; names read back are given in lower case, as PostgreSQL does. */
    private static String ident(String name) throws SQLException {
        return meta().storesUpperCaseIdentifiers() ? name.toUpperCase() : name.toLowerCase();
    }
    /** A new string id for a row of the table. */
    public static String genStringId(String tableName) { return genStringId(); }
    /** A new id for a row of the table. */
    public static long genLongId(String table) { return standin.Store.get().newId(); }
}
