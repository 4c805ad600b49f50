// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.util;

import standin.Store;

public class GitPermissionUtil {
    /** A developer-portal parameter (setting of the same name): "true"/"false" as a switch, else its text; false when unset. */
    public static Object getParameter(String key) {
        String v = Store.get().setting(key, "false");
        return "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v;
    }
    public static String getBizAppId(String formId) { return kd.bos.metadata.dao.MetadataDao.getAppIdByFormId(formId); }
    /**
     * Whether the current user may work on the app of the resource (arg "bizappid"): {"success", "message"};
     * always allowed when dev_permission is off, else the app must be in the user's isolation apps.
     */
    public static java.util.Map<String, Object> verifyPermission(com.alibaba.fastjson.JSONObject arg, String item, String type) {
        java.util.Map<String, Object> result = new java.util.HashMap<>();
        boolean ok = kd.bos.servicehelper.devportal.DevVerifyServiceHelper.verifyPermission(item, arg == null ? null : arg.getString("bizappid"));
        result.put("success", ok);
        if (!ok) result.put("message", kd.bos.dataentity.resource.ResManager.loadKDString("您没有该应用的操作权限。", "GitPermissionUtil_0", "bos-servicehelper"));
        return result;
    }
}
