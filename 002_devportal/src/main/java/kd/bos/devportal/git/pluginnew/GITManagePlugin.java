/*
 * Lets a user bind a business app, and optionally a business unit, to a Git remote by filling in a
 * remote URL, branch, metadata root path and local repository path, then saving them as an
 * "svnmanage" record of type git. On new data the form is prefilled with common defaults and a
 * derived root path, and any saved record then overrides those fields. Clicking OK validates the
 * fields, makes sure credentials exist (opening a login dialog if not), checks the account and
 * branch on the remote, checks out the branch in the user's personal local repository, saves the
 * record, rewrites the origin URL and closes. The session id travels through the page cache key
 * "gitmsg". popLoginView must run before checkAccount or validateBranch, because it is what puts
 * the decoded user name and password into the page cache that those methods read.
 */
package kd.bos.devportal.git.pluginnew;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.devportal.business.git.GitRepositoryHelper;
import kd.bos.devportal.business.git.UserCacheInfo;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;

public class GITManagePlugin extends AbstractFormPlugin {
	public static final Log logger = LogFactory.getLog(GITManagePlugin.class);
	/**
	 * Action id for the login dialog's close callback; closedCallBack matches it to pick up the
	 * login result and the new session.
	 */
	private static final String LOGINCALLBACK = "LoginCallBack";
	
    /**
     * These keys name both the form model fields and the columns of the "svnmanage" entity, so
     * they are used for model access and for query filters alike.
     */
    private static final String KEY_GITBRANCH = "gitbranch";
    private static final String KEY_BIZAPPID = "bizappid";
    private static final String KEY_BIZUNITID = "bizunitid";
    /**
     * First custom parameter that getSessionId reads for a session id.
     */
    private static final String KEY_SVNMSG = "svnmsg";
    /**
     * Used in three roles: page cache key for the current session, fallback custom parameter name,
     * and field name in the JSON that the login dialog returns.
     */
    private static final String GIT_MSG = "gitmsg";
    private static final String KEY_GITURL = "giturl";
    private static final String KEY_GITROOTPATH = "gitrootpath";
    private static final String KEY_MANAGE_TYPE = "managetype";
    private static final String KEY_GITREPOSITORY = "gitrepository";
    private static final String KEY_GITUSERNAME="gitusername";
    /**
     * Page cache key that is set to "1" when no usable session exists; also the parameter name
     * that passes the session to the settings form.
     */
    private static final String SESSION_ID = "sessionId";
    /**
     * Page cache key for the login dialog's result; the value "success" lets checkAccount skip the
     * remote credential check.
     */
    private static final String CHECK_RESULT = "checkResult";
    /**
     * USERNAME and PD are page cache keys for the decoded credentials that popLoginView stores and
     * that the remote checks read.
     */
    private static final String USERNAME = "userName";
    private static final String PD = "passWord";
    
    private static final String BTN_OK = "btnok";
    private static final String SETTING = "setting";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    @Override
    public void registerListener(EventObject e) {
        // The repository field is registered here, but click only acts on it in a localhost
        // environment, where it opens a path chooser.
        this.addClickListeners(new String[]{BTN_OK, "changsvnmanage", KEY_GITBRANCH, KEY_GITREPOSITORY, SETTING});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	
    	// Resolved before any field is filled, so a session from a custom parameter or an earlier
    	// login decides which saved record is loaded.
    	String sessionId = getSessionId();
    	
        // Outside localhost the repository control's metadata is changed so that its edit button
        // is hidden.
        if (!isDev()) {
            setTextEditStyle();
        }
        // Defaults are written first; a saved record found below overwrites the URL, repository,
        // branch and root path fields.
        fillInfo();

        // With no session the record is loaded for a null user; in multi-parallel mode getSetting
        // then returns null and fillInfo hides the settings button.
        if (StringUtils.isBlank(sessionId)) {
        	fillInfo(getSetting(null));
            getPageCache().put(SESSION_ID, "1");
            
            return;
        } else {
        	String userName = null;
			try {
				userName = Encrypters.decode(sessionId);
			} catch (Exception e1) {
				getPageCache().put(SESSION_ID, "1");
				logger.error("userName decode error", e1);
			}
			if (StringUtils.isBlank(userName)) {
				fillInfo(getSetting(userName));
				return;
			}
            // Keeps the session in the page cache so that later getSessionId calls find it at the
            // first step.
            String gitMsg = getPageCache().get(GIT_MSG);
            if (StringUtils.isBlank(gitMsg)) {
            	getPageCache().put(GIT_MSG, sessionId);
            }

            DynamicObject dynamicObject = getSetting(userName);
            // No saved record for this user leaves the defaults in place and hides the settings
            // button, because that form needs an existing setup.
            if(null == dynamicObject){
                getView().setVisible(false, new String[]{SETTING});
                return;
            }
            
            fillInfo(dynamicObject);
        }
    }
    
	/**
	 * The session is looked up in order: the page cache, which holds the session after a login,
	 * then the "svnmsg" param, then "gitmsg", and then "gitSessionId" for "botp" types.
	 */
	private String getSessionId() {
		String cachedSessionId = getPageCache().get(GIT_MSG);
		if (StringUtils.isNotBlank(cachedSessionId)) {
			return cachedSessionId;
		}
		FormShowParameter formShowParameter = getView().getFormShowParameter();
        String sessionId = (String) formShowParameter.getCustomParam(KEY_SVNMSG);

        if (StringUtils.isBlank(sessionId)) {
        	sessionId = (String) formShowParameter.getCustomParam(GIT_MSG);
        	
        	if (StringUtils.isBlank(sessionId)) {
        		FormShowParameter parameter = getView().getFormShowParameter();
        		String type = (String) parameter.getCustomParam("type");
        		if (type != null && type.startsWith("botp")) {
        			// 获取clone仓库凭证
        			sessionId = (String) parameter.getCustomParam("gitSessionId");
        		}
        	}
        }
        
        if (StringUtils.isBlank(sessionId)) {
        	sessionId = getPageCache().get(GIT_MSG);
        }
		return sessionId;
	}

	@Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        // The key is lowercased so that it can be compared with the lowercase constants.
        String key = control.getKey().toLowerCase();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String bizAppId = (String) formShowParameter.getCustomParam(KEY_BIZAPPID);
        String bizunitid = (String) formShowParameter.getCustomParam(KEY_BIZUNITID);
        // Values are trimmed only when they are not blank; blank values go on as they are, and
        // checkParameter rejects them.
        String gitUrl = (String) getModel().getValue(KEY_GITURL);
        if (StringUtils.isNotBlank(gitUrl)) {
			gitUrl = gitUrl.trim();
		}
        String gitBranch = (String) getModel().getValue(KEY_GITBRANCH);
        if (StringUtils.isNotBlank(gitBranch)) {
			gitBranch = gitBranch.trim();
		}
        String gitRootPath = (String) getModel().getValue(KEY_GITROOTPATH);
        if (StringUtils.isNotBlank(gitRootPath)) {
			gitRootPath = gitRootPath.trim();
		}
        
        String gitRepository = (String) getModel().getValue(KEY_GITREPOSITORY);


        if (StringUtils.isNotBlank(gitRepository)) {
            gitRepository = gitRepository.trim();
        }
        
        if (StringUtils.isNotBlank(gitRepository)) {
        	// For example, "D:\repo\" becomes "D:\repo", so that appending the separator and
        	// ".git" later does not produce a doubled separator.
        	gitRepository = checkPath(gitRepository);//去除最后的/
		}
        
        if (BTN_OK.equals(key)) {
        	if (!checkParameter(gitUrl, gitBranch, gitRootPath, gitRepository)) {
        		return;
			}
        	
        	// When a login is needed, only the login dialog is opened; the user has to click OK
        	// again once the callback has stored the session.
        	if (popLoginView()) {
        		showGitLoginPage(gitUrl, gitBranch, bizAppId);
        	} else {
        		// checkAccount starts the loading indicator; each failure path hides it before
        		// returning.
        		if (!checkAccount(gitUrl, gitBranch)) {
                	return;
                }
        		
        		// The branch is switched before saving, so a failed checkout means no record is
        		// written.
        		if (!checkBranch(gitRepository, gitBranch)) {
        			// 切换失败
        			getView().hideLoading();
                	return;
    			}
        		
        		// Order matters: the record is saved, then the local repo's origin is pointed at
        		// the URL, then the parent is refreshed and receives "gitmanage", and finally this
        		// form closes.
        		doSave(bizAppId, bizunitid, gitUrl, gitRepository, gitBranch, gitRootPath);
        		setRepositoryPullUrl(gitRepository, gitUrl);
        		getView().sendFormAction(getView().getParentView());
        		getView().returnDataToParent("gitmanage");
                getView().close();
        	}
        	
        } else if (KEY_GITBRANCH.equals(key)) {
        	if (!checkParameter(gitUrl, gitBranch, gitRootPath, gitRepository)) {
        		return;
			}
        	
        	// Clicking the branch field checks only that the branch exists on the remote; nothing
        	// is saved.
        	validateBranch(gitUrl, gitBranch, bizAppId);
		} else if (SETTING.equals(key)) {
			showGitSetting(gitRepository);
		} else if (KEY_GITREPOSITORY.equals(key) && isDev()) {
			showGitChoosePath();
		}
    }

    /**
     * Strips one trailing platform separator. The string must not be empty, since charAt(length -
     * 1) would throw; click calls this only for a non-blank value.
     */
    private String checkPath(String gitRepositoryPath) {
		if (File.separatorChar == gitRepositoryPath.charAt(gitRepositoryPath.length() - 1)) {
			return gitRepositoryPath.substring(0, gitRepositoryPath.length() -  1);
		}
		return gitRepositoryPath;
	}

	/**
	 * Checks the fields in a fixed order and shows a tip for the first one that fails, so only one
	 * message appears per click.
	 */
	private boolean checkParameter(String gitUrl, String gitBranch, String gitRootPath, String gitRepository) {
    	if (StringUtils.isBlank(gitUrl)) {
    		getView().showTipNotification(ResManager.loadKDString("Git远程地址不能为空。",
                    "GITManagePlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    		return false;
		}
    	if (StringUtils.isNotBlank(gitUrl) && !gitUrl.endsWith(".git")) {
    		getView().showTipNotification(ResManager.loadKDString("Git远程地址不正确。",
                    "GITManagePlugin_21", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    		return false;
		}
    	
    	if (StringUtils.isBlank(gitBranch)) {
    		getView().showTipNotification(ResManager.loadKDString("Git远程分支不能为空。",
                    "GITManagePlugin_10", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    		return false;
		}
    	
    	if (StringUtils.isBlank(gitRootPath)) {
    		getView().showTipNotification(ResManager.loadKDString("元数据目录不能为空。",
                    "GITManagePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    		return false;
		}
    	
    	// Rejects a root path that still contains the localized "version number" text, so the user
    	// must put a concrete version in that segment.
    	if (gitRootPath.contains(ResManager.loadKDString("版本号",
                "GITManagePlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]))) {
    		getView().showTipNotification(ResManager.loadKDString("Git元数据目录中，版本号需要指定。",
                    "GITManagePlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    		return false;
		}
    	
    	if (StringUtils.isBlank(gitRepository)) {
    		getView().showTipNotification(ResManager.loadKDString("本地仓库地址不能为空。",
                    "GITManagePlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    		return false;
		}
    	
    	return true;
	}

	/**
	 * Pushes {"item": {"eb": true, "showEditButton": false}} into the repository control's
	 * metadata.
	 */
	private void setTextEditStyle() {
        Map<String, Object> editor = new LinkedHashMap(2);
        editor.put("eb", true);
        editor.put("showEditButton", false);
        Map<String, Object> ctl = new LinkedHashMap(1);
        ctl.put("item", editor);
        this.getView().updateControlMetadata(KEY_GITREPOSITORY, ctl);
    }
	
	/**
	 * Works on the user's personal copy of the repository. It does nothing when that copy has no
	 * ".git" directory, and saves the config only when origin's URL differs from the one entered.
	 */
	private void setRepositoryPullUrl(String gitRepository, String gitUrl) {
		String sessionId = getSessionId();
        String userName = Encrypters.decode(sessionId);
        String personalGitRepository = GitOperationUtil.getPersonalGitRepository(gitRepository, userName);
		String gitPath = personalGitRepository + File.separator + ".git";
		File file = new File(gitPath);
		if (!file.exists()) {
			return;
		}
		
		try (Repository repository = GitRepositoryHelper.openRepository(personalGitRepository)) {
			StoredConfig config = repository.getConfig();
			String gitPullUrl = config.getString("remote", "origin", "url");
			if (!gitUrl.equals(gitPullUrl)) {
				config.setString("remote", "origin", "url", gitUrl);
				config.save();
			}
		} catch(Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Relies on popLoginView to put credentials into the page cache before the remote branch list
	 * is read.
	 */
	private void validateBranch(String gitUrl, String gitBranch, String bizAppId) {
		if (popLoginView()) {
    		showGitLoginPage(gitUrl, gitBranch, bizAppId);
    		return;
    	}
    	
		try {
			String userName = getPageCache().get(USERNAME);
			String passWord = getPageCache().get(PD);
			List<String> branchs = GitOperationUtil.getBranchs(gitUrl, userName, passWord);
			boolean existBranch = branchs.stream().anyMatch(b -> b.equals(gitBranch));
			// A branch the account cannot see looks the same as a missing branch, so the login
			// dialog is reopened to let the user try other credentials.
			if(!existBranch) {
				logger.info(ResManager.loadKDString("Git远程分支不存在或没有权限查看。", "GITManagePlugin_5", BOS_DEVPORTAL_PLUGIN));
				showGitLoginPage(gitUrl, gitBranch, bizAppId);
			} else {
				getView().showSuccessNotification(ResManager.loadKDString("Git远程分支验证成功。",
						"GITManagePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			}
		} catch (GitAPIException e) {
			String msg = String.format(ResManager.loadKDString("Git远程分支验证失败: %s", "GITManagePlugin_4", BOS_DEVPORTAL_PLUGIN), e.getMessage());
			getView().showTipNotification(msg);
			logger.error(e);
		}
	}

    /**
     * Opens the Git settings form only when the personal local repository exists. It passes the
     * session and that repository's path, and the result comes back through the "gitSetting"
     * callback.
     */
    private void showGitSetting(String gitRepository) {
    	// 检测本地路径是否存在
    	String sessionId = getSessionId();
        String userName = Encrypters.decode(sessionId);
        String personalGitRepository = GitOperationUtil.getPersonalGitRepository(gitRepository, userName);
    	String path = personalGitRepository + File.separator + ".git";
    	File file = new File(path);
    	if (!file.exists()) {
    		getView().showTipNotification(ResManager.loadKDString("本地仓库不存在，请先点击拉取将远程仓库拉取至本地。", "GitUtil_0", BOS_DEVPORTAL_PLUGIN));
    		return;
		}
    	
    	FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_gitsetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(SESSION_ID, sessionId);
        parameter.setCustomParam("personalRepository", personalGitRepository);
        parameter.setCloseCallBack(new CloseCallBack(this, "gitSetting"));
        getView().showForm(parameter);
    }
    
    /**
     * The chosen path comes back through the "gitChooseFilePath" callback, which writes it into
     * the repository field.
     */
    private void showGitChoosePath() {
    	FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_gitfile");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "gitChooseFilePath"));
        getView().showForm(parameter);
    }
    
    /**
     * 判断是否为本地开发环境（访问路径包含localhost）
     *
     * @return
     */
    private boolean isDev() {      
    	// Localhost is detected from the client's full context path; a null path counts as not
    	// localhost.
    	String clientFullContextPath = RequestContext.get().getClientFullContextPath();
        if (clientFullContextPath != null && clientFullContextPath.contains("localhost")) {
            return true;
        }
        return false;
    } 

    
    /**
     * git 切换分支
     * @param gitRepository
     * @param branch
     * @return 切换失败时返回false
     */
    private boolean checkBranch(String gitRepository, String branch) {
    	// Returns false only when a checkout fails. A missing local repository, an unchanged
    	// branch, or an open or clean error all return true, so the save goes ahead.
    	String sessionId = getSessionId();
    	String userName = Encrypters.decode(sessionId);
    	String personalGitRepository = GitOperationUtil.getPersonalGitRepository(gitRepository, userName);
    	String projectURL = personalGitRepository + File.separator + ".git";
        projectURL = AppUtils.checkFilePath(projectURL);
        File gitFile = new File(projectURL);
        
        if(gitFile.exists()) {
        	try (Git git = Git.open(gitFile)) {
        		Repository repository = git.getRepository();
        		String currentBranchName = repository.getBranch();
				// The comparison ignores case: with "master" checked out, the value "Master"
				// causes no switch.
				if ( StringUtils.isNotBlank(branch) && !branch.equalsIgnoreCase(currentBranchName)) {
					// clean dir
					Set<String> call = git.clean().setCleanDirectories(true).setDryRun(false).call();
					logger.info("clean file {}", call);
					
					// checkout branch
					if (!branchLocalExist(git, branch)) {
						try {
							git.checkout().setCreateBranch(true).setName(branch).setStartPoint("remotes/origin/" + branch).call();
							return true;
						} catch (GitAPIException e) {
							logger.error(e);
							getView().showTipNotification(String.format(ResManager.loadKDString("本地仓库分支为%1$s，切换为分支%2$s失败，请检查后重试。", "GITManagePlugin_18", BOS_DEVPORTAL_PLUGIN), currentBranchName, branch));
							getView().showTipNotification(e.getMessage());
							return false;
						}
					} else {
						try {
							git.checkout().setCreateBranch(false).setName(branch).call();
							return true;
						} catch (GitAPIException e) {
							logger.error(e);
							getView().showTipNotification(String.format(ResManager.loadKDString("本地仓库分支为%1$s，切换为分支%2$s失败，请检查后重试。", "GITManagePlugin_18", BOS_DEVPORTAL_PLUGIN), currentBranchName, branch));
							getView().showTipNotification(e.getMessage());
							return false;
						}
					}
				}
				
			} catch (GitAPIException | IOException e) {
				logger.error(e);
				return true;
			}
        } 
        
		return true;
    }
    
    /**
     * Compares full local ref names, so "dev" matches "refs/heads/dev" but not
     * "refs/heads/feature/dev".
     */
    private boolean branchLocalExist(Git git, String branchName) throws GitAPIException {
    	List<Ref> refs = git.branchList().call();
    	for (Ref ref : refs) {
    		if (ref.getName().equals("refs/heads/" + branchName)) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * 保存Git配置信息
     * @param bizAppId
     * @param bizUnitId
     * @param gitUrl
     * @param repository
     * @param gitBranch
     * @param gitRootPath
     */
    private void doSave(String bizAppId, String bizUnitId, String gitUrl, String repository, String gitBranch, String gitRootPath) {
    	// Builds the same filter as getSetting, so an edit updates the record that was loaded. It
    	// matches the app, the user (multi-parallel mode) or an empty user name, the unit when one
    	// is given, and manage type git.
    	String sessionId = getSessionId();
        String userName = Encrypters.decode(sessionId);
        QFilter filter1 = new QFilter(KEY_BIZAPPID, "=", bizAppId);

    	if (DevportalCommonUtil.isGitMultiParallel()) {
    		QFilter filter2 = new QFilter(KEY_GITUSERNAME, "=", userName);
    		filter1 = filter1.and(filter2);
    	} else {
    		QFilter f1 = new QFilter(KEY_GITUSERNAME, "=", "");
    		filter1 = filter1.and(f1);
    	}

        if (!StringUtils.isBlank(bizUnitId)) {
            QFilter filter3 = new QFilter(KEY_BIZUNITID, "=", bizUnitId);
            filter1 = filter1.and(filter3);
        }
        QFilter filter3 =new QFilter(KEY_MANAGE_TYPE, "=", "git");
        filter1 = filter1.and(filter3);

        QFilter[] filters = {filter1};
        // Only one matching record is expected; if it exists it is updated, otherwise a new one is
        // inserted.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("svnmanage", filters);

        if (object != null) {
        	 object.set(KEY_GITURL, gitUrl.trim());
             object.set(KEY_GITREPOSITORY, repository.trim());
             object.set(KEY_GITBRANCH, gitBranch.trim());
             object.set(KEY_GITROOTPATH, gitRootPath.trim());
             // The unit is always overwritten, even with a blank value.
             object.set(KEY_BIZUNITID, bizUnitId);
             if (DevportalCommonUtil.isGitMultiParallel()) {
             	object.set(KEY_GITUSERNAME, userName);
             }
            SaveServiceHelper.update(new DynamicObject[]{object});
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("svnmanage");
            // A new record gets its id from DB.genStringId for the "t_meta_svnmanage" sequence.
            dynamicObject.set("id", DB.genStringId("t_meta_svnmanage"));
            
            dynamicObject.set(KEY_BIZAPPID, bizAppId);
            dynamicObject.set(KEY_GITURL, gitUrl.trim());
            dynamicObject.set(KEY_GITREPOSITORY, repository.trim());
            dynamicObject.set(KEY_GITBRANCH, gitBranch.trim());
            dynamicObject.set(KEY_GITROOTPATH, gitRootPath.trim());
            dynamicObject.set(KEY_MANAGE_TYPE, "git");
            dynamicObject.set(KEY_BIZUNITID, bizUnitId);
            if (DevportalCommonUtil.isGitMultiParallel()) {
            	dynamicObject.set(KEY_GITUSERNAME, userName);
            }
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
        // Writes an operation log entry for the Git configuration.
        AppUtils.addLog("bos_devp_gitmanager_new", ResManager.loadKDString("确定", "GITManagePlugin_16", BOS_DEVPORTAL_PLUGIN), ResManager.loadKDString("配置Git信息", "GITManagePlugin_17", BOS_DEVPORTAL_PLUGIN));
    }
    
    /**
	 * 判断是否需要登录
	 * @return true 需要登录
	 *         false 不需要登录
	 */
	private boolean popLoginView() {
    	// Returns true when a login is needed: no session, no cached user info or password, or a
    	// decode failure. On success it stores the decoded user name and password in the page
    	// cache as a side effect.
    	String sessionId = getSessionId();
    	if (StringUtils.isBlank(sessionId)) {
    		return true;
    	}
    	
    	UserCacheInfo cacheInfo = new UserCacheInfo();
    	JSONObject userInfo = cacheInfo.getUserInfo(sessionId);
    	if (userInfo == null || userInfo.get("password") == null) {
			return true;
		}
    	
    	try {
			// The session id decodes to the user name, and the cached password is stored encoded
			// as well.
			String userName = Encrypters.decode(sessionId);
			String pd = (String)userInfo.get("password");
			String passWord = Encrypters.decode(pd);
			getPageCache().put(USERNAME, userName);
			getPageCache().put(PD, passWord);
		} catch (Exception e) {
			logger.error(e);
			return true;
		}
		
		return false;
	}
    
	/**
     * 推送前校验凭证
     *
     * @param gitUrl
     * @param gitBranch
     */
    private boolean checkAccount(String gitUrl, String gitBranch) {
    	// 启动进度条
    	this.getView().showLoading(new LocaleString(""));
    	// 检查当前是否登录成功，避免二次登录问题
        String isLogin = getPageCache().get(CHECK_RESULT);
        // A successful login in this page skips the remote check; the loading indicator stays on
        // for the checkout and save steps that follow.
        if (isLogin != null && StringUtils.equals("success", isLogin)) {
            return true;
        }

        // 拿到当前凭证
        String userName = getPageCache().get(USERNAME);
        String passWord = getPageCache().get(PD);
        
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BIZAPPID);

        Map<String, String> res = checkAccount(gitUrl, gitBranch, userName, passWord);
        String result = res.get("result");
        // On failure the loading indicator is hidden. The login dialog is reopened only when
        // checkLogin is "true" (not authorized or timed out), and false is returned in both cases.
        if (StringUtils.equals("false", result)) {
        	getView().hideLoading();
        	String checkLogin = res.get("checkLogin");
        	if (StringUtils.equals("true", checkLogin)) {
        		showGitLoginPage(gitUrl, gitBranch, bizAppId);
        		return false;
        	}
        	return false;
        }
		return true;
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Return data is dispatched by action id; closing a dialog without data changes nothing.
        if (e.getReturnData() != null) {
            if (LOGINCALLBACK.equals(e.getActionId())) {
                String result = (String) e.getReturnData();
                JSONObject res = JSONObject.parseObject(result);
                String checkResult = res.getString(CHECK_RESULT);
                // Whatever the login dialog returns replaces the cached result. Only "success"
                // also replaces the session, which getSessionId reads first.
                getPageCache().put(CHECK_RESULT, checkResult);
                if (StringUtils.equals("success", checkResult)) {
                    String sessionId =  res.getString(GIT_MSG);
                    getPageCache().put(GIT_MSG, sessionId);
                }
            } else if ("gitChooseFilePath".equals(e.getActionId()) && e.getReturnData() != null) {
                String path = (String) e.getReturnData();
                getModel().setValue(KEY_GITREPOSITORY, path);
            } else if ("gitSetting".equals(e.getActionId()) && e.getReturnData() != null) {
            	Map<String, String> res = (Map<String, String>)e.getReturnData();
                String url = res.get("url");
                String result = res.get("result");
                String pushUrl = res.get("pushUrl");
                String disableSSL = res.get("sslVerify");
                // A success tip appears only when the settings form reports success and a push URL
                // or SSL setting was changed; a returned url replaces the remote URL field
                // regardless.
                if ("success".equals(result) && (StringUtils.isNotBlank(pushUrl) || StringUtils.isNotBlank(disableSSL))) {
                	getView().showSuccessNotification(ResManager.loadKDString("设置成功。",
                            "GITManagePlugin_22", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                }
                if (StringUtils.isNotBlank(url)) {
                	getModel().setValue(KEY_GITURL, url);
                }
            }
        }
    }
    
    /**
     * Passes the current URL, branch and app id to the login form; its result comes back under
     * LOGINCALLBACK.
     */
    private void showGitLoginPage(String gitUrl, String gitBranch, String bizAppId) {
    	FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_gitinfo");
        parameter.setCustomParam("giturl", gitUrl);
        parameter.setCustomParam("gitbranch", gitBranch);
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCloseCallBack(new CloseCallBack(this, LOGINCALLBACK));
        getView().showForm(parameter);
    }

    /**
     * Returns the first "svnmanage" git record for the app, the optional unit and the user, or
     * null if there is none. In multi-parallel mode a blank user returns null without any query.
     */
    private DynamicObject getSetting(String gitUserName) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String bizAppId = (String) formShowParameter.getCustomParam(KEY_BIZAPPID);
        String bizunitid = (String) formShowParameter.getCustomParam(KEY_BIZUNITID);
        QFilter filter = new QFilter(KEY_BIZAPPID, "=", bizAppId);
        QFilter[] filters = {filter};

        if (!StringUtils.isBlank(bizunitid)) {
            QFilter filter2 = new QFilter(KEY_BIZUNITID, "=", bizunitid);
            filters = ArrayUtils.add(filters, filter2);
        }
        if (DevportalCommonUtil.isGitMultiParallel()) {
        	if (!StringUtils.isNotBlank(gitUserName)) {
        		return null;
			}
        	QFilter filter2 = new QFilter(KEY_GITUSERNAME, "=", gitUserName);
        	filters = ArrayUtils.add(filters, filter2);
        } else {
        	// Outside multi-parallel mode only shared records, those with an empty user name,
        	// match.
        	QFilter filter2 = new QFilter(KEY_GITUSERNAME, "=","");
        	filters = ArrayUtils.add(filters, filter2);
        }
        QFilter filter3 = new QFilter(KEY_MANAGE_TYPE, "=", "git");
        filters = ArrayUtils.add(filters, filter3);
        
        
        String selectFields = "id,giturl,gitrepository,gitbranch,gitrootpath,bizunitid,managetype,gitusername";
        DynamicObject[] gitSettings = BusinessDataServiceHelper.load("svnmanage", selectFields, filters);
        if (gitSettings.length > 0) {
            return gitSettings[0];
        } else {
        	return null;
        }
    }

    /**
     * A null setting only hides the settings button and leaves the fields as they are.
     */
    private void fillInfo(DynamicObject setting) {
    	if (setting == null) {
    		getView().setVisible(false, new String[]{SETTING});
    		return;
    	}
    	
        getModel().setValue(KEY_GITURL, setting.getString(KEY_GITURL));
        getModel().setValue(KEY_GITREPOSITORY, setting.getString(KEY_GITREPOSITORY));
        getModel().setValue(KEY_GITBRANCH, setting.getString(KEY_GITBRANCH));
        getModel().setValue(KEY_GITROOTPATH, setting.getString(KEY_GITROOTPATH));
    }

    /**
     * Fills defaults: the common remote URL and branch when configured, then a root path built
     * from the app's cloud number and app number.
     */
    private void fillInfo() {
        String gitCommonRemoteUrl= DevportalCommonUtil.getGitCommonRemoteUrl(); // 优先填写通用url
        if (StringUtils.isNotBlank(gitCommonRemoteUrl)) {
        	getModel().setValue(KEY_GITURL, gitCommonRemoteUrl);
        }
        String gitBranch = DevportalCommonUtil.getGitBranch();
        if (StringUtils.isNotBlank(gitBranch)) {
        	getModel().setValue(KEY_GITBRANCH, gitBranch);
        }
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BIZAPPID);
        if(StringUtils.isBlank(bizAppId))
            return;
        DynamicObject bizCloud = BizCloudServiceHelp.getBizCloudByAppID(bizAppId);
        String bizCloudNumber = bizCloud.getString("number");
        if (StringUtils.isNotBlank(bizCloudNumber)) {
			bizCloudNumber = bizCloudNumber.toLowerCase();
		}
        String bizAppNumber = MetadataDao.getAppNumberByAppId(bizAppId);
        // For example, cloud number "ABC" and app number "xyz" give
        // "datamodel/abc/1.5/main/xyz/metadata".
        String gitRootPath = String.format("datamodel/%s/%s/main/%s/metadata", bizCloudNumber,"1.5",bizAppNumber);
        this.getModel().setValue(KEY_GITROOTPATH, gitRootPath);
    }
    
    private String buildErrorInfo(String userName) {
    	return String.format(ResManager.loadKDString("请确认当前账号：%s是否正确，或者检查账号是否具有相应的权限。",
                "GITManagePlugin_19", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                userName);
    }
    
    /**
     * 
     * @param gitUrl
     * @param gitBranch
     * @param userName
     * @param passWord
     * @return 返回结果
     */
    private Map<String, String> checkAccount(String gitUrl, String gitBranch, String userName, String passWord) {
    	// The result map always has "result" ("true" or "false"); on failure "checkLogin" tells
    	// the caller whether to reopen the login dialog. Tips are shown here, not by the caller.
    	Map<String, String> res = new HashMap<>(2);
    	res.put("result", "true");
    	try {
			GITCodeHostingServiceImpl.checkRemoteAccount(gitUrl, userName, passWord);
			List<String> branchs = GitOperationUtil.getBranchs(gitUrl, userName, passWord);
			// A null branch becomes "", so it matches no remote branch and fails the check.
			String branch = gitBranch == null? "" : gitBranch;
			boolean existBranch = branchs.stream().anyMatch(b -> b.equals(branch));
			if (existBranch) {
				return res;
			}
			getView().showTipNotification(ResManager.loadKDString("Git远程分支不存在或没有权限查看。",
                "GITManagePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			res.put("result", "false");
			res.put("checkLogin", "false");
			return res;
		} catch (GitAPIException e) {
			// The error is classified by its message text: "not authorized" and "timed out" ask
			// for a new login, and any other error is only reported.
			if (e.getMessage().contains("not authorized")) {
                res.put("result", "false");
                res.put("checkLogin", "true");
                getView().showTipNotification(buildErrorInfo(userName));
            } else if (e.getMessage().contains("timed out")) {
                res.put("result", "false");
                res.put("checkLogin", "true");
                getView().showTipNotification(ResManager.loadKDString("连接超时，请检查账号是否正确或者网络是否正常后重试。",
                        "GITManagePlugin_15", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } else {
            	res.put("result", "false");
            	res.put("checkLogin", "false");
            	String msg = e.getMessage();
            	getView().showTipNotification(String.format(ResManager.loadKDString("远程仓库连接异常: %s", "GITLoginPlugin_9", BOS_DEVPORTAL_PLUGIN), msg));
            }
			logger.error(e);
			return res;
		}
    }

}
