/*
 * Keeps two process-wide concurrent maps as static state. One holds lock info keyed by resource
 * number, the other holds permissions keyed by user id and mode. Only locks can be read back here;
 * permissions are only written and evicted. Because the maps are static fields, each JVM has its
 * own copy.
 */
package kd.bos.devportal.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 开发平台缓存：资源锁定信息（按编码）与用户的应用权限（按用户、治理模式）
 */
public class DevportalCache {

    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    private static final Map<String, Object> PERMISSIONS = new ConcurrentHashMap<>();

    private DevportalCache() {
    }

    public static Object getLock(String number) {
        return LOCKS.get(number);
    }

    public static void putLock(String number, Object lockInfo) {
        LOCKS.put(number, lockInfo);
    }

    /**
     * 清除全部锁定缓存
     */
    public static void clearLock(boolean all) {
        // With false this overload does nothing, so it cannot remove a single entry.
        if (all) {
            LOCKS.clear();
        }
    }

    /**
     * 清除某资源的锁定缓存；all 为 true 时清除全部
     */
    public static void clearLock(String number, boolean all) {
        if (all) {
            LOCKS.clear();
        } else if (number != null) {
            // A null number with all set to false is skipped, since ConcurrentHashMap rejects null
            // keys.
            LOCKS.remove(number);
        }
    }

    public static void putPermission(long userId, String mode, Object permission) {
        // The key has the form userId_mode, for example user 42 in mode dev gives 42_dev.
        PERMISSIONS.put(userId + "_" + mode, permission);
    }

    /**
     * 清除用户在某治理模式下的权限缓存
     */
    public static void clearPermission(long userId, String mode) {
        PERMISSIONS.remove(userId + "_" + mode);
    }

    /**
     * 清除用户在各治理模式下的权限缓存
     */
    public static void clearPermissionUser(long userId) {
        // Matches on the userId_ prefix. For example, 42_ removes 42_dev and 42_prod but not
        // 420_dev, because the underscore marks the end of the id.
        PERMISSIONS.keySet().removeIf(key -> key.startsWith(userId + "_"));
    }
}
