// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class AppMetadataCache {
    public static String getAppNumberById(String appId) {
        DynamicObject app = Store.get().find("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }
}
