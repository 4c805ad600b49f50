// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;

/** Apps (bos_devportal_bizapp). */
public class AppReader {
    public static String getAppNumberById(String appId) {
        DynamicObject app = appId == null ? null : standin.Store.get().find("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }
}
