// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import standin.Store;

/**
 * Apps' metadata from the store: rows of bos_devportal_bizapp (id, number, name, data, and the
 * entry "functions" of rows id, number, name, parentid).
 */
public class AppMetaServiceHelper {
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean includeExt) {
        DynamicObject row = Store.get().find("bos_devportal_bizapp", appId);
        if (row == null) return null;
        AppMetadata meta = new AppMetadata();
        meta.setId(row.getString("id"));
        meta.setNumber(row.getString("number"));
        meta.setName(new LocaleString(row.getString("name")));
        meta.setInheritPath(row.getString("inheritpath"));
        meta.setDevType(row.getString("devtype"));
        meta.setMasterId(row.getString("masterid"));
        for (DynamicObject f : row.getDynamicObjectCollection("functions")) {
            AppFunctionPacketElement e = new AppFunctionPacketElement();
            e.setId(f.getString("id"));
            e.setNumber(f.getString("number"));
            e.setName(new LocaleString(f.getString("name")));
            e.setParentId(f.getString("parentid"));
            meta.getAppFunctionPackets().add(e);
        }
        return meta;
    }

    /** The app's own file: NUMBER.app. */
    public static List<DeployFile> getAppDeployFile(String appId) {
        List<DeployFile> list = new ArrayList<>();
        DynamicObject row = Store.get().find("bos_devportal_bizapp", appId);
        if (row != null) list.add(new DeployFile(row.getString("number") + ".app", row.getString("data")));
        return list;
    }
}
