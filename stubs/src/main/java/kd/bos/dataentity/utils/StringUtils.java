// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static final String EMPTY = "";
    public static boolean isBlank(Object s) { return s == null || s.toString().trim().isEmpty(); }
    public static boolean isNotBlank(Object s) { return !isBlank(s); }
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
    public static boolean equals(String a, String b) { return a == null ? b == null : a.equals(b); }
    public static boolean equalsIgnoreCase(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }
    public static String join(Object[] items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) { if (i > 0) sb.append(sep); sb.append(items[i]); }
        return sb.toString();
    }
    public static boolean contains(String s, String part) { return s != null && part != null && s.contains(part); }
    public static String replace(String s, String search, String replacement) { return s == null || search == null || search.isEmpty() ? s : s.replace(search, replacement == null ? "" : replacement); }
    public static String substring(String s, int start, int end) {
        if (s == null) return null;
        int e = Math.min(end, s.length());
        return start >= e ? "" : s.substring(Math.max(0, start), e);
    }
    public static String join(Object[] items, char sep) { return join(items, String.valueOf(sep)); }
    public static boolean isNotEmpty(CharSequence s) { return s != null && s.length() > 0; }
    public static boolean containsIgnoreCase(String s, String part) { return s != null && part != null && s.toLowerCase().contains(part.toLowerCase()); }
    public static boolean endsWithIgnoreCase(String s, String end) { return s != null && end != null && s.toLowerCase().endsWith(end.toLowerCase()); }
    public static boolean startsWithIgnoreCase(String s, String start) { return s != null && start != null && s.toLowerCase().startsWith(start.toLowerCase()); }
    public static boolean startsWithAny(String s, String... starts) { if (s == null || starts == null) return false; for (String p : starts) if (p != null && s.startsWith(p)) return true; return false; }
    public static String join(Object[] items) { return join(items, ""); }

    public static boolean startsWith(String s, String prefix) { return s != null && prefix != null && s.startsWith(prefix); }
    /** The non-empty parts of the string between the separator's characters (null: null). */
    public static String[] split(String str, String separatorChars) { return org.apache.commons.lang3.StringUtils.split(str, separatorChars); }
    /** The part after the first separator; "" when there is none. */
    public static String substringAfter(String s, String separator) {
        if (s == null) return null;
        int i = s.indexOf(separator);
        return i < 0 ? "" : s.substring(i + separator.length());
    }
    public static boolean equals(CharSequence a, CharSequence b) { return a == null ? b == null : b != null && a.toString().equals(b.toString()); }
    public static boolean isEmpty(CharSequence s) { return s == null || s.length() == 0; }
}
