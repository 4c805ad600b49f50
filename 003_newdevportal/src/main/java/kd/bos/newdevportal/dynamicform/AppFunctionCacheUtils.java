/*
 * Static helper that clears the app metadata cache of every business app.
 */
package kd.bos.newdevportal.dynamicform;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 应用功能分组缓存
 */
public class AppFunctionCacheUtils {

    private AppFunctionCacheUtils() {
    }

    /**
     * 清除所有应用的功能分组缓存（应用元数据缓存）
     */
    public static void removeCache() {
        // The null filter returns every app row, and the cache is cleaned once for each app id.
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id", null)) {
            AppMetaServiceHelper.cleanAppMetaCache(app.getString("id"));
        }
    }
}
