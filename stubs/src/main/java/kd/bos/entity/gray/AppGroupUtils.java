// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.gray;

/** Gray (canary) release groups: the store setting "grayGroup". */
public class AppGroupUtils {
    public static boolean isGrayGroup() { return Boolean.parseBoolean(standin.Store.get().setting("grayGroup", "false")); }
}
