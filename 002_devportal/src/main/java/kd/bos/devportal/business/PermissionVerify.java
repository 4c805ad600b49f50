/*
 * Asks PermissionServiceHelper whether the user of the current RequestContext is an admin user,
 * and returns that answer. The class holds no state.
 */
package kd.bos.devportal.business;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 应用权限管理的授权校验：当前用户是否可管理应用权限（系统管理员）
 */
public class PermissionVerify {

    public boolean hasPermission() {
        return PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
    }
}
