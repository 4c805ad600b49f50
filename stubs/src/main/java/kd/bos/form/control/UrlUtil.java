// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

/** Checks a link's URL: blank, http(s), relative or mail links pass; script links do not. */
public class UrlUtil {
    public static boolean checkUrl(String url) {
        if (url == null || url.trim().isEmpty()) return true;
        String u = url.trim().toLowerCase();
        return !(u.startsWith("javascript:") || u.startsWith("vbscript:") || u.startsWith("data:"));
    }
    /** The value of a query parameter of the URL; null when absent. */
    public static String getParam(String url, String name) {
        int q = url.indexOf('?');
        if (q < 0) return null;
        for (String kv : url.substring(q + 1).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) return kv.substring(eq + 1);
        }
        return null;
    }
}
