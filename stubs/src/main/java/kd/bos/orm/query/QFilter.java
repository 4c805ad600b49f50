// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** A filter on a property (compare types =, !=, &lt;&gt;, in, not in, is null, is not null, like), joined by and/or. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) { nests.add(new Object[] {"and", other}); return this; }
    public QFilter or(QFilter other) { nests.add(new Object[] {"or", other}); return this; }
    public QFilter[] toArray() { return new QFilter[] {this}; }
    public String getProperty() { return property; }
    public String getCP() { return cp; }
    public Object getValue() { return value; }

    /** Whether the row meets the filter. */
    public boolean test(DynamicObject row) {
        boolean ok = testSelf(row);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(row);
            ok = "and".equals(n[0]) ? ok && other : ok || other;
        }
        return ok;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) for (QFilter f : filters) if (f != null && !f.test(row)) return false;
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        Object raw = row.get(property);
        final Object v = raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
        switch (cp) {
            case "=": return same(v, value);
            case "!=": case "<>": return !same(v, value);
            case "in": return values().stream().anyMatch(x -> same(v, x));
            case "not in": return values().stream().noneMatch(x -> same(v, x));
            case "is null": return v == null || v.toString().isEmpty();
            case "is not null": return v != null && !v.toString().isEmpty();
            case "like": return v != null && v.toString().matches(value.toString().replace("%", ".*"));
            default: throw new IllegalArgumentException("compare type " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) return (Collection<?>) value;
        if (value instanceof Object[]) return Arrays.asList((Object[]) value);
        return value == null ? List.of() : List.of(value);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] n : nests) sb.append(" ").append(n[0]).append(" (").append(n[1]).append(")");
        return sb.toString();
    }
}
