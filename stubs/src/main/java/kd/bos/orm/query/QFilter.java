// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A filter "property compare value", joined with others by and/or. The stand-in store evaluates it on
 * its rows (test) for the compare types the program uses: =, !=, <>, >, >=, <, <=, in, not in, like,
 * not like, ftlike, is null, is not null; the property "1" is the constant one.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() { return property; }
    public String getCP() { return cp; }
    public Object getValue() { return value; }

    public QFilter and(QFilter other) { nests.add(new Object[] {"and", other}); return this; }
    public QFilter or(QFilter other) { nests.add(new Object[] {"or", other}); return this; }
    public QFilter and(String property, String cp, Object value) { return and(new QFilter(property, cp, value)); }
    public QFilter or(String property, String cp, Object value) { return or(new QFilter(property, cp, value)); }

    /** Whether the row meets this filter and the ones joined to it, left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testOne(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOne(DynamicObject row) {
        if ("1".equals(property)) return !"!=".equals(cp) && !"<>".equals(cp);
        Object v = row.get(property);
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        String s = v == null ? null : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
        String c = cp.trim().toLowerCase();
        switch (c) {
            case "=": return value == QEmptyValue.value ? s == null || s.isEmpty() : s != null && s.equals(str(value));
            case "!=": case "<>": return value == QEmptyValue.value ? s != null && !s.isEmpty() : s == null || !s.equals(str(value));
            case "in": return s != null && values().contains(s);
            case "not in": return s == null || !values().contains(s);
            case "like": return s != null && like(s, str(value));
            case "not like": return s == null || !like(s, str(value));
            case "ftlike": return s != null && s.toLowerCase().contains(str(value).toLowerCase());
            case "is null": return s == null || s.isEmpty();
            case "is not null": return s != null && !s.isEmpty();
            case ">": return s != null && compare(s, str(value)) > 0;
            case ">=": return s != null && compare(s, str(value)) >= 0;
            case "<": return s != null && compare(s, str(value)) < 0;
            case "<=": return s != null && compare(s, str(value)) <= 0;
            default: throw new IllegalArgumentException("compare type " + cp);
        }
    }

    private static String str(Object o) { return o instanceof Boolean ? ((Boolean) o ? "1" : "0") : String.valueOf(o); }

    private List<String> values() {
        List<String> list = new ArrayList<>();
        if (value instanceof Object[]) for (Object o : (Object[]) value) list.add(str(o));
        else if (value instanceof Collection) for (Object o : (Collection<?>) value) list.add(str(o));
        else list.add(str(value));
        return list;
    }

    private static boolean like(String s, String pattern) {
        String regex = ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return s.matches("(?s)" + regex);
    }

    private static int compare(String a, String b) {
        try {
            return new java.math.BigDecimal(a).compareTo(new java.math.BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        return sb.toString();
    }
}
