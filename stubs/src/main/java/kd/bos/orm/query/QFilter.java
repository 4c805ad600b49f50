// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A filter on an entity's rows: property, compare type, value, with and/or nests. The stand-in
 * evaluates it on the store's rows ({@link #test}).
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() { return property; }
    public String getCP() { return cp; }
    public Object getValue() { return value; }

    public QFilter and(QFilter other) { if (other != null) ands.add(other); return this; }
    public QFilter and(String property, String cp, Object value) { return and(new QFilter(property, cp, value)); }
    public QFilter or(QFilter other) { if (other != null) ors.add(other); return this; }
    public QFilter or(String property, String cp, Object value) { return or(new QFilter(property, cp, value)); }

    /** Full-text match: the text is contained in one of the comma-separated fields. */
    public static QFilter ftlike(boolean matchAll, String text, String fields) {
        QFilter result = null;
        for (String f : fields.split(",")) {
            QFilter one = new QFilter(f.trim(), "like", "%" + text + "%");
            if (result == null) result = one; else result.or(one);
        }
        return result;
    }

    /** Whether the row passes this filter: (own compare AND all ands) OR any of the ors. */
    public boolean test(DynamicObject row) {
        boolean ok = compare(valueOf(row, property));
        for (QFilter f : ands) ok = ok && f.test(row);
        if (ok) return true;
        for (QFilter f : ors) if (f.test(row)) return true;
        return false;
    }

    /** Whether the row passes all the filters (null filters pass). */
    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters == null) return true;
        for (QFilter f : filters) if (f != null && !f.test(row)) return false;
        return true;
    }

    /** The value of a property path on a row; a reference gives its id unless a sub-property is named. */
    public static Object valueOf(DynamicObject row, String path) {
        if (path == null) return null;
        String p = path.trim();
        if (p.endsWith(".id")) p = p.substring(0, p.length() - 3);
        Object v = row.get(p);
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        return v;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "is null": return actual == null || actual.toString().trim().isEmpty();
            case "is not null": return actual != null && !actual.toString().trim().isEmpty();
            case "=": return same(actual, value);
            case "!=": case "<>": return !same(actual, value);
            case "in": return inValues(actual);
            case "not in": return !inValues(actual);
            case "like": return like(actual);
            case "not like": return !like(actual);
            case ">": return order(actual) > 0;
            case ">=": return order(actual) >= 0;
            case "<": return order(actual) < 0;
            case "<=": return order(actual) <= 0;
            default: throw new IllegalArgumentException("compare type " + cp + " not in the stand-in");
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Boolean || b instanceof Boolean) return bool(a) == bool(b);
        if (a instanceof Number && b instanceof Number) return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        return a.toString().equals(b.toString());
    }

    private static boolean bool(Object o) {
        String s = o.toString();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private boolean inValues(Object actual) {
        for (Object v : values()) if (same(actual, v)) return true;
        return false;
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) list.addAll((Collection<?>) value);
        else if (value != null && value.getClass().isArray()) for (int i = 0; i < Array.getLength(value); i++) list.add(Array.get(value, i));
        else list.add(value);
        return list;
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) return false;
        String regex = ("\\Q" + value.toString().toLowerCase() + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return actual.toString().toLowerCase().matches(regex);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private int order(Object actual) {
        if (actual == null || value == null) return actual == value ? 0 : (actual == null ? -1 : 1);
        if (actual instanceof Number && value instanceof Number) return new BigDecimal(actual.toString()).compareTo(new BigDecimal(value.toString()));
        if (actual instanceof Comparable && actual.getClass().isInstance(value)) return ((Comparable) actual).compareTo(value);
        return actual.toString().compareTo(value.toString());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (QFilter f : ands) s.append(" and (").append(f).append(')');
        for (QFilter f : ors) s.append(" or (").append(f).append(')');
        return s.toString();
    }
}
