// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.util;

import standin.Store;

public class GitPermissionUtil {
    /** A developer-portal parameter (setting of the same name): "true"/"false" as a switch, else its text; false when unset. */
    public static Object getParameter(String key) {
        String v = Store.get().setting(key, "false");
        return "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v;
    }
}
