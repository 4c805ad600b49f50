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
}
