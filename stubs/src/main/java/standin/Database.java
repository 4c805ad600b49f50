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
import kd.bos.algo.Row;

/**
 * One H2 database in memory (PostgreSQL mode, unquoted names in lower case) per store: made from
 * the schema file standin/schema.sql (only the platform tables and columns that the program's SQL
 * names), then seeded with the data file's "sql" statements.
 */
public class Database {
    private static int count;
    private static Store owner;
    private static Connection connection;

    public static synchronized Connection connection() {
        Store store = Store.get();
        Connection c = CONNECTIONS.get(store);
        try {
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection("jdbc:h2:mem:standin" + (++count) + ";MODE=MySQL;DATABASE_TO_UPPER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
                create(c);
                seed(c, store);
                CONNECTIONS.put(store, c);
            }
            return c;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("stand-in database: " + e.getMessage(), e);
        }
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
        PreparedStatement ps = connection().prepareStatement(bridge(sql.replace("/*dialect*/", "")));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                if (p instanceof kd.bos.dataentity.SqlParameter) p = ((kd.bos.dataentity.SqlParameter) p).getValue();
                if (p instanceof Enum) p = ((Enum<?>) p).name(); // e.g. a language: its name, as the column holds it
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
    private static final Map<Store, Connection> CONNECTIONS = new WeakHashMap<>();

    private static void create(Connection c) throws IOException, SQLException {
        try (InputStream in = Database.class.getClassLoader().getResourceAsStream("standin/schema.sql")) {
            if (in == null) return;
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String stmt : text.split(";")) {
                String s = stmt.replaceAll("(?m)^--.*$", "").trim();
                if (!s.isEmpty()) c.createStatement().execute(s);
            }
        }
    }

    private static void seed(Connection c, Store store) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = c.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
            while (rs.next()) tables.add(rs.getString("TABLE_NAME"));
        }
        for (Map.Entry<String, kd.bos.dataentity.entity.DynamicObjectCollection> e : store.entities().entrySet()) {
            if (!tables.contains(e.getKey().toUpperCase())) continue;
            for (DynamicObject row : e.getValue()) {
                Map<String, Object> values = row.getValues();
                if (values.isEmpty()) continue;
                StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
                List<Object> args = new ArrayList<>();
                for (Map.Entry<String, Object> v : values.entrySet()) {
                    if (cols.length() > 0) { cols.append(','); marks.append(','); }
                    cols.append(v.getKey());
                    marks.append('?');
                    args.add(v.getValue() == null ? null : v.getValue() instanceof Number || v.getValue() instanceof Boolean ? v.getValue() : v.getValue().toString());
                }
                try (PreparedStatement ps = c.prepareStatement("insert into " + e.getKey() + "(" + cols + ") values(" + marks + ")")) {
                    for (int i = 0; i < args.size(); i++) ps.setObject(i + 1, args.get(i));
                    ps.executeUpdate();
                }
            }
        }
        for (String sql : store.sql()) {
            try (Statement st = c.createStatement()) {
                st.execute(sql);
            }
        }
    }

    /** CHARINDEX(needle, text) of the SQL the program runs: the 1-based position of needle in text, 0 if absent. */
    public static int charindex(String needle, String text) {
        return needle == null || text == null ? 0 : text.indexOf(needle) + 1;
    }

    private static final java.util.regex.Pattern TOP = java.util.regex.Pattern.compile("^\\s*select\\s+top\\s+(\\d+)\\s+(.*)$",
            java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);

    /** The host's SQL in the database's dialect: "select top N ..." becomes "select ... limit N", as the host's DB layer translates it. */
    static String bridge(String sql) {
        java.util.regex.Matcher m = TOP.matcher(sql);
        return m.matches() ? "select " + m.group(2).trim() + " limit " + m.group(1) : sql;
    }

    /**
     * The query's rows as PostgreSQL names them: a column of an unnamed aggregate is read by the function's
     * name ("count", "sum"), as there; H2 names it after the whole expression ("COUNT(1)").
     */
    public static java.sql.ResultSet pgNames(java.sql.ResultSet rs) {
        return (java.sql.ResultSet) java.lang.reflect.Proxy.newProxyInstance(Database.class.getClassLoader(), new Class<?>[] {java.sql.ResultSet.class}, (proxy, m, args) -> {
            try {
                if (args != null && args.length >= 1 && args[0] instanceof String && m.getParameterTypes()[0] == String.class && m.getName().matches("get\\w+|findColumn")) {
                    String label = (String) args[0];
                    int index = -1;
                    try {
                        index = rs.findColumn(label);
                    } catch (SQLException e) {
                        java.sql.ResultSetMetaData md = rs.getMetaData();
                        for (int i = 1; i <= md.getColumnCount() && index < 0; i++) {
                            String l = md.getColumnLabel(i);
                            if (l.contains("(") && l.substring(0, l.indexOf('(')).trim().equalsIgnoreCase(label)) index = i;
                        }
                        if (index < 0) throw e;
                    }
                    if (m.getName().equals("findColumn")) return index;
                    Class<?>[] types = m.getParameterTypes().clone();
                    types[0] = int.class;
                    Object[] byIndex = args.clone();
                    byIndex[0] = index;
                    return java.sql.ResultSet.class.getMethod(m.getName(), types).invoke(rs, byIndex);
                }
                return m.invoke(rs, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}
