// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import standin.Rows;
import standin.Store;
import java.util.ArrayList;
import java.util.List;
import kd.bos.metadata.deploy.DeployFile;

/**
 * Reads and writes apps' metadata in the store: the app row (bos_devportal_bizapp), its function
 * packets (bos_devp_metadataunit) and menus (bos_devp_appmenu), both keyed by "bizapp".
 */
public class AppMetaServiceHelper {
    private static final String APP = "bos_devportal_bizapp";
    private static final String UNIT = "bos_devp_metadataunit";
    private static final String MENU = "bos_devp_appmenu";

    /**
     * This stub keeps no cache and ignores withExt; it reads the store each time, where the host
     * serves apps' metadata from its cache.
     */
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean withExt) { return loadAppMetadataById(appId, withExt); }

    public static AppMetadata loadAppMetadataById(String appId, boolean withExt) {
        DynamicObject app = appId == null ? null : Store.get().find(APP, appId);
        if (app == null) return null;
        AppMetadata meta = toMetadata(app);
        for (DynamicObject u : Rows.select(UNIT, ofApp(appId), "seq", 0)) meta.getAppFunctionPackets().add(toPacket(u));
        for (DynamicObject m : Rows.select(MENU, ofApp(appId), "seq", 0)) meta.getAppMenus().add(toMenu(m));
        return meta;
    }

    public static AppMetadata getAppMetadata(String appId) { return loadAppMetadataById(appId, false); }

    public static AppFunctionPacketElement getFunctionPacketById(String funcId, String appId, boolean withExt) {
        AppMetadata meta = loadAppMetadataById(appId, withExt);
        if (meta != null) for (AppFunctionPacketElement p : meta.getAppFunctionPackets()) if (p.getId().equals(funcId)) return p;
        return null;
    }

    public static AppMenuElement getMenuById(String menuId, String appId, boolean withExt) {
        AppMetadata meta = loadAppMetadataById(appId, withExt);
        if (meta != null) for (AppMenuElement m : meta.getAppMenus()) if (m.getId().equals(menuId)) return m;
        return null;
    }

    public static AppMenuElement CreateBlankAppMenuElement() { return new AppMenuElement(); }
    public static AppFunctionPacketElement CreateBlankAppFunctionPacketElement() { return new AppFunctionPacketElement(); }

    public static String getIsvByAppId(String appId) {
        DynamicObject app = Store.get().find(APP, appId);
        return app == null ? null : app.getString("isv");
    }

    public static String getIsvByApp(AppMetadata meta) { return meta.getIsv(); }

    /** An app's metadata from its row followed by its function packet rows. */
    public static AppMetadata convertDynamicObjectsToAppMetadata(DynamicObject[] objects) {
        AppMetadata meta = toMetadata(objects[0]);
        for (int i = 1; i < objects.length; i++) {
            AppFunctionPacketElement p = toPacket(objects[i]);
            if (p.getId() == null) p.setId(String.valueOf(Store.get().newId()));
            meta.getAppFunctionPackets().add(p);
        }
        return meta;
    }

    /** Saves the app row, then replaces its function packets and menus; an empty result is success. */
    public static Map<String, Object> save(AppMetadata meta) {
        DynamicObject app = Store.get().find(APP, meta.getId());
        if (app == null) app = new DynamicObject(new MainEntityType(APP));
        AppElement e = meta.getAppElement();
        app.set("id", e.getId());
        app.set("number", e.getNumber());
        app.set("name", e.getName());
        app.set("description", e.getDescription());
        app.set("isv", meta.getIsv());
        // the cloud is a reference to its row, as the app's other rows hold it
        DynamicObject cloud = meta.getBizCloudID() == null ? null : Store.get().find("bos_devportal_bizcloud", meta.getBizCloudID());
        app.set("bizcloud", cloud != null ? cloud : meta.getBizCloudID());
        // the industry is a reference to its row too; one the store does not hold reads as none, as the host's references do
        app.set("industry", meta.getIndustryId() == null ? null : Store.get().find("bos_industry", meta.getIndustryId()));
        // the industry too: a reference to its row (bos_devp_industry) when there is one
        DynamicObject industry = meta.getIndustryId() == null ? null : Store.get().find("bos_devp_industry", meta.getIndustryId());
        app.set("industry", industry != null ? industry : meta.getIndustryId());
        app.set("type", meta.getDevType());
        app.set("parentid", meta.getParentId());
        app.set("masterid", meta.getMasterId());
        app.set("inheritpath", meta.getInheritPath());
        app.set("mainformid", e.getMainFormID());
        app.set("mainformname", e.getMainFormName());
        app.set("refappid", e.getRefAppId());
        app.set("version", e.getVersion());
        Store.get().save(APP, app);
        String appId = app.getString("id");
        for (DynamicObject u : Rows.select(UNIT, ofApp(appId), null, 0)) Store.get().delete(UNIT, u.getPkValue());
        for (AppFunctionPacketElement p : meta.getAppFunctionPackets()) {
            DynamicObject u = new DynamicObject(new MainEntityType(UNIT));
            u.set("id", p.getId());
            u.set("bizapp", appId);
            u.set("number", p.getNumber());
            u.set("name", p.getName());
            u.set("seq", p.getSeq());
            u.set("parentunitid", p.getParentId());
            u.set("type", p.getType());
            u.set("description", p.getDescription() == null ? null : p.getDescription().toString());
            Store.get().save(UNIT, u);
        }
        for (DynamicObject m : Rows.select(MENU, ofApp(appId), null, 0)) Store.get().delete(MENU, m.getPkValue());
        for (AppMenuElement m : meta.getAppMenus()) {
            DynamicObject r = new DynamicObject(new MainEntityType(MENU));
            r.set("id", m.getId());
            r.set("bizapp", appId);
            r.set("number", m.getNumber());
            r.set("name", m.getName());
            r.set("caption", m.getCaption());
            r.set("description", m.getDescription());
            r.set("parentid", m.getParentId());
            r.set("menutype", m.getMenuType());
            r.set("formid", m.getFormId());
            r.set("formname", m.getFormName());
            r.set("formnumber", m.getFormNumber());
            r.set("linkurl", m.getLinkUrl());
            r.set("seq", m.getSeq());
            r.set("vectorimage", m.getVectorImage());
            r.set("iconshortcut", m.getIconShortcut());
            r.set("opentype", m.getOpenType());
            r.set("permission", m.getPermission());
            r.set("visible", m.getVisible());
            r.set("parametertype", m.getParameterType());
            r.set("parameter", m.getParameter());
            Store.get().save(MENU, r);
        }
        return new HashMap<>();
    }

    /** Saves the app's row as it is; an empty result is success. */
    public static Map<String, Object> save(DynamicObject appObject) {
        Store.get().save(APP, appObject);
        return new HashMap<>();
    }

    public static void deleteApp(String appId) {
        Store.get().delete(APP, appId);
        for (DynamicObject u : Rows.select(UNIT, ofApp(appId), null, 0)) Store.get().delete(UNIT, u.getPkValue());
        for (DynamicObject m : Rows.select(MENU, ofApp(appId), null, 0)) Store.get().delete(MENU, m.getPkValue());
    }

    public static void deleteFunctionPacketById(String funcId, String appId) { Store.get().delete(UNIT, funcId); }

    /** The host caches apps' metadata; the stand-in reads the store each time, so there is nothing to clean. */
    public static void cleanAppMetaCache(String appId) { }

    private static QFilter[] ofApp(String appId) { return new QFilter[] {new QFilter("bizapp", "=", appId)}; }

    private static String ref(DynamicObject row, String key) {
        Object v = row.get(key);
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        return v == null ? null : v.toString();
    }

    private static LocaleString text(DynamicObject row, String key) {
        Object v = row.get(key);
        return v == null ? null : v instanceof Map ? LocaleString.fromMap(toStrings((Map<?, ?>) v)) : new LocaleString(v.toString());
    }

    private static Map<String, String> toStrings(Map<?, ?> m) {
        Map<String, String> out = new HashMap<>();
        m.forEach((k, v) -> out.put(String.valueOf(k), v == null ? null : v.toString()));
        return out;
    }

    private static AppMetadata toMetadata(DynamicObject app) {
        AppMetadata meta = new AppMetadata();
        AppElement e = meta.getAppElement();
        e.setId(app.getString("id"));
        e.setNumber(app.getString("number"));
        if (text(app, "name") != null) e.setName(text(app, "name"));
        if (text(app, "description") != null) e.setDescription(text(app, "description"));
        e.setDescription(text(app, "description"));
        e.setMainFormID(app.getString("mainformid"));
        e.setMainFormName(app.getString("mainformname"));
        e.setRefAppId(app.getString("refappid"));
        e.setVersion(app.getString("version"));
        e.setDbRoute(app.getString("dbroute"));
        e.setDeployStatus(app.getString("deploystatus"));
        e.setHomeURL(app.getString("homeurl"));
        e.setOpenType(app.getString("opentype"));
        e.setVisible(app.getString("visible"));
        e.setImage(app.getString("image"));
        meta.setIsv(app.getString("isv"));
        meta.setBizCloudID(ref(app, "bizcloud"));
        meta.setIndustryId(ref(app, "industry") == null || ref(app, "industry").isEmpty() ? null : Long.valueOf(ref(app, "industry")));
        meta.setDevType(app.getString("type"));
        meta.setParentId(app.getString("parentid"));
        meta.setMasterId(app.getString("masterid"));
        meta.setInheritPath(app.getString("inheritpath"));
        return meta;
    }

    private static AppFunctionPacketElement toPacket(DynamicObject u) {
        AppFunctionPacketElement p = new AppFunctionPacketElement();
        p.setId(u.getString("id"));
        p.setNumber(u.getString("number"));
        if (text(u, "name") != null) p.setName(text(u, "name"));
        p.setSeq((short) u.getInt("seq"));
        // a top-level unit (no parent, or the stored one space) has the parent "", as its callers read it
        p.setParentId(u.getString("parentunitid") == null || u.getString("parentunitid").trim().isEmpty() ? "" : u.getString("parentunitid"));
        p.setType(u.getString("type"));
        p.setDescription(u.getString("description") == null ? null : new LocaleString(u.getString("description")));
        return p;
    }

    private static AppMenuElement toMenu(DynamicObject r) {
        AppMenuElement m = new AppMenuElement();
        m.setId(r.getString("id"));
        m.setNumber(r.getString("number"));
        if (text(r, "name") != null) m.setName(text(r, "name"));
        m.setCaption(text(r, "caption"));
        m.setDescription(text(r, "description"));
        m.setParentId(r.getString("parentid"));
        m.setMenuType(r.getString("menutype"));
        m.setFormId(r.getString("formid"));
        m.setFormName(r.getString("formname"));
        m.setFormNumber(r.getString("formnumber"));
        m.setLinkUrl(r.getString("linkurl"));
        m.setSeq((short) r.getInt("seq"));
        m.setVectorImage(r.getString("vectorimage"));
        m.setIconShortcut(r.getString("iconshortcut"));
        m.setOpenType(r.getString("opentype"));
        m.setPermission(r.getString("permission"));
        m.setVisible(r.getString("visible"));
        m.setParameterType(r.getString("parametertype"));
        m.setParameter(r.getString("parameter"));
        return m;
    }

    /** The app's own file: NUMBER.app. */
    public static List<DeployFile> getAppDeployFile(String appId) {
        List<DeployFile> list = new ArrayList<>();
        DynamicObject row = Store.get().find("bos_devportal_bizapp", appId);
        if (row != null) list.add(new DeployFile(row.getString("number") + ".app", row.getString("data")));
        return list;
    }
    /** An app's metadata made from its row (not yet saved). */
    public static AppMetadata getAppMetadata(DynamicObject app) { return toMetadata(app); }
    /** Deploys an app metadata (its deploy XML) to a cloud, as the metadata store does. */
    public static void deployAppMetadata(String content, String cloudId) { kd.bos.metadata.dao.MetadataDao.deployAppMetadata(content); }
    public static AppMetadata loadAppMetadataById(String appId) { return loadAppMetadataById(appId, false); }
}
