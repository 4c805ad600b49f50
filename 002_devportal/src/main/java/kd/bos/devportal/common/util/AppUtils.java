package kd.bos.devportal.common.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import kd.bos.isv.ISVService;

/**
 * 开发者门户的应用工具
 */
public class AppUtils {

    /**
     * 当前开发商标识
     */
    public static String getDeveloperInfo() {
        return ISVService.getISVInfo().getId();
    }

    /**
     * 当前用户在表单上是否有该权限项
     */
    public static boolean checkPagePermission(String formId, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), 0L, null, formId,
                permItemId) == 1;
    }
}
