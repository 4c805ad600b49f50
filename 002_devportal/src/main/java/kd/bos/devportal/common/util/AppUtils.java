package kd.bos.devportal.common.util;

import java.io.File;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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
     * 记录操作日志（bos_log：表单、操作、说明、操作人、时间）
     */
    public static void addLog(String formId, String operate, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log");
        log.set("bizobjid", formId);
        log.set("opname", operate);
        log.set("opdescription", description);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[] { log });
    }

    /**
     * 规范文件路径：统一为系统分隔符，去掉重复的分隔符
     */
    public static String checkFilePath(String filePath) {
        if (filePath == null) {
            return null;
        }
        String sep = File.separator;
        String path = filePath.replace("\\", sep).replace("/", sep);
        String doubled = sep + sep;
        while (path.contains(doubled)) {
            path = path.replace(doubled, sep);
        }
        return path;
    }

    /**
     * 会话中保存SVN登录信息的键
     */
    public static String getSessionKey(String svnPath, String sessionId) {
        return "svn_" + svnPath + "_" + sessionId;
    }

    /**
     * 应用配置的SVN路径（svnmanage中的svnurl），未配置时为null
     */
    public static String getSVNPathByAppId(String bizAppId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("svnmanage", "svnurl",
                new QFilter[] { new QFilter("bizappid", "=", bizAppId), new QFilter("managetype", "=", "svn") });
        return setting == null ? null : setting.getString("svnurl");
    }

    /**
     * 资源（应用）是否属于当前开发商：应用的开发商标识与当前开发商相同
     */
    public static boolean checkResourceBelongsToCurDeveloper(String bizAppId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(bizAppId, "bos_devportal_bizapp");
        return app != null && getDeveloperInfo() != null && getDeveloperInfo().equals(app.getString("isv"));
    }
}
