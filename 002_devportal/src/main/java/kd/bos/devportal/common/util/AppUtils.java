/*
 * Static helpers for the developer portal. They resolve the current ISV and test whether apps or
 * clouds belong to it, check permissions and deletion, write bos_log entries, and delete files and
 * check paths. They also generate extension and app numbers capped at 25 characters, and look up
 * SVN or Git settings and session keys. Every ownership check goes through getDeveloperInfo, so
 * its answer follows the current ISV context.
 */
package kd.bos.devportal.common.util;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;

/**
 * 开发者门户的应用工具
 */
public class AppUtils {

    /**
     * 当前开发商标识
     */
    public static String getDeveloperInfo() {
        return ISVService.getISVInfo().getId();
    }

    /**
     * 当前用户在表单上是否有该权限项
     */
    public static boolean checkPagePermission(String formId, String permItemId) {
        // Only a result of 1 counts as granted; any other value is treated as denied.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), 0L, null, formId,
                permItemId) == 1;
    }

    /**
     * 应用所属开发商标识，应用不存在时为空串
     */
    public static String getIsvByAppId(String bizAppId) {
        DynamicObject app = StringUtils.isBlank(bizAppId) ? null
                : BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp", "isv");
        // A blank id, a missing app or a null isv all give an empty string, so
        // checkResourceBelongsToCurDeveloper can call equals without a null check.
        return app == null || app.getString("isv") == null ? "" : app.getString("isv");
    }

    /**
     * 应用是否属于当前开发商
     */
    public static boolean checkResourceBelongsToCurDeveloper(String bizAppId) {
        return getIsvByAppId(bizAppId).equals(getDeveloperInfo());
    }

    /**
     * 云是否属于当前开发商
     */
    public static boolean checkCloudResourceBelongsToCurDeveloper(String bizCloudId) {
        DynamicObject cloud = StringUtils.isBlank(bizCloudId) ? null
                : BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", "isv");
        // String.valueOf turns a null ISV id into the text null instead of throwing. A missing
        // cloud returns false.
        return cloud != null && String.valueOf(getDeveloperInfo()).equals(cloud.getString("isv"));
    }

    /**
     * 资源能否删除：其所在应用须属于当前开发商，否则提示并返回 false
     */
    public static boolean checkDeleteResource(String id, String bizAppId, IFormView view, String resourceType,
            String sceneType) {
        // Returns true with no prompt when the app belongs to the current ISV. Otherwise the tip
        // is shown only if a view is given.
        if (checkResourceBelongsToCurDeveloper(bizAppId)) {
            return true;
        }
        if (view != null) {
            view.showTipNotification(ResManager.loadKDString("当前开发商没有该资源权限。", "AppUtils_0",
                    "bos-devportal-plugin"));
        }
        return false;
    }

    /**
     * 记录操作日志（bos_log）
     */
    public static void addLog(String bizObj, String opName, String opDescription) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log");
        log.set("bizobj", bizObj);
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        // Each call saves its own single row right away.
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * 删除文件或目录（含其下全部内容）
     */
    public static void deleteKd(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are deleted first because File.delete fails on a non-empty directory. listFiles
        // returns null for plain files, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteKd(child);
            }
        }
        // If deletion fails now, the file is scheduled for removal at JVM exit instead of raising
        // an error.
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * 校验文件路径：不得含上级目录（..）
     */
    public static String checkFilePath(String path) {
        // Backslashes are normalized and a slash appended so that a trailing .. is caught too. For
        // example, a\.. becomes a/../ and is rejected, while a..b becomes a..b/ and passes.
        if (path != null && (path.replace('\\', '/') + "/").contains("../")) {
            throw new KDBizException(ResManager.loadKDString("文件路径不合法。", "AppUtils_1", "bos-devportal-plugin"));
        }
        return path;
    }

    /**
     * 元数据文件的完整路径：目录下 metadata 文件夹中的文件名（打包、签入都取该文件夹）
     */
    public static String getMetaXmlPath(String fileName, String path) {
        // Both parts are checked before they are joined. For example, f.xml under /tmp/app gives
        // /tmp/app/metadata/f.xml where the separator is a slash.
        return checkFilePath(path) + File.separator + "metadata" + File.separator + checkFilePath(fileName);
    }

    /**
     * 扩展标识：【开发商标识】_【标识】_ext，至多 25 位
     */
    public static String autoExtendedNumber(String number) {
        String isv = getDeveloperInfo();
        // Lowercasing with Locale.ENGLISH avoids locale-specific case rules.
        number = number.toLowerCase(Locale.ENGLISH);
        // The prefix is added only for a non-blank ISV other than kingdee, and only if the number
        // does not already start with isv_, so it is never doubled.
        if (!"kingdee".equalsIgnoreCase(isv) && StringUtils.isNotBlank(isv)
                && !number.startsWith(isv.toLowerCase(Locale.ENGLISH) + "_")) {
            number = isv.toLowerCase(Locale.ENGLISH) + "_" + number;
        }
        number += "_ext";
        // Truncation keeps the suffix. For example, a 30-character result keeps its first 21
        // characters and then adds _ext, giving 25.
        if (number.length() > 25) {
            number = number.substring(0, 25 - "_ext".length()) + "_ext";
        }
        return number;
    }

    /**
     * 会话中保存SVN登录信息的键
     */
    public static String getSessionKey(String svnPath, String sessionId) {
        // The key has the form svn_path_session. The svndiff_ variant below keeps diff logins
        // apart from ordinary ones.
        return "svn_" + svnPath + "_" + sessionId;
    }

    /**
     * 应用配置的SVN路径（svnmanage中的svnurl），未配置时为null
     */
    public static String getSVNPathByAppId(String bizAppId) {
        // Selects the row whose manage type is svn. getGitPathByAppId reads the same field from
        // the row typed git.
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("svnmanage", "svnurl",
                new QFilter[] { new QFilter("bizappid", "=", bizAppId), new QFilter("managetype", "=", "svn") });
        return setting == null ? null : setting.getString("svnurl");
    }

    /**
     * 应用配置的Git路径（svnmanage中托管方式为git的svnurl），未配置时为null
     */
    public static String getGitPathByAppId(String bizAppId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("svnmanage", "svnurl",
                new QFilter[] { new QFilter("bizappid", "=", bizAppId), new QFilter("managetype", "=", "git") });
        return setting == null ? null : setting.getString("svnurl");
    }

    /**
     * 配置的SVN服务地址（系统属性 devportal.svn.url）
     */
    public static String getSvnUrl() {
        // Null when the system property is not set.
        return System.getProperty("devportal.svn.url");
    }

    /**
     * SVN比对使用的会话：沿用原会话，没有时用当前会话
     */
    public static String getSessionIdForSvnDiff(String oldSessionId) {
        // Reusing the earlier session keeps the keys from getSessionKeyForSvnDiff stable across
        // requests.
        return StringUtils.isNotBlank(oldSessionId) ? oldSessionId : RequestContext.get().getGlobalSessionId();
    }

    /**
     * 会话中保存SVN比对登录信息的键
     */
    public static String getSessionKeyForSvnDiff(String svnPath, String sessionId) {
        return "svndiff_" + svnPath + "_" + sessionId;
    }

    /**
     * 应用标识：已被其他应用占用时在后缀前加序号（如 kd_app_ext 被占用则为 kd_app1_ext），至多 25 位
     */
    public static String autoAppNumber(String bizCloudId, String number, String suffix) {
        // Strips the suffix once to get the base, for example kd_app_ext with _ext gives kd_app.
        // If the suffix is absent, the whole number is the base.
        String base = number.endsWith(suffix) ? number.substring(0, number.length() - suffix.length()) : number;
        String candidate = number;
        // Tries the number as given first, then sequence 1, 2 and so on, until no
        // bos_devportal_bizapp row has that number. Each attempt is one query, and the first
        // candidate is never truncated.
        for (int i = 1; QueryServiceHelper.exists("bos_devportal_bizapp",
                new QFilter[] { new QFilter("number", "=", candidate) }); i++) {
            String seq = String.valueOf(i);
            // Room left for the base after the digits and the suffix. For example, seq 1 with _ext
            // leaves 20 characters and seq 10 leaves 19.
            int max = 25 - seq.length() - suffix.length();
            // The suffix is always appended, so kd_app with _ext that is already taken becomes
            // kd_app1_ext.
            candidate = (base.length() > max ? base.substring(0, max) : base) + seq + suffix;
        }
        return candidate;
    }
}
