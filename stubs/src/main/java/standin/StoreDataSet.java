// Stand-in for the platform host (not the real platform): a data set over rows read from the store.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/** Rows held in memory; join, filter ("f<>null and f='x'") and order work on them. */
public class StoreDataSet implements DataSet {
    private final List<DynamicObject> rows;
    private int next;

    public StoreDataSet(List<DynamicObject> rows) { this.rows = new ArrayList<>(rows); }

    /**
     * Calling iterator again resets the cursor, so these rows can be read more than once; the
     * platform's data set is consumed by one pass and needs copy to be read again.
     */
    @Override public Iterator<Row> iterator() { next = 0; return this; }
    @Override public boolean hasNext() { return next < rows.size(); }
    @Override public Row next() { return new ObjRow(rows.get(next++)); }
    /**
     * Closing does nothing here, while the platform's data set releases the resources it holds
     * when closed.
     */
    @Override public void close() { }
    @Override public boolean isEmpty() { return rows.isEmpty(); }
    @Override public DataSet copy() { return new StoreDataSet(rows); }

    @Override
    public DataSet orderBy(String[] fields) {
        List<DynamicObject> out = new ArrayList<>(rows);
        if (fields != null && fields.length > 0 && fields[0] != null && !fields[0].isBlank()) out.sort(Rows.comparator(String.join(",", fields)));
        return new StoreDataSet(out);
    }

    @Override
    public DataSet filter(String expression) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : rows) {
            boolean ok = true;
            // Only "and" splits conditions, and each condition is read as an equality or
            // inequality, unlike the platform's filter, which takes a fuller expression language
            // with "or" and other comparisons.
            for (String cond : expression.split("(?i)\\s+and\\s+")) ok &= test(r, cond.trim());
            if (ok) out.add(r);
        }
        return new StoreDataSet(out);
    }

    private static boolean test(DynamicObject r, String cond) {
        boolean not = cond.contains("<>") || cond.contains("!=");
        String[] p = cond.split("<>|!=|=", 2);
        Object v = r.get(p[0].trim());
        String want = p[1].trim().replaceAll("^'|'$", "");
        boolean eq = "null".equalsIgnoreCase(want) ? v == null || v.toString().isEmpty() : v != null && v.toString().equals(want);
        return not != eq;
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        StoreDataSet right = (StoreDataSet) other;
        return new JoinDataSet() {
            String lk, rk;
            String[] lf, rf;
            public JoinDataSet on(String l, String r) { lk = l; rk = r; return this; }
            public JoinDataSet select(String[] l, String[] r) { lf = l; rf = r; return this; }
            public DataSet finish() {
                List<DynamicObject> out = new ArrayList<>();
                for (DynamicObject a : rows) {
                    boolean found = false;
                    for (DynamicObject b : right.rows) {
                        if (a.get(lk) != null && b.get(rk) != null && Objects.equals(a.get(lk).toString(), b.get(rk).toString())) {
                            out.add(merge(a, b));
                            found = true;
                        }
                    }
                    if (!found && type == JoinType.LEFT) out.add(merge(a, null));
                }
                return new StoreDataSet(out);
            }
            private DynamicObject merge(DynamicObject a, DynamicObject b) {
                DynamicObject m = new DynamicObject();
                for (String f : lf) m.set(alias(f), a.get(name(f)));
                for (String f : rf) m.set(alias(f), b == null ? null : b.get(name(f)));
                return m;
            }
        };
    }

    private static String name(String f) { return f.trim().split("(?i)\\s+as\\s+")[0].trim(); }
    private static String alias(String f) { String[] p = f.trim().split("(?i)\\s+as\\s+"); return p[p.length - 1].trim(); }

    private static class ObjRow implements Row {
        private final DynamicObject o;
        ObjRow(DynamicObject o) { this.o = o; }
        public Object get(String f) { return o.get(f); }
        public Object get(int index) { return new ArrayList<>(o.getValues().values()).get(index); }
        public String getString(String f) { return o.getString(f); }
        public Long getLong(String f) { return o.get(f) == null ? null : o.getLong(f); }
        public Integer getInteger(String f) { return o.get(f) == null ? null : o.getInt(f); }
        public Boolean getBoolean(String f) { return o.getBoolean(f); }
        public Date getDate(String f) { return o.getDate(f); }
        public BigDecimal getBigDecimal(String f) { return o.get(f) == null ? null : o.getBigDecimal(f); }
    }

    @Override
    public DataSet distinct() {
        List<DynamicObject> out = new ArrayList<>();
        java.util.Set<java.util.Map<String, Object>> seen = new java.util.HashSet<>();
        for (DynamicObject r : rows) if (seen.add(new java.util.LinkedHashMap<>(r.getValues()))) out.add(r);
        return new StoreDataSet(out);
    }

    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) return rows.size();
        java.util.Set<Object> values = new java.util.HashSet<>();
        for (DynamicObject r : rows) values.add(r.get(field));
        return values.size();
    }

    /** A flat data object with the values of a row of a stand-in data set. */
    public static DynamicObject toObject(Row row) {
        DynamicObject src = ((ObjRow) row).o;
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        src.getValues().forEach(copy::set);
        return copy;
    }
}
