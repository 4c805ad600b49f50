// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.dbversion;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dbversion.IndustryVersionInfo;
import standin.Store;

/** Installed product versions: the store's rows of "industryversion" (productnumber, version). */
public class IndustryVersionServiceHelper {
    public static List<IndustryVersionInfo> getVersionInfos() {
        List<IndustryVersionInfo> list = new ArrayList<>();
        for (DynamicObject row : Store.get().rows("industryversion")) {
            list.add(new IndustryVersionInfo(row.getString("productnumber"), row.getString("version")));
        }
        return list;
    }
}
