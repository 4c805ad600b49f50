// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.util;

public class FileUtils {
    /** The path with the characters a path must not carry (line breaks, NUL) removed. */
    public static String cleanString(String path) { return path == null ? null : path.replaceAll("[\\r\\n\\x00]", ""); }
}
