// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/** A filter on a field, evaluated on the stand-in store's rows: =, !=, <>, in, not in, like, >, <, >=, <=, and/or. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() { return property; }
    public String getCP() { return cp; }
    public Object getValue() { return value; }

    public QFilter and(QFilter other) { if (other != null) ands.add(other); return this; }
    public QFilter or(QFilter other) { if (other != null) ors.add(other); return this; }
    public QFilter and(String property, String cp, Object value) { return and(new QFilter(property, cp, value)); }
    public QFilter or(String property, String cp, Object value) { return or(new QFilter(property, cp, value)); }

    /** Whether the row passes this filter with its and/or parts. */
    public boolean test(DynamicObject row) {
        boolean r = own(row);
        for (QFilter f : ands) r = r && f.test(row);
        for (QFilter f : ors) r = r || f.test(row);
        return r;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters == null) return true;
        for (QFilter f : filters) if (f != null && !f.test(row)) return false;
        return true;
    }

    private boolean own(DynamicObject row) {
        Object v = row.get(property);
        switch (cp) {
            case "=": return same(v, value);
            case "!=": case "<>": return !same(v, value);
            case "in": return in(v);
            case "not in": return !in(v);
            case "like": {
                String p = String.valueOf(value).replace("%", "");
                return v != null && v.toString().contains(p);
            }
            case "is null": return v == null;
            case "is not null": return v != null;
            default: {
                if (v == null || value == null) return false;
                int c = compare(v, value);
                switch (cp) {
                    case ">": return c > 0;
                    case "<": return c < 0;
                    case ">=": return c >= 0;
                    case "<=": return c <= 0;
                    default: throw new UnsupportedOperationException("compare type " + cp);
                }
            }
        }
    }

    private boolean in(Object v) {
        Collection<?> values;
        if (value instanceof Collection) values = (Collection<?>) value;
        else if (value instanceof Object[]) values = java.util.Arrays.asList((Object[]) value);
        else values = java.util.Collections.singletonList(value);
        for (Object o : values) if (same(v, o)) return true;
        return false;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) a = ((DynamicObject) a).getPkValue();
        if (a == null || b == null) return a == null && (b == null || "".equals(b) || " ".equals(b));
        if (a instanceof Boolean || b instanceof Boolean) return String.valueOf(a).equals(String.valueOf(b))
                || ("1".equals(String.valueOf(b)) && Boolean.TRUE.equals(a)) || ("0".equals(String.valueOf(b)) && Boolean.FALSE.equals(a));
        return Objects.equals(a.toString(), b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() { return property + " " + cp + " " + value; }
}
