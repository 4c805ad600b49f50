// Stand-in for the platform host (not the real platform): the embedded database behind kd.bos.db.DB.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import java.util.WeakHashMap;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * One H2 database in memory (PostgreSQL mode, unquoted names in lower case) per store: made from
 * the schema file standin/schema.sql (only the platform tables and columns that the program's SQL
 * names), then seeded with the data file's "sql" statements.
 */
public class Database {
    private static final AtomicInteger count = new AtomicInteger();
    private static Store owner;
    private static Connection connection;

    /** The connection of the current store's database, made on first use. */
    public static synchronized Connection connection() {
        if (owner != Store.get() || connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:standin" + count.incrementAndGet()
                        + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
                owner = Store.get();
                run(schema());
                for (String sql : owner.sql()) run(sql);
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("stand-in database", e);
            }
        }
        return connection;
    }

    private static String schema() throws IOException {
        try (InputStream in = Database.class.getClassLoader().getResourceAsStream("standin/schema.sql")) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void run(String script) throws SQLException {
        for (String sql : script.split(";\\s*(\\n|$)")) {
            String s = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
            if (s.isEmpty()) continue;
            try (Statement st = connection.createStatement()) {
                st.execute(s);
            }
        }
    }

    /** The statement with its parameters bound (a host SqlParameter gives its value). */
    public static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql.replace("/*dialect*/", ""));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                if (p instanceof kd.bos.dataentity.SqlParameter) p = ((kd.bos.dataentity.SqlParameter) p).getValue();
                ps.setObject(i + 1, p);
            }
        }
        return ps;
    }

    public static RuntimeException fail(String sql, Exception e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
    }

    /** Reads the whole result into a data set: one row per record, its columns by lower-case label, in order. */
    public static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<kd.bos.dataentity.entity.DynamicObject> rows = new ArrayList<>();
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("queryresult");
        while (rs.next()) {
            kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(type);
            for (int i = 1; i <= md.getColumnCount(); i++) row.set(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            rows.add(row);
        }
        return new StoreDataSet(rows);
    }
}
