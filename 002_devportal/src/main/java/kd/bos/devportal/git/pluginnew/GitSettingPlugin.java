/*
 * Edits the origin remote and HTTP SSL settings of a personal Git repository through a form, and
 * clears cached login info for a session. On creation, fillUrl reads the repository config into
 * the url, pushurl and disablessl fields. The ok button triggers setRepositoryConfig, which writes
 * changed values back, saves the config, then returns a change map to the parent and closes. Both
 * methods reopen the repository from the personalRepository custom parameter, so the parent must
 * pass it when showing the form.
 */
package kd.bos.devportal.git.pluginnew;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitRepositoryHelper;
import kd.bos.devportal.business.git.UserCacheInfo;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;

public class GitSettingPlugin extends AbstractFormPlugin {
	private static final String CLEAN = "clean";
	private static final String BTN_OK = "btnok";
	private static final String URL = "url";
	private static final String PUSH_URL = "pushurl";
	private static final String DISABLE_SSL = "disablessl";
	private static final String LOGIN_PANEL = "loginpanel";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final Log log = LogFactory.getLog(GitSettingPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        // Only these two controls reach click, which dispatches on the same literal keys.
        this.addClickListeners(new String[]{CLEAN, BTN_OK});

    }
    @Override
    public void afterCreateNewData(EventObject e) {
        this.fillUrl();
    }
    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();	
        if("btnok".equals(key)) {
        	this.setRepositoryConfig();
		} else if("clean".equals(key)) {
			this.cleanLoginInfo();
		}

    }    private void fillUrl() {
		// The login panel starts hidden and nothing here shows it again.
		this.getView().setVisible(false, new String[]{LOGIN_PANEL});
		String personalRepository = (String)this.getView().getFormShowParameter().getCustomParam("personalRepository");

		// Try-with-resources closes the repository; on any failure the error is logged and shown,
		// and fields keep whatever was set before it.
		try (Repository repository = GitRepositoryHelper.openRepository(personalRepository)) {
			StoredConfig config = repository.getConfig();
			String remotePullUrl = config.getString("remote", "origin", URL);
			String remotePushUrl = config.getString("remote", "origin", PUSH_URL);
			if(remotePullUrl != null) {
				this.getModel().setValue(URL, remotePullUrl);
			}

			if(remotePushUrl != null) {
				this.getModel().setValue(PUSH_URL, remotePushUrl);
			}
			//如果没有设置，则是true
			boolean ssl = config.getBoolean("http", "sslVerify", true);
			// The disablessl field receives the stored sslVerify value as is, so an absent key
			// shows as true.
			this.getModel().setValue(DISABLE_SSL, ssl);
		} catch (Exception e) {
			log.error(e);
			this.getView().showErrorNotification(e.getMessage());
		}

	}
	private void cleanLoginInfo() {
		// Removal is keyed by the sessionId custom parameter passed by the parent.
		String sessionId = (String)this.getView().getFormShowParameter().getCustomParam("sessionId");
		(new UserCacheInfo()).removeUserInfo(sessionId);
		this.getView().showSuccessNotification(ResManager.loadKDString("清除成功。", "GitSettingPlugin_3", "bos-devportal-plugin", new Object[0]));
	}

	private void setRepositoryConfig() {
		String url = (String)this.getModel().getValue(URL);
		String pushUrl = (String)this.getModel().getValue(PUSH_URL);
		String personalRepository = (String)this.getView().getFormShowParameter().getCustomParam("personalRepository");

		try (Repository repository = GitRepositoryHelper.openRepository(personalRepository)) {
			StoredConfig config = repository.getConfig();
			// Insertion order is kept, so the parent receives url, pushUrl, sslVerify, then
			// result.
			Map<String, String> res = new LinkedHashMap<>(2);
			String remotePushUrl = config.getString("remote", "origin", PUSH_URL);
			// A non-blank url is only reported to the parent.
			if(StringUtils.isNotBlank(url)) {
				res.put("url", url);
			}

			// The push url is written only when present and different, so an unchanged value is
			// not reported.
			if(pushUrl != null && !pushUrl.equals(remotePushUrl)) {
				config.setString("remote", "origin", PUSH_URL, pushUrl);
				res.put("pushUrl", pushUrl);
			}
			//如果没有设置，则是true
			boolean ssl = config.getBoolean("http", "sslVerify", true);
			// Example: with no stored key, ssl is true; an unchecked field gives false, they
			// differ, and sslVerify=false is written and reported.
			boolean disableSSL = (Boolean)this.getModel().getValue(DISABLE_SSL);
			// 禁用SSL 被修改
			if(disableSSL != ssl){
				config.setBoolean("http", null, "sslVerify", disableSSL);
				res.put("sslVerify", String.valueOf(disableSSL));
			}
			// Saving comes before returning, so a failed save leaves the form open with an error.
			config.save();
			res.put("result", "success");
			this.getView().returnDataToParent(res);
			this.getView().close();
		} catch (Exception e) {
			log.error(e);
			this.getView().showErrorNotification(e.getMessage());
		}

	}
}
