// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.session;

import standin.Store;

/** System properties, per tenant: Store settings named "TENANT.KEY" or "KEY". */
public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        return Store.get().setting(tenantId + "." + key, Store.get().setting(key, null));
    }
}
