// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.Map;

import standin.Store;

/**
 * Developer permission on an app (store permission: entity "bos_devportal_bizapp", item = the app id or "*") and
 * the design lock of a form (store setting "lock.&lt;number&gt;" = the user holding it).
 */
public class DevVerifyServiceHelper {
    public static boolean verifyPermission(Object ctx, String bizAppId) {
        return Store.get().hasPermission(Store.get().currentUserId(), "bos_devportal_bizapp", bizAppId);
    }

    /** {success, lockUser}: success when the form is unlocked or locked by the current user. */
    public static Map<String, Object> verifyLock(Object ctx, String number) {
        Map<String, Object> r = new HashMap<>(2);
        String holder = Store.get().setting("lock." + number, null);
        r.put("success", holder == null || holder.equals(String.valueOf(Store.get().currentUserId())));
        r.put("lockUser", holder);
        return r;
    }
}
