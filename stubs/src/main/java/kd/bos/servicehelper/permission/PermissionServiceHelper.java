// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.permission;

import standin.Store;

public class PermissionServiceHelper {
    /** 1 when the host data grants the user the permission item on the entity, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItem) {
        return Store.get().hasPermission(userId, entityNum, permItem) ? 1 : 0;
    }
    /** Whether the user row of the host data is marked "admin". */
    public static boolean isAdminUser(long userId) {
        kd.bos.dataentity.entity.DynamicObject user = Store.get().user(userId);
        return user != null && user.getBoolean("admin");
    }
    /** The users' app caches; the stand-in reads permissions from the store each time, so there is nothing kept. */
    public static void clearAllUserAppCache() { }
    /** Whether the host data grants the user the permission item on the entity (the app is not looked at). */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItem) {
        return Store.get().hasPermission(userId, entityNum, permItem);
    }
    /** The apps the user administers: the store's setting "adminApps.USERID" (app ids, comma separated); none: no limit. */
    public static kd.bos.permission.api.AdminAppResult getAdminApps(long userId, boolean onlyManaged) {
        String apps = standin.Store.get().setting("adminApps." + userId, null);
        if (apps == null) return new kd.bos.permission.api.AdminAppResult(false, null);
        return new kd.bos.permission.api.AdminAppResult(true, new java.util.ArrayList<>(java.util.Arrays.asList(apps.split(","))));
    }
}
