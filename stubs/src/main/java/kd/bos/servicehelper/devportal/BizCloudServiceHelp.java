// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class BizCloudServiceHelp {
    /** The cloud (bos_devportal_bizcloud row) of an app (bos_devportal_bizapp row with bizcloud). */
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = Store.get().find("bos_devportal_bizapp", appId);
        if (app == null) return null;
        Object cloud = app.get("bizcloud");
        return Store.get().find("bos_devportal_bizcloud", cloud instanceof DynamicObject ? ((DynamicObject) cloud).getPkValue() : cloud);
    }
    /** The developer (isv) of a cloud. */
    public static String getIsvByCloudId(String cloudId) {
        DynamicObject cloud = Store.get().find("bos_devportal_bizcloud", cloudId);
        return cloud == null ? null : cloud.getString("isv");
    }
    /** A cloud (bos_devportal_bizcloud row) by its id. */
    public static DynamicObject getBizCloudByID(String cloudId) {
        return Store.get().find("bos_devportal_bizcloud", cloudId);
    }
    public static kd.bos.dataentity.entity.DynamicObjectCollection getAllBizClouds() {
        return new kd.bos.dataentity.entity.DynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_devportal_bizcloud"), null, standin.Store.get().rows("bos_devportal_bizcloud"));
    }
}
