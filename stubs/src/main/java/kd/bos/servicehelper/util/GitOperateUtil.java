// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import standin.Store;

/**
 * The app's Git working copy on this machine (setting "gitpath.APPID", else a folder under java.io.tmpdir): the
 * portal exports metadata files into it and imports them back.
 */
public class GitOperateUtil {
    public static String getPath(String bizAppId) {
        return Store.get().setting("gitpath." + bizAppId, System.getProperty("java.io.tmpdir") + File.separator + "devportal-git" + File.separator + bizAppId);
    }

    public static boolean isHaveFile(String bizAppId) {
        File[] files = new File(getPath(bizAppId)).listFiles();
        return files != null && files.length > 0;
    }

    public static void exportAppFile(String bizAppId, String path) throws IOException { write(MetadataDao.getAppDeployFile(bizAppId), path); }
    public static void exportFormMetadata(String formId, String path) throws IOException { write(MetadataDao.getFormDeployFile(formId), path); }
    public static void exportScriptMetadata(String scriptId, String path) throws IOException { write(MetadataDao.getScriptDeployFile(new String[] {scriptId}), path); }

    /** Saves the app's metadata file (NUMBER.app) of the working copy back as the app's metadata. */
    public static void importAppMetadata(String bizAppId) throws IOException {
        DynamicObject app = Store.get().find("bos_devportal_bizapp", bizAppId);
        File file = app == null ? null : new File(getPath(bizAppId), app.getString("number") + ".app");
        if (file != null && file.exists()) {
            kd.bos.servicehelper.devportal.AppMetaServiceHelper.save(com.alibaba.fastjson.JSON.parseObject(Files.readString(file.toPath(), StandardCharsets.UTF_8), kd.bos.metadata.devportal.AppMetadata.class));
        }
    }

    /** Deploys the pages' files (id -> number; NUMBER.dym) of the working copy into the app. */
    public static void importPageMetadata(Map<String, String> pageIds, String bizAppId, Object plugin) throws IOException {
        for (String number : pageIds.values()) {
            File file = new File(getPath(bizAppId), number + ".dym");
            if (file.exists()) MetadataDao.deployMetadata(Files.readString(file.toPath(), StandardCharsets.UTF_8), null, bizAppId);
        }
    }

    /** Deploys the scripts' files (id -> number; NUMBER.ks) of the working copy into the app. */
    public static void importScriptMetadata(Map<String, String> scripts, String bizAppId) throws IOException {
        for (String number : scripts.values()) {
            File file = new File(getPath(bizAppId), number + ".ks");
            if (file.exists()) MetadataDao.deployScript(Files.readString(file.toPath(), StandardCharsets.UTF_8), null, bizAppId);
        }
    }

    private static void write(List<DeployFile> files, String path) throws IOException {
        new File(path).mkdirs();
        for (DeployFile f : files) Files.writeString(new File(path, f.getFileName()).toPath(), f.getFileContent() == null ? "" : f.getFileContent(), StandardCharsets.UTF_8);
    }
}
