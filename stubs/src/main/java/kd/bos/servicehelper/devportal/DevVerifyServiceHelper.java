// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.Map;

import standin.Store;
import java.util.LinkedHashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.util.GitPermissionUtil;

/**
 * Developer permission on an app (store permission: entity "bos_devportal_bizapp", item = the app id or "*") and
 * the design lock of a form (store setting "lock.&lt;number&gt;" = the user holding it).
 */
public class DevVerifyServiceHelper {
    /** Whether the current user may work on the app: always when dev_permission is off. */
    public static boolean verifyPermission(String item, String bizAppId) {
        if (!Boolean.TRUE.equals(GitPermissionUtil.getParameter("dev_permission"))) return true;
        return getPermissionAppByUser(Store.get().currentUserId()).contains(bizAppId);
    }

    public static Set<String> getPermissionAppByUser(long userId) {
        Set<String> apps = new LinkedHashSet<>();
        for (DynamicObject iso : Store.get().rows("bos_app_isolation")) {
            if (iso.getLong("account") != userId) continue;
            for (DynamicObject row : iso.getDynamicObjectCollection("isolationapp")) {
                Object app = row.get("fbasedataid");
                apps.add(app instanceof DynamicObject ? String.valueOf(((DynamicObject) app).getPkValue()) : String.valueOf(app));
            }
        }
        return apps;
    }

    /** {"result": locked by another user, "username": that user's name}; off unless dev_form_lock. */
    public static Map<String, Object> verifyLock(String item, String number) {
        Map<String, Object> info = new HashMap<>();
        info.put("result", Boolean.FALSE);
        if (!Boolean.TRUE.equals(GitPermissionUtil.getParameter("dev_form_lock"))) return info;
        for (DynamicObject lock : Store.get().rows("bos_app_locking")) {
            if (number != null && number.equals(lock.getString("number")) && lock.getLong("user") != Store.get().currentUserId()) {
                DynamicObject user = Store.get().user(lock.getLong("user"));
                info.put("result", Boolean.TRUE);
                info.put("username", user == null ? null : user.getString("name"));
            }
        }
        return info;
    }

    public static Set<String> getAllLockForm() {
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject lock : Store.get().rows("bos_app_locking")) numbers.add(lock.getString("number"));
        return numbers;
    }

    public static boolean isLockFormByNumber(String number) { return getAllLockForm().contains(number); }
}
