// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * Runs the program's SQL on an embedded H2 database (PostgreSQL mode) made from the schema file
 * standin/schema.sql when one ships; every route reaches that one database.
 */
public class DB {
    private static Connection connection;

    private static synchronized Connection connection() throws SQLException, IOException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:standin-db;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("standin/schema.sql")) {
                if (in != null) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*(\\n|$)")) {
                        String s = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
                        if (s.isEmpty()) continue;
                        try (Statement st = connection.createStatement()) { st.execute(s); }
                    }
                }
            }
        }
        return connection;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    Object p = params[i];
                    if (p instanceof kd.bos.dataentity.SqlParameter) p = ((kd.bos.dataentity.SqlParameter) p).getValue();
                    ps.setObject(i + 1, p);
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    /** A new string id for a row of the table. */
    public static String genStringId(String tableName) { return UUID.randomUUID().toString().replace("-", "").substring(0, 20); }
    /** A new global long id. */
    public static long genGlobalLongId() { return standin.Store.get().newId(); }
}
