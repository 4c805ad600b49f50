// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.deploy.DeployFile;
import standin.Store;

/**
 * The host's metadata, read from the stand-in store: pages are rows of bos_formmeta (id, number,
 * bizappid, data), scripts of ide_pluginscript (id, txt_scriptnumber, bizappid, data), clouds of
 * bos_devportal_bizcloud and apps of bos_devportal_bizapp (id, number, data). A page's file is
 * NUMBER.dym, a script's NUMBER.ks, a cloud's NUMBER.cld, an app's NUMBER.app.
 */
public class MetadataDao {
    public static List<DeployFile> getFormDeployFile(String id) {
        return files("bos_formmeta", "number", ".dym", id);
    }

    public static List<DeployFile> getScriptDeployFile(String[] ids) {
        List<DeployFile> list = new ArrayList<>();
        for (String id : ids) list.addAll(files("ide_pluginscript", "txt_scriptnumber", ".ks", id));
        return list;
    }

    public static List<DeployFile> getCloudDeployFile(String id) {
        return files("bos_devportal_bizcloud", "number", ".cld", id);
    }

    public static String getNumberById(String id) {
        DynamicObject row = Store.get().find("bos_formmeta", id);
        return row == null ? null : row.getString("number");
    }

    public static String getAppNumberByAppId(String appId) {
        DynamicObject row = Store.get().find("bos_devportal_bizapp", appId);
        return row == null ? null : row.getString("number");
    }

    private static List<DeployFile> files(String entity, String numberKey, String suffix, String id) {
        List<DeployFile> list = new ArrayList<>();
        DynamicObject row = Store.get().find(entity, id);
        if (row != null) list.add(new DeployFile(row.getString(numberKey) + suffix, row.getString("data")));
        return list;
    }
    public static String getAppIdByFormId(String formId) {
        DynamicObject row = Store.get().find("bos_formmeta", formId);
        return row == null ? null : row.getString("bizappid");
    }

    /** The business unit of a page: the row of bos_devportal_unitrelform (bizunit, form) for it. */
    public static String getUnitIdFromUnitrel(String formId) {
        for (DynamicObject rel : Store.get().rows("bos_devportal_unitrelform")) {
            if (formId != null && formId.equals(rel.getString("form"))) return rel.getString("bizunit");
        }
        return null;
    }
    /** The id of the page (bos_formmeta row) with the number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        for (DynamicObject row : Store.get().rows("bos_formmeta")) if (number.equals(row.getString("number"))) return row.getString("id");
        return null;
    }

    /**
     * Deploys a page's metadata file: the content (whose root element carries number="...") becomes
     * the data of the page with that number, made when missing. Returns the page's id.
     */
    public static List<String> deployMetadata(String content) { return deployMetadata(content, null, null); }

    public static List<String> deployMetadata(String content, String bizUnitId, String bizAppId) {
        return deploy("bos_formmeta", "number", content, bizAppId);
    }

    public static List<String> deployMetadata(kd.bos.metadata.deploy.DeployMetadata metadata, String bizUnitId, String bizAppId) {
        return deploy("botp_rule", "number", metadata.getContent(), bizAppId);
    }

    public static void deployScript(String content, String bizUnitId, String bizAppId) { deploy("ide_pluginscript", "txt_scriptnumber", content, bizAppId); }

    public static void deployCloud(String content) { deploy("bos_devportal_bizcloud", "number", content, null); }

    public static void deployAppMetadata(String content) { deploy("bos_devportal_bizapp", "number", content, null); }

    /** Runtime metadata is read from the store as saved: a rebuild records the time it ran. */
    public static void rebuildRuntimeMetaById(String id) { rebuilt("bos_formmeta", id); }

    public static void rebuildRuntimeAppMetaById(String id) { rebuilt("bos_devportal_bizapp", id); }

    private static void rebuilt(String entity, String id) {
        DynamicObject row = Store.get().find(entity, id);
        if (row != null) row.set("rebuildtime", new java.util.Date());
    }

    private static List<String> deploy(String entity, String numberKey, String content, String bizAppId) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("number=\"([^\"]+)\"").matcher(content == null ? "" : content);
        if (!m.find()) throw new IllegalArgumentException("metadata without number");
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
        List<String> ids = new ArrayList<>();
        ids.add(row.getString("id"));
        return ids;
    }
}
