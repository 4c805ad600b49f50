// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.session;

public class SystemPropertyUtils {
    /** A system property of the tenant: Store setting "TENANT.KEY", else "KEY". */
    public static String getProptyByTenant(String key, String tenantId) {
        return standin.Store.get().setting(tenantId + "." + key, standin.Store.get().setting(key, null));
    }
}
