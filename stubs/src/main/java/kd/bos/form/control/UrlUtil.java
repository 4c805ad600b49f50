// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

/** Checks a link's URL: blank, http(s), relative or mail links pass; script links do not. */
public class UrlUtil {
    public static boolean checkUrl(String url) {
        if (url == null || url.trim().isEmpty()) return true;
        String u = url.trim().toLowerCase();
        return !(u.startsWith("javascript:") || u.startsWith("vbscript:") || u.startsWith("data:"));
    }
}
