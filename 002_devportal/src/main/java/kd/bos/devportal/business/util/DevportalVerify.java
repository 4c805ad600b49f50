/*
 * Reads developer-platform parameters through GitPermissionUtil and turns them and the request
 * arguments into permission and lock decisions. isApart interprets the permission switch and
 * getBizNumber picks which number a lock applies to. The tip methods return localized messages,
 * and the lock tip has the locking user's name filled in.
 */
package kd.bos.devportal.business.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.util.GitPermissionUtil;

/**
 * 开发平台的权限与锁定校验工具
 */
public class DevportalVerify {

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    private DevportalVerify() {
    }

    /**
     * 开发平台参数（dev_permission、dev_nopermission、dev_form_lock、dev_governance_mode 等）
     */
    public static Object getParameter(String key) {
        return GitPermissionUtil.getParameter(key);
    }

    /**
     * 是否未启用应用权限控制：未开启 dev_permission 时各应用互不限制
     */
    public static boolean isApart() {
        Object devPermission = getParameter("dev_permission");
        // A missing parameter counts as not enabled. Any non-null value must be a Boolean for the
        // cast to succeed.
        return devPermission == null || !(Boolean) devPermission;
    }

    /**
     * 参数中的应用ID
     */
    public static String getBizAppId(JSONObject arg) {
        return arg == null ? null : arg.getString("bizappid");
    }

    /**
     * 参数中锁定对象的编码：页面操作取页面编码，其余取应用编码
     */
    public static String getBizNumber(JSONObject arg, String item) {
        String pageNumber = arg.getString("bizpagenumber");
        // arg must not be null here. For example, bizpagenumber p1 with item addnewpage or
        // addnewunit yields bizappnumber, while any other item yields p1. A blank page number also
        // falls back to the app number.
        if (StringUtils.isNotBlank(pageNumber) && !"addnewunit".equals(item) && !"addnewpage".equals(item)) {
            return pageNumber;
        }
        return arg.getString("bizappnumber");
    }

    public static String getNoPermissionTip() {
        return ResManager.loadKDString("当前开发商没有该资源权限。", "DevportalVerify_0", BOS_DEVPORTAL_PLUGIN);
    }

    public static String getLockTip(String userName) {
        return String.format(ResManager.loadKDString("该资源已被用户【%s】锁定，暂不能操作。", "DevportalVerify_1",
                BOS_DEVPORTAL_PLUGIN), userName);
    }
}
