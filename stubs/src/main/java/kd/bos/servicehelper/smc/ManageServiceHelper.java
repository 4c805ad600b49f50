// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** The apps and clouds switched off in this data centre: rows whose "enable" is "0". */
public class ManageServiceHelper {
    public static Set<String> getDisabledAppIds() { return disabled("bos_devportal_bizapp"); }
    public static Set<String> getDisabledCloudIds() { return disabled("bos_devportal_bizcloud"); }

    private static Set<String> disabled(String entity) {
        Set<String> ids = new HashSet<>();
        for (DynamicObject r : Store.get().rows(entity)) if ("0".equals(r.getString("enable"))) ids.add(r.getString("id"));
        return ids;
    }
}
