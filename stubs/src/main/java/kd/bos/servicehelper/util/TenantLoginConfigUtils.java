// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.util;

import standin.Store;

public class TenantLoginConfigUtils {
    public static String getLogoUrlConfig() { return Store.get().setting("tenantLogoUrl", null); }
    public static boolean isUseTenantLoginConfig() { return Boolean.parseBoolean(Store.get().setting("useTenantLoginConfig", "false")); }
}
