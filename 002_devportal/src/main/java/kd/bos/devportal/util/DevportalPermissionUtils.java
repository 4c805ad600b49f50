/*
 * Answers whether the current user holds one given permission item on the developer portal home
 * form.
 */
package kd.bos.devportal.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 开发者门户的功能权限
 */
public class DevportalPermissionUtils {

    private static final String PC_DEVPORTAL_MAIN = "pc_devportal_main";

    private DevportalPermissionUtils() {
    }

    /**
     * 当前用户在“开发者门户首页”上是否有该权限项（如查询 47150e89000000ac）
     */
    public static boolean isDevportalViewPermission(String permItemId) {
        // Only a result of exactly 1 counts as permitted; any other returned value gives false.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), 0L, null,
                PC_DEVPORTAL_MAIN, permItemId) == 1;
    }
}
