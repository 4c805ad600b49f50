// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.devportal.AppMetadata;
import standin.Store;

/**
 * Apps' metadata read from the store: the app is its bos_devportal_bizapp row, its function groups
 * the bos_devportal_bizunit rows with that bizapp (id, name, type, parentid, seq).
 */
public class AppMetaServiceHelper {
    private static final String APP = "bos_devportal_bizapp";
    private static final String UNIT = "bos_devportal_bizunit";

    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean withParent) {
        return loadAppMetadataById(appId, withParent);
    }

    /** The app's metadata, or null when no app has the id. */
    public static AppMetadata loadAppMetadataById(String appId, boolean withParent) {
        DynamicObject app = Store.get().find(APP, appId);
        if (app == null) return null;
        AppMetadata meta = new AppMetadata();
        meta.setId(app.getString("id"));
        meta.setNumber(app.getString("number"));
        meta.setName(new LocaleString(app.getString("name")));
        meta.setIsv(app.getString("isv"));
        meta.setDevType(app.getString("type"));
        meta.setBizCloudID(app.getString("bizcloud"));
        meta.setParentId(app.getString("parentid"));
        meta.setMasterId(app.getString("masterid"));
        meta.getAppElement().setImage(app.getString("image"));
        for (DynamicObject unit : Store.get().rows(UNIT)) {
            if (appId.equals(unit.getString("bizapp"))) meta.getAppFunctionPackets().add(packet(unit));
        }
        return meta;
    }

    public static AppFunctionPacketElement getFunctionPacketById(String unitId, String appId, boolean withParent) {
        DynamicObject unit = Store.get().find(UNIT, unitId);
        return unit == null || !String.valueOf(appId).equals(unit.getString("bizapp")) ? null : packet(unit);
    }

    public static String getIsvByApp(AppMetadata app) { return app.getIsv(); }

    public static void cleanAppMetaCache(String appId) { }

    public static void deleteFunctionPacketById(String unitId, String appId) { Store.get().delete(UNIT, unitId); }

    private static AppFunctionPacketElement packet(DynamicObject unit) {
        AppFunctionPacketElement p = new AppFunctionPacketElement();
        p.setId(unit.getString("id"));
        p.setName(new LocaleString(unit.getString("name")));
        p.setType(unit.getString("type"));
        p.setParentId(unit.getString("parentid"));
        p.setSeq(unit.getLong("seq"));
        return p;
    }
}
