/*
 * Drives SVN actions from a form plugin. svnConfirmOperate stores the operation under "svninfo" in
 * the page cache and asks for confirmation. beforeSvnOperate then requires an SVN path for the
 * owning app and takes credentials from the page cache or the session, opening the SVN login form
 * when no user name is found. For "svnrevert" it overwrites the resource's metadata with the
 * latest file read through SVNCodeHostingServiceImpl. For any other key it puts check-in state
 * into the page cache and opens the check-in chooser.
 */
package kd.bos.devportal.business.hosting;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAOFactory;

/**
 * SVN操作：确认、登录检查，签入（打开签入选择页面）与还原（取SVN最新版本写回元数据）。
 */
public class SvnOperationUtil {
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
    private static final String USERNAME = "username";
    private static final String PSD = "password";

    /** 操作前确认；确认后由插件在 svnOperateCallBack 中取 svninfo 继续操作。 */
    public static void svnConfirmOperate(String id, String type, String operateKey, String sessionId, AbstractFormPlugin plugin) {
        JSONObject svnInfo = new JSONObject();
        svnInfo.put("svnoperateid", id);
        svnInfo.put("svnoperatetype", type);
        svnInfo.put("svnoperatekey", operateKey);
        svnInfo.put("svnoperatesessionid", sessionId);
        plugin.getPageCache().put("svninfo", svnInfo.toJSONString());
        // Only "svnrevert" gets the revert prompt; every other key gets the check-in prompt.
        String msg = "svnrevert".equals(operateKey)
                ? ResManager.loadKDString("确定要将资源还原至SVN最新版本吗?", "SvnOperationUtil_0", BOS_DEVPORTAL_BUSINESS)
                : ResManager.loadKDString("确定要将资源签入SVN吗?", "SvnOperationUtil_1", BOS_DEVPORTAL_BUSINESS);
        plugin.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("svnOperateCallBack"));
    }

    /**
     * 操作前检查：应用须配置SVN路径；会话中没有登录信息时打开SVN登录页面，
     * 否则执行操作：svnrevert 还原，其余打开签入选择页面。
     */
    public static void beforeSvnOperate(String operateKey, String id, String type, String sessionId, boolean isChecked,
                                        AbstractFormPlugin plugin) {
        String bizAppId = getBizAppId(type, id);
        // A blank path stops the action before any credentials are looked for.
        String svnPath = AppUtils.getSVNPathByAppId(bizAppId);
        if (StringUtils.isBlank(svnPath)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请在SVN管理中配置基础应用的SVN路径。", "SvnOperationUtil_2", BOS_DEVPORTAL_BUSINESS));
            return;
        }
        String userName = plugin.getPageCache().get(USERNAME);
        String passWord = plugin.getPageCache().get(PSD);
        // The session is read only when the page cache has no user name and a session id is given.
        // A stored login replaces both the user name and the password.
        if (StringUtils.isBlank(userName) && StringUtils.isNotBlank(sessionId)) {
            String attribute = SessionDAOFactory.getSessionDAO(sessionId).getAttribute(AppUtils.getSessionKey(svnPath, sessionId));
            if (StringUtils.isNotBlank(attribute)) {
                JSONObject info = JSONObject.parseObject(attribute);
                userName = info.getString(USERNAME);
                passWord = info.getString(PSD);
            }
        }
        // Only the user name decides whether login is needed; a blank password goes through.
        if (StringUtils.isBlank(userName)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_svnlogin");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("svnoperatekey", operateKey);
            parameter.setCustomParam("svnoperateid", id);
            parameter.setCustomParam("svnoperatetype", type);
            parameter.setCustomParam("svnpath", svnPath);
            parameter.setCustomParam("bizappid", bizAppId);
            parameter.setCloseCallBack(new CloseCallBack(plugin, "svnlogincallback"));
            plugin.getView().showForm(parameter);
            return;
        }
        if ("svnrevert".equals(operateKey)) {
            // The stored password passes through Encrypters.decode before it reaches SVN.
            revert(id, type, svnPath, userName, Encrypters.decode(passWord), plugin);
            return;
        }
        // Mapping: "script" becomes SCRIPT_TYPE, "app" becomes APP_TYPE, and any other type
        // becomes PAGE_TYPE. The match is case-sensitive, unlike getBizAppId.
        String checkinType = "script".equals(type) ? "SCRIPT_TYPE" : ("app".equals(type) ? "APP_TYPE" : "PAGE_TYPE");
        // These page-cache entries, including the session id under "svnmsg", are there for
        // "svncheckincallback" to read after the chooser closes.
        plugin.getPageCache().put("bizid", id);
        plugin.getPageCache().put("bizappid", bizAppId);
        plugin.getPageCache().put("checkintype", checkinType);
        plugin.getPageCache().put("svnmsg", sessionId);
        plugin.getPageCache().put("ischecked", String.valueOf(isChecked));
        JSONObject pathMsg = new JSONObject();
        pathMsg.put("svnpath", svnPath);
        plugin.getPageCache().put("pathmsg", pathMsg.toJSONString());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_svnchoose");
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCustomParam("bizid", id);
        parameter.setCustomParam("type", checkinType);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "svncheckincallback"));
        plugin.getView().showForm(parameter);
    }

    /** 资源在SVN上的锁定人，没有锁定时为null。 */
    public static String getSVNLockUser(String id, String type, String userName, String passWord) {
        // Passes the raw type, which getFileName also accepts as "script". A blank SVN path
        // returns null without a server call.
        String svnPath = AppUtils.getSVNPathByAppId(getBizAppId(type, id));
        if (StringUtils.isBlank(svnPath)) {
            return null;
        }
        return new SVNCodeHostingServiceImpl().getLockUser(id, type, svnPath, userName, passWord);
    }

    private static void revert(String id, String type, String svnPath, String userName, String passWord, AbstractFormPlugin plugin) {
        // Reads the first deploy file's name under svnPath/metadata. No deploy file means there is
        // nothing to read.
        java.util.List<DeployFile> files = "script".equals(type) ? MetadataDao.getScriptDeployFile(new String[] { id })
                : MetadataDao.getFormDeployFile(id);
        String content = files.isEmpty() ? null
                : new SVNCodeHostingServiceImpl().readFile(svnPath + "/metadata", files.get(0).getFileName(), userName, passWord);
        // A null content covers three cases: no deploy file, no such file in SVN, or a read error.
        if (content == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("SVN上没有该资源。", "SvnOperationUtil_3", BOS_DEVPORTAL_BUSINESS));
            return;
        }
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "script".equals(type) ? "ide_pluginscript" : "bos_formmeta");
        // Overwrites the whole data field with the SVN text and saves only this record.
        meta.set("data", content);
        SaveServiceHelper.update(new DynamicObject[] { meta });
        plugin.getView().showSuccessNotification(ResManager.loadKDString("已还原至SVN最新版本。", "SvnOperationUtil_4", BOS_DEVPORTAL_BUSINESS));
    }

    private static String getBizAppId(String type, String id) {
        // Type matching ignores case here; any other type's id is taken as the app id.
        if ("page".equalsIgnoreCase(type) || "script".equalsIgnoreCase(type)) {
            DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "script".equalsIgnoreCase(type) ? "ide_pluginscript" : "bos_formmeta");
            return meta == null ? null : meta.getString("bizappid");
        }
        return id;
    }
}
