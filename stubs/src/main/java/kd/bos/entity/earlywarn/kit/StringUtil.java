// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
}
