// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class UserServiceHelper {
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean withDefault) {
        Map<Long, String> paths = new HashMap<>();
        for (Long id : userIds) {
            DynamicObject user = Store.get().user(id);
            paths.put(id, user == null ? null : user.getString("avatar"));
        }
        return paths;
    }

    public static long getCurrentUserId() { return Store.get().currentUserId(); }
    /** The user's theme ({"themeNum": ...}), kept as setting "theme.USER". */
    public static Map<String, Object> getUserTheme(Long userId) {
        Map<String, Object> theme = new HashMap<>();
        theme.put("themeNum", Store.get().setting("theme." + userId, null));
        return theme;
    }
    public static void setUserTheme(Long userId, Long themeId) { Store.get().setSetting("theme." + userId, String.valueOf(themeId)); }
    public static void setUserTheme(Long userId, String themeNum) { Store.get().setSetting("theme." + userId, themeNum); }
    public static String getThemeCSS(String themeNum) { return Store.get().setting("themeCss." + themeNum, ""); }
    /** {id, name, avatar} of a user, or null. */
    public static Map<String, Object> getUserInfoByID(long userId) { kd.bos.dataentity.entity.DynamicObject u = Store.get().user(userId); if (u == null) return null; Map<String, Object> m = new java.util.HashMap<>(u.getValues()); return m; }
    /** The ids of the user types (rows of bos_usertype); with false only the enabled ones. */
    public static java.util.List<Long> getAllUserType(boolean includeDisabled) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject t : Store.get().rows("bos_usertype")) {
            if (includeDisabled || !"0".equals(String.valueOf(t.get("enable")))) ids.add(Long.valueOf(String.valueOf(t.getPkValue())));
        }
        return ids;
    }
}
