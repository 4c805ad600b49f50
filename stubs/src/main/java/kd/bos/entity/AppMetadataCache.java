// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class AppMetadataCache {
    public static String getAppNumberById(String appId) {
        DynamicObject app = Store.get().find("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }
    /** The app's menus (its metadata's menus). */
    public static java.util.List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        java.util.List<AppMenuInfo> list = new java.util.ArrayList<>();
        kd.bos.metadata.devportal.AppMetadata meta = kd.bos.servicehelper.devportal.AppMetaServiceHelper.loadAppMetadataById(appId, false);
        if (meta == null) return list;
        for (kd.bos.entity.devportal.AppMenuElement m : meta.getAppMenus()) {
            AppMenuInfo info = new AppMenuInfo();
            info.setId(m.getId());
            info.setParentId(m.getParentId());
            info.setName(m.getName());
            info.setFormId(m.getFormId());
            list.add(info);
        }
        return list;
    }
    /** The app's menu (a bos_devp_appmenu row of the app), or null. */
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        DynamicObject m = Store.get().find("bos_devp_appmenu", menuId);
        if (m == null || appId == null || !appId.equals(m.getString("bizapp"))) return null;
        AppMenuInfo info = new AppMenuInfo();
        info.setId(m.getString("id"));
        info.setName(m.getString("name"));
        info.setFormId(m.getString("formid"));
        info.setParamType(m.getString("paramtype"));
        info.setParams(m.getString("params"));
        info.setOpenType(m.getString("opentype"));
        info.setPermission(m.getString("permission"));
        return info;
    }
}
