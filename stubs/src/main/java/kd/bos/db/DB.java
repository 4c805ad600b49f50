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

/** Runs the program's SQL on the stand-in's embedded database (see standin.Database). */
public class DB {

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) { return query(route, sql, null, handler); }

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return query(route, builder.getSQL(), builder.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql) { return execute(route, sql, null); }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList == null ? 0 : paramsList.size()];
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
}
