/*
 * Decides whether a Git operation can go ahead with cached credentials or must first collect them
 * through a login form. hasLogin looks up the context's session id in UserCacheInfo; a cached,
 * non-blank password puts the decoded user name and password into the context and lets the caller
 * continue. Otherwise showLoginPage opens the bos_devp_gitinfo form modally. The form is seeded
 * with the app id, the stored Git URL and branch, and the pending operation, and the plugin
 * resumes the work in its gitLoginInfoCallBack when the form closes.
 */
package kd.bos.devportal.business.git;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Git登录检查。
 */
public class GitLoginHandler {
    /**
     * Action key the plugin receives in its close event, telling this login form apart from other
     * forms it opened.
     */
    private static final String GIT_LOGIN_INFO_CALLBACK = "gitLoginInfoCallBack";

    /**
     * 检查登录：已登录时把用户名、密码放入上下文并返回false（可继续操作）；
     * 否则打开登录页面（登录后由插件的 gitLoginInfoCallBack 继续操作）并返回true（调用方就此停止）。
     */
    public static boolean hasLogin(GitContext context, AbstractFormPlugin plugin) {
        String sessionId = context.getSessionId();
        // A blank session id skips the cache lookup entirely, so it always ends in the login form.
        JSONObject userInfo = StringUtils.isBlank(sessionId) ? null : new UserCacheInfo().getUserInfo(sessionId);
        if (userInfo != null && StringUtils.isNotBlank(userInfo.getString("password"))) {
            // The session id is itself the encoded user name, so decoding it yields the user name;
            // the cached password is kept encoded as well.
            context.setUserName(Encrypters.decode(sessionId));
            context.setPassWord(Encrypters.decode(userInfo.getString("password")));
            return false;
        }
        showLoginPage(context, plugin);
        return true;
    }

    private static void showLoginPage(GitContext context, AbstractFormPlugin plugin) {
        // Looked up without a user name, so getSetting only tries the user-less and any-user
        // steps; with no setting, URL and branch reach the form as null.
        DynamicObject setting = new GitSettingDao().getSetting(context.getBizAppId(), context.getBizUnitId(), null);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_gitinfo");
        parameter.setCloseCallBack(new CloseCallBack(plugin, GIT_LOGIN_INFO_CALLBACK));
        parameter.setCustomParam("bizappid", context.getBizAppId());
        parameter.setCustomParam("giturl", setting == null ? null : setting.getString("giturl"));
        parameter.setCustomParam("gitbranch", setting == null ? null : setting.getString("gitbranch"));
        // The operation travels under both the gitoperate* keys and the plain operateKey/type/id
        // keys, carrying the same values.
        parameter.setCustomParam("gitoperatekey", context.getOperateKey());
        parameter.setCustomParam("gitoperateid", context.getId());
        parameter.setCustomParam("gitoperatetype", context.getType());
        parameter.setCustomParam("operateKey", context.getOperateKey());
        parameter.setCustomParam("type", context.getType());
        parameter.setCustomParam("id", context.getId());
        plugin.getView().showForm(parameter);
    }
}
