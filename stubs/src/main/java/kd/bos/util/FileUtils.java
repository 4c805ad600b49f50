// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.util;

/** File name checks: a path is cleaned of control characters and ".." steps. */
public class FileUtils {
    public static String cleanString(String path) {
        if (path == null) return null;
        String p = path.replaceAll("[\\u0000-\\u001f]", "");
        while (p.contains("../") || p.contains("..\\")) p = p.replace("../", "").replace("..\\", "");
        return p;
    }
}
