// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
    public static boolean isNotBlank(String s) { return !isBlank(s); }
    /** The parts between any of the separators; empty parts dropped when asked. */
    public static String[] split(String s, boolean removeEmpty, char... separators) {
        if (s == null) return new String[0];
        java.util.List<String> parts = new java.util.ArrayList<>();
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (new String(separators).indexOf(c) >= 0) { parts.add(b.toString()); b.setLength(0); } else b.append(c);
        }
        parts.add(b.toString());
        if (removeEmpty) parts.removeIf(String::isEmpty);
        return parts.toArray(new String[0]);
    }
    public static String trim(String s) { return s == null ? null : s.trim(); }
}
