// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The cloud of an app, from the store's apps. */
public class CloudAppMappingDictionary {
    public static String getCloudIdBy(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp", "bizcloud");
        if (app == null) return null;
        Object cloud = app.get("bizcloud");
        return cloud instanceof DynamicObject ? String.valueOf(((DynamicObject) cloud).getPkValue()) : (cloud == null ? null : String.valueOf(cloud));
    }
}
