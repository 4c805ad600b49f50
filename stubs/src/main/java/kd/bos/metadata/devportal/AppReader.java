// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;

/** Apps (bos_devportal_bizapp). */
public class AppReader {
    /** The number of the app with the id, from the store's apps (bos_devportal_bizapp); null when none. */
    public static String getAppNumberById(String id) {
        kd.bos.dataentity.entity.DynamicObject app = standin.Store.get().find("bos_devportal_bizapp", id);
        return app == null ? null : app.getString("number");
    }
}
