// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import standin.Store;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import java.util.ArrayList;
import kd.bos.metadata.deploy.DeployFile;

/** Reads the designs kept in the store (Store.metadata(): id to design). */
public class MetadataDao {
    /** The runtime form of a design: indexed, its entities holding their items. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        AbstractMetadata meta = readMeta(id, category);
        if (meta != null) meta.createIndex();
        return meta;
    }

    /** A design kept as an object in the store (Store.metadata()), else the one saved in the form's row. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractMetadata> T readMeta(String id, MetaCategory category) {
        if (id == null) return null;
        Object kept = Store.get().metadata().get(id);
        // a kept entity design asked for as a form: the form design saved in the row when there is one
        boolean other = category == MetaCategory.Form && kept instanceof kd.bos.metadata.entity.EntityMetadata
                || category == MetaCategory.Entity && kept instanceof kd.bos.metadata.form.FormMetadata;
        if (kept instanceof AbstractMetadata && !other) return (T) kept;
        DynamicObject r = row(id);
        if (r == null) return (T) kept;
        Map<String, Object> design = design(r, category == MetaCategory.Form ? "formmeta" : "entitymeta");
        if (design == null) return (T) kept;
        DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(r.getString("modeltype"), true));
        AbstractMetadata meta = (AbstractMetadata) new DcJsonSerializer(binder).deserializeFromMap(design, null);
        if (meta.getId() == null) meta.setId(id);
        if (meta.getKey() == null) meta.setKey(r.getString("number"));
        if (meta.getModelType() == null) meta.setModelType(r.getString("modeltype"));
        return (T) meta;
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject r = rowByNumber(number);
        if (r != null) return r.getString("id");
        for (Object meta : Store.get().metadata().values()) {
            if (meta instanceof AbstractMetadata && number != null && number.equals(((AbstractMetadata) meta).getKey())) return ((AbstractMetadata) meta).getId();
        }
        return null;
    }

    /** The id of the design an extension extends (its row's masterid, or the kept design's), or the id itself. */
    public static String getMasterId(String id) {
        DynamicObject r = row(id);
        String master = r == null ? null : r.getString("masterid");
        Object kept = Store.get().metadata().get(id);
        if ((master == null || master.isEmpty()) && kept instanceof AbstractMetadata) master = ((AbstractMetadata) kept).getMasterId();
        return master == null || master.isEmpty() ? id : master;
    }
    public static final String FORM_META = "bos_formmeta";

    /** The row of a form by id, or null. */
    public static DynamicObject row(String id) { return id == null ? null : Store.get().find(FORM_META, id); }

    /** The row of a form by number, or null. */
    public static DynamicObject rowByNumber(String number) {
        for (DynamicObject r : Store.get().rows(FORM_META)) if (number != null && number.equals(r.getString("number"))) return r;
        return null;
    }

    /** The design of a form as the designer opens it: id, modelType, formmeta, entitymeta; null when unknown. */
    public static Map<String, Object> loadDesignerMetadata(String id) { return loadDesignerMetadata(id, "zh_CN"); }

    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        DynamicObject r = row(id);
        if (r == null || (design(r, "formmeta") == null && design(r, "entitymeta") == null)) return null;
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("id", id);
        content.put("modelType", r.getString("modeltype"));
        content.put("caption", r.getString("name"));
        // the translations of the design's texts: the stand-in keeps none apart from the design
        content.put("localeItems", new LinkedHashMap<>());
        content.put("formmeta", localeText(design(r, "formmeta"), lang));
        content.put("entitymeta", localeText(design(r, "entitymeta"), lang));
        return content;
    }

    /** A design as the designer reads it: each locale value (language to text) as its text in the language. */
    @SuppressWarnings("unchecked")
    private static <T> T localeText(T v, String lang) {
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<Object>) v) list.add(localeText(o, lang));
            return (T) list;
        }
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = (Map<String, Object>) v;
        if (!m.isEmpty() && m.keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}|GLang"))) return (T) (m.containsKey(lang) ? m.get(lang) : m.values().iterator().next());
        Map<String, Object> copy = new LinkedHashMap<>();
        m.forEach((k, o) -> copy.put(k, localeText(o, lang)));
        return (T) copy;
    }

    public static AbstractMetadata readBaseMeta(String id, MetaCategory category) {
        DynamicObject r = row(id);
        String parent = r == null ? null : r.getString("parentid_id");
        return readMeta(parent == null || parent.isEmpty() ? id : parent, category);
    }

    /** Writes the design of a form (its row is made when new). */
    public static void save(String id, String number, String modelType, Map<String, Object> formmeta, Map<String, Object> entitymeta) {
        DynamicObject r = row(id);
        if (r == null) {
            r = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(FORM_META), id);
        }
        r.set("number", number);
        r.set("modeltype", modelType);
        if (formmeta != null) r.set("formmeta", JSON.toJSONString(formmeta));
        // the form's name is its design's (the designer's caption, the form list read it)
        if (formmeta != null && formmeta.get("Name") != null) r.set("name", formmeta.get("Name").toString());
        if (entitymeta != null) r.set("entitymeta", JSON.toJSONString(entitymeta));
        Store.get().save(FORM_META, r);
        syncDesignTable(r);
        syncEntityDesignTable(r);
    }

    public static String getNumberById(String id) {
        DynamicObject r = row(id);
        if (r != null) return r.getString("number");
        // a design of the data file's "metadata"
        Object meta = id == null ? null : Store.get().metadata().get(id);
        return meta instanceof AbstractMetadata ? ((AbstractMetadata) meta).getKey() : null;
    }

    public static String getEntityNumberById(String id) { return getNumberById(id); }

    public static String getAppIdByFormId(String id) { DynamicObject r = row(id); return r == null ? null : r.getString("bizappid"); }

    public static String getAppNumberByAppId(String appId) {
        DynamicObject app = Store.get().find("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }

    /** True when the number is already taken (by another form than the given one). */
    public static boolean checkNumber(String number) { return rowByNumber(number) != null; }

    public static boolean checkNumber(String number, String id) {
        DynamicObject r = rowByNumber(number);
        return r != null && !r.getString("id").equals(id);
    }

    public static boolean checkName(String name) {
        for (DynamicObject r : Store.get().rows(FORM_META)) if (name != null && name.equals(r.getString("name"))) return true;
        return false;
    }

    /** Deletes a form's design: {success, message}. */
    public static Map<String, Object> delFormMetadata(String id) {
        Map<String, Object> result = new HashMap<>(2);
        boolean ok = Store.get().delete(FORM_META, id);
        // the entity object list loses its entity too
        ok = Store.get().delete("bos_entityobject", id) || ok;
        // the design tables lose the form too
        int rows = kd.bos.db.DB.update(kd.bos.db.DBRoute.meta, "delete from t_meta_formdesign where fid = ?", new Object[] {id});
        kd.bos.db.DB.update(kd.bos.db.DBRoute.meta, "delete from t_meta_formdesign_l where fid = ?", new Object[] {id});
        kd.bos.db.DB.update(kd.bos.db.DBRoute.meta, "delete from t_meta_entitydesign where fid = ?", new Object[] {id});
        ok = ok || rows > 0;
        result.put("success", ok);
        result.put("message", ok ? "metadata " + id + " deleted" : "metadata " + id + " not found");
        return result;
    }

    /**
     * An empty body in this stub: the platform's method clears the cached extension metadata of
     * the given ids, while here nothing is cached.
     */
    public static void clearExtendCache(List<String> ids) { }

    public static void clearSubRuntimeMeta(List<String> ids) { }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> design(DynamicObject r, String key) {
        Object v = r.get(key);
        if (v == null) return null;
        if (v instanceof String) return JSON.parseObject((String) v);
        if (v instanceof Map) return (Map<String, Object>) v;
        if (v instanceof DynamicObject) return toMap((DynamicObject) v);
        return null;
    }

    /** A data object read from the data file back to the JSON map it was. */
    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) v = toMap((DynamicObject) v);
            else if (v instanceof DynamicObjectCollection) {
                java.util.List<Object> list = new java.util.ArrayList<>();
                for (DynamicObject o : (DynamicObjectCollection) v) list.add(toMap(o));
                v = list;
            }
            map.put(e.getKey(), v);
        }
        return map;
    }
    /** A form's deploy file: the row's metadata file ("data"), or else its design (form and entity) as a deploy package. */
    public static List<DeployFile> getFormDeployFile(String id) {
        DynamicObject r = row(id);
        if (r == null || r.getString("data") != null || design(r, "formmeta") == null) return files("bos_formmeta", "number", ".dym", id);
        List<DeployFile> files = new ArrayList<>();
        kd.bos.metadata.deploy.DeployMetadata deploy = new kd.bos.metadata.deploy.DeployMetadata();
        deploy.setId(id);
        deploy.setMasterId(getMasterId(id));
        deploy.setVersion(r.getLong("version"));
        deploy.setBizappId(r.getString("bizappid"));
        deploy.getDesignMetas().addAll(new MetadataWriter(r.getString("modeltype")).convertToDesignMeta(
                new AbstractMetadata[] {readMeta(id, MetaCategory.Form), readMeta(id, MetaCategory.Entity)}));
        files.add(deploy.toDeployFile(r.getString("number") + ".dym"));
        return files;
    }

    public static List<DeployFile> getScriptDeployFile(String[] ids) {
        List<DeployFile> list = new ArrayList<>();
        for (String id : ids) list.addAll(files("ide_pluginscript", "txt_scriptnumber", ".ks", id));
        return list;
    }

    public static List<DeployFile> getCloudDeployFile(String id) {
        return files("bos_devportal_bizcloud", "number", ".cld", id);
    }

    private static List<DeployFile> files(String entity, String numberKey, String suffix, String id) {
        List<DeployFile> list = new ArrayList<>();
        DynamicObject row = Store.get().find(entity, id);
        if (row != null) {
            DeployFile file = new DeployFile(row.getString(numberKey) + suffix, row.getString("data"));
            file.setModelType(row.getString("modeltype"));
            list.add(file);
        }
        return list;
    }

    /** The business unit of a page: the row of bos_devportal_unitrelform (bizunit, form) for it. */
    public static String getUnitIdFromUnitrel(String formId) {
        for (DynamicObject rel : Store.get().rows("bos_devportal_unitrelform")) {
            if (formId != null && formId.equals(rel.getString("form"))) return rel.getString("bizunit");
        }
        return null;
    }
    /** The default layout of an entity's form: its form metadata. */
    public static AbstractMetadata readDefaultLayout(String entityId, boolean isRuntime) { return readMeta(entityId, MetaCategory.Form); }
    /** The deploy file of a form: its design (form and entity) as a deploy package. */
    /**
     * Writes a deployed package's design back as the forms' design; a page's own file (as
     * getFormDeployFile gives it, not a package) becomes the data of the page with its number.
     */
    public static Map<String, Object> deployMetadata(String xml, String bizUnitId, String bizAppId) { if (xml == null || !xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "").trim().startsWith("<DeployMetadata")) { Map<String, Object> page = new HashMap<>(2); page.put("success", true); page.put("id", deploy(FORM_META, "number", xml, bizAppId).get(0)); return page; } kd.bos.metadata.deploy.DeployMetadata deploy = (kd.bos.metadata.deploy.DeployMetadata) new kd.bos.dataentity.serialization.DcxmlSerializer(kd.bos.metadata.deploy.DeployMetadata.getDCBinder()).deserializeFromString(xml, null); DynamicObject r = row(deploy.getId()); String modelType = r == null ? null : r.getString("modeltype"); kd.bos.dataentity.serialization.DcxmlSerializer ser = new kd.bos.dataentity.serialization.DcxmlSerializer(new DomainModelBinder(DomainModelType.getDomainModelType(modelType))); DcJsonSerializer json = new DcJsonSerializer(new DomainModelBinder(DomainModelType.getDomainModelType(modelType))); Map<String, Object> form = null, entity = null; String number = r == null ? null : r.getString("number"); for (kd.bos.metadata.AbstractDesignMeta d : deploy.getDesignMetas()) { Object meta = ser.deserializeFromString(d.getDataXml(), null); if (meta instanceof kd.bos.metadata.entity.EntityMetadata) entity = json.serializeToMap(meta, null); else { form = json.serializeToMap(meta, null); if (((AbstractMetadata) meta).getKey() != null) number = ((AbstractMetadata) meta).getKey(); } } save(deploy.getId(), number, modelType, form, entity); place(deploy.getId(), bizUnitId, bizAppId != null ? bizAppId : deploy.getBizappId()); Map<String, Object> result = new HashMap<>(2); result.put("success", true); result.put("id", deploy.getId()); return result; }

    /** A deployed page goes to its app (the one given, else the package's) and function group (bos_devportal_unitrelform); one new to the store takes its form's model type, name and entity. */
    private static void place(String id, String bizUnitId, String bizAppId) {
        DynamicObject r = row(id);
        AbstractMetadata form = readMeta(id, MetaCategory.Form);
        if (r.getString("modeltype") == null && form != null) r.set("modeltype", form.getModelType());
        if (r.get("name") == null && form != null && form.getName() != null) r.set("name", form.getName().toString());
        if (r.get("basedatafield") == null && form instanceof kd.bos.metadata.form.FormMetadata) r.set("basedatafield", new DynamicObject(r.getDynamicObjectType(),
                ((kd.bos.metadata.form.FormMetadata) form).getEntityId() == null ? id : ((kd.bos.metadata.form.FormMetadata) form).getEntityId()));
        if (bizAppId != null) r.set("bizappid", bizAppId);
        syncDesignTable(r);
        syncEntityDesignTable(r);
        if (bizUnitId == null) return;
        Store.get().rows("bos_devportal_unitrelform").removeIf(rel -> id.equals(rel.getString("form")));
        DynamicObject rel = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_devportal_unitrelform"));
        rel.set("bizapp", bizAppId);
        rel.set("bizunit", bizUnitId);
        rel.set("form", id);
        Store.get().save("bos_devportal_unitrelform", rel);
    }

    /** Runtime metadata is read from the store as saved: a rebuild records the time it ran. */
    public static void rebuildRuntimeMetaById(String id) { rebuilt(FORM_META, id); }
    /** The deployed package of a business object extension (its design kept in t_meta_bizobj_ext). */
    public static kd.bos.metadata.deploy.DeployMetadata getBizObjExtMetadata(String formId) { kd.bos.metadata.deploy.DeployMetadata deploy = new kd.bos.metadata.deploy.DeployMetadata(); deploy.setId(formId); deploy.setMasterId(getMasterId(formId)); DynamicObject r = row(formId); deploy.setVersion(r == null ? 0 : r.getLong("version")); String modelType = r == null ? null : r.getString("modeltype"); deploy.getDesignMetas().addAll(new kd.bos.metadata.dao.MetadataWriter(modelType).convertToDesignMeta(new AbstractMetadata[] {readMeta(formId, MetaCategory.Form), readMeta(formId, MetaCategory.Entity)})); return deploy; }
    /** Keeps the platform's design tables (t_meta_formdesign, its name in t_meta_formdesign_l) in step with a form's row. */
    public static void syncDesignTable(DynamicObject r) { kd.bos.db.DB.execute(kd.bos.db.DBRoute.meta, "merge into t_meta_formdesign(fid, fnumber, fbizappid, fmodeltype, fversion, fmasterid, fisv, fparentid) key(fid) values(?,?,?,?,?,?,?,?)", new Object[] {r.getString("id"), r.getString("number"), r.getString("bizappid"), r.getString("modeltype"), r.getLong("version"), r.getString("masterid"), r.getString("isv"), r.getString("parentid_id")}); if (r.getString("name") != null) kd.bos.db.DB.execute(kd.bos.db.DBRoute.meta, "merge into t_meta_formdesign_l(fpkid, fid, flocaleid, fname, fnumber) key(fid, flocaleid) values(?,?,?,?,?)", new Object[] {r.getString("id") + "_zh_CN", r.getString("id"), "zh_CN", r.getString("name"), r.getString("number")}); }

    /** Keeps the platform's entity design table (t_meta_entitydesign) in step with a form's row that holds an entity design. */
    public static void syncEntityDesignTable(DynamicObject r) {
        if (r.get("entitymeta") == null) return;
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.meta, "merge into t_meta_entitydesign(fid, fnumber, fbizappid, fmodeltype, fversion, ftype, fparentid, finheritpath) key(fid) values(?,?,?,?,?,?,?,?)",
                new Object[] {r.getString("id"), r.getString("number"), r.getString("bizappid"), r.getString("modeltype"), r.getLong("version"), r.getString("type"), r.getString("parentid_id"), r.getString("inheritpath")});
    }

    public static List<DeployFile> getFormDeployFile(String id, String bizAppId, String bizUnitId) { return getFormDeployFile(id); }

    /** The app's metadata file: its metadata as JSON. */
    public static List<DeployFile> getAppDeployFile(String appId) {
        List<DeployFile> list = new ArrayList<>();
        kd.bos.metadata.devportal.AppMetadata meta = kd.bos.servicehelper.devportal.AppMetaServiceHelper.loadAppMetadataById(appId, false);
        if (meta != null) list.add(new DeployFile(meta.getNumber() + ".app", com.alibaba.fastjson.JSON.toJSONString(meta)));
        return list;
    }
    /**
     * Deploys a page's metadata file: the content (whose root element carries number="...") becomes
     * the data of the page with that number, made when missing. Returns the page's id.
     */
    public static List<String> deployMetadata(String content) { return java.util.Collections.singletonList((String) deployMetadata(content, null, null).get("id")); }

    public static List<String> deployMetadata(kd.bos.metadata.deploy.DeployMetadata metadata, String bizUnitId, String bizAppId) {
        return deploy("botp_rule", "number", metadata.getContent(), bizAppId);
    }

    public static void deployScript(String content, String bizUnitId, String bizAppId) { deploy("ide_pluginscript", "txt_scriptnumber", content, bizAppId); }

    public static void deployCloud(String content) { deploy("bos_devportal_bizcloud", "number", content, null); }

    public static void deployAppMetadata(String content) { deploy("bos_devportal_bizapp", "number", content, null); }

    public static void rebuildRuntimeAppMetaById(String id) { rebuilt("bos_devportal_bizapp", id); }

    private static void rebuilt(String entity, String id) {
        DynamicObject row = Store.get().find(entity, id);
        if (row != null) row.set("rebuildtime", new java.util.Date());
    }

    private static List<String> deploy(String entity, String numberKey, String content, String bizAppId) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("number=\"([^\"]+)\"").matcher(content == null ? "" : content);
        // a deploy package (e.g. DeployAppMetadata) names its design's number in a Number element
        if (!m.find()) m = java.util.regex.Pattern.compile("<Number>([^<]+)</Number>").matcher(content == null ? "" : content);
        if (!m.find(0)) throw new IllegalArgumentException("metadata without number");
        String number = m.group(1);
        DynamicObject row = null;
        for (DynamicObject r : Store.get().rows(entity)) if (number.equals(r.getString(numberKey))) row = r;
        if (row == null) {
            row = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entity));
            row.set(numberKey, number);
            if (bizAppId != null) row.set("bizappid", bizAppId);
        }
        row.set("data", content);
        Store.get().save(entity, row);
        List<String> ids = new java.util.ArrayList<>();
        ids.add(row.getString("id"));
        return ids;
    }
    /** The portal's app caches: the stand-in reads the store each time, so there is nothing to clean. */
    public static void cleanAllPortalAppCache() { }
    /** The app caches: the stand-in reads the store each time, so there is nothing to clean. */
    public static void cleanAppCache(String appId, String appMasterId) { }
    /**
     * An empty body in this stub: the platform's method drops all cached app metadata, while here
     * each read goes to the store.
     */
    public static void cleanAllAppMetadataCache() { }
    public static void deployScript(String content) { deployScript(content, null, null); }
}
