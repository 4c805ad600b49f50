/*
 * Drives the developer portal's main shell form. On creation it resolves the developer (ISV)
 * identity, falling back to the session, a remote developer-info service or a modal registration
 * form, and then embeds the business-app list in the tab container. Clicks, menu items and search
 * entries go to small openers that either reuse a tab page whose id is kept in the page cache or
 * open a new tab and store its id. Close callbacks clear those cached ids, so the next request
 * opens a fresh tab. Custom client events read and save the user's theme and toggle the home-page
 * guide, whose state lives in the issshow model field.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.PermissionVerify;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.common.util.HttpClientUtils;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.isv.IsvParamCache;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.GitPermissionUtil;
import kd.bos.servicehelper.util.TenantLoginConfigUtils;
import kd.bos.util.JSONUtils;

public class MainPlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener, SearchEnterListener {
    private static Log logger = LogFactory.getLog(MainPlugin.class);
    public final static String SUPERADMIN_DEFAULT_ICON = "/icons/pc/other/superAdministrators_38_38.png";
    /**
     * Static, so it is shared by every instance of this plugin. It makes the check-then-save of a
     * new developer record in afterCreateNewData run one request at a time within this process.
     */
    private static Object lockObj = new Object();
    private static final String TABAP = "tabap";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String SCPAGEID = "scpageid";
    private static final String SEARCHPAGEID = "searchpageid";
    private static final String APPPAGEID = "apppageid";
    private static final String BOS_DEVPORTAL_BIZAPPLIST = "bos_devportal_bizapplist";
    private static final String TABPAGEAP1 = "tabpageap1";
    /**
     * Model field that records whether the home-page guide is showing. openForm resets it to false
     * and the closeGuide event toggles it.
     */
    private static final String ISSSHOW = "issshow";
    private static final String GETUSERTHEME = "getUserTheme";
    private static final String PNG_TALK2 = "/images/pc/other/talk2.png";

    /**
     * Marks the show parameter as having the right to open this form. The finer permission checks
     * run later, inside the individual openers of this plugin.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setHasRight(true);
    }

    @Override
    public void registerListener(EventObject e) {
        // Each control is looked up and null-checked so a layout without it is tolerated. The
        // account button's menu items go to itemClick, and the plain buttons go to click.
        Button userButton = this.getView().getControl("btnaccount");
        if (userButton != null) {
            userButton.addItemClickListener(this);
        }

        Button icon = this.getControl("usericon");
        if (icon != null) {
            icon.addClickListener(this);
        }

        Button logo = this.getControl("imageap");
        if (logo != null) {
            logo.addClickListener(this);
        }
        
        addClickListeners(new String[]{"imageap_collect", "tab", "navigation",
        		"helpcenter", "isolation", "lockform"});
        
        // The search box gets both listeners. Its clicks reach click(), which has no matching
        // case, while pressing Enter reaches search().
        Search search = (Search)this.getView().getControl("search");
        if (search != null){
        	search.addClickListener(this);
        	search.addEnterListener(this);
        }
        
        addClickListeners(new String[]{"switch2new", "gototabledict"});
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the lowercase-id confirm is handled. Yes sends the user to re-register, and any
        // other answer still opens the portal with the current id.
        if ("openisvform_confirmcallback".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.openISVRegister();
            } else {
                this.openForm();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // Stays empty when no developer record exists, which sends control to the remote lookup
        // further down.
        String isv = "";

        // A failed lookup shows the error, opens registration and returns, so none of the
        // visibility rules below run.
        try {
            IsvParamCache.setIsvParam(true);
            isv = ISVService.getISVInfo().getId();
        } catch (KDException e) {
            logger.error(e);
            IsvParamCache.setIsvParam(true);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s，请重新导入开发商资质文件。", "MainPlugin_13", "bos-devportal-plugin", new Object[0]), e.getMessage()));
            this.openISVRegister();
            return;
        }
        // The upgrade notice only informs the user; execution continues and the portal still
        // opens.
        if (EnvTypeHelper.isDeploying()) {
            String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "MainPlugin_8", "bos-devportal-plugin", new Object[0]);
            this.getView().showMessage(msg);
        }

        // Feature switches: without dev_form_lock the lock button is hidden, and without
        // dev_permission the isolation button is hidden.
        boolean dev_permission = (Boolean) GitPermissionUtil.getParameter("dev_permission");
        boolean dev_form_lock = (Boolean) GitPermissionUtil.getParameter("dev_form_lock");
        boolean hide_devnew = ProductSettingServiceHelper.hasBlackFeature("devportal", "devportal_hide_devnew");

        if (!dev_form_lock) {
            String lockFormId = "lockform";
            this.getView().setVisible(Boolean.FALSE, new String[]{lockFormId});
        }

        if (!dev_permission) {
            String isolationId = "isolation";
            this.getView().setVisible(Boolean.FALSE, new String[]{isolationId});
        }

        // The lock button is also hidden from non-admins, so it shows only when the switch is on
        // and the user is an admin.
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            String lockFormId = "lockform";
            this.getView().setVisible(Boolean.FALSE, new String[]{lockFormId});
        }

        // A black feature on the devportal product hides the button that switches to the new
        // portal.
        if (hide_devnew) {
            String switchId = "switch2new";
            this.getView().setVisible(Boolean.FALSE, new String[]{switchId});
        }

        if (StringUtils.isNotBlank(isv)) {
            // Compares the id with its English-locale lowercase form. For example "MyIsv" differs
            // from "myisv" and triggers the Yes/No confirm handled in confirmCallBack, while
            // "myisv" opens the portal directly.
            if (!isv.equals(isv.toLowerCase(Locale.ENGLISH))) {
                this.getView().showConfirm(ResManager.loadKDString("开发商标识必须为小写，请联系系统管理员进行修改?", "MainPlugin_0", "bos-devportal-plugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("openisvform_confirmcallback"));
            } else {
                this.openForm();
            }

        } else {
            // With no local developer record, the id comes from the session or the remote service.
            // The reserved built-in id is not saved and leads to registration, just as a blank one
            // does.
            isv = this.getMCDeveloperInfo();
            if (StringUtils.isNotBlank(isv) && !"kingdee".equals(isv)) {
                // The auto-created record uses the id as its name as well and gets type "1".
                ISVInfo isvInfo = new ISVInfo();
                isvInfo.setId(isv);
                isvInfo.setName(isv);
                isvInfo.setType("1");

                try {
                    // Re-reads the id inside the lock, so a record already saved by a concurrent
                    // request in this process is not saved a second time.
                    synchronized (lockObj) {
                        isv = AppUtils.getDeveloperInfo();
                        if (StringUtils.isBlank(isv)) {
                            ISVService.save(isvInfo);
                        }
                    }
                    this.openForm();
                } catch (Exception e) {
                    isv = AppUtils.getDeveloperInfo();
                    if (StringUtils.isNotBlank(isv)) {
                        this.openForm();
                    } else {
                        this.openISVRegister();
                    }
                }

            } else {
                this.openISVRegister();
            }
        }
    }

    /**
     * Opens registration modally. Its close callback "isv_closecallback" reopens the portal only
     * when the form returns "1".
     */
    private void openISVRegister() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_isv_register");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "isv_closecallback");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        String userIdStr = RequestContext.get().getUserId();
        // Long.parseLong throws on a non-numeric value, so this step expects a numeric user id
        // from the request context.
        long userId = Long.parseLong(userIdStr);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        this.showUserInfo(userIdStr, userId, proxy);
        String logUrl = TenantLoginConfigUtils.getLogoUrlConfig();
        IImage logo = (IImage) this.getControl("imageap");
        // A configured tenant logo URL wins. Otherwise every language other than simplified and
        // traditional Chinese gets the English image, and Chinese keeps the layout's default logo.
        if (TenantLoginConfigUtils.isUseTenantLoginConfig() && StringUtils.isNotBlank(logUrl)) {
            logo.setUrl(logUrl);
        } else if (Lang.zh_CN != Lang.get() && Lang.zh_TW != Lang.get()) {
            logo.setUrl("/images/pc/other/Dev_platform_en.png");
        }

    }

    private void showUserInfo(String userIdStr, long userId, IClientViewProxy proxy) {
        IImage icon = (IImage) this.getControl("usericon");
        // Asks for one user's avatar path; a blank or absent entry falls back to the default
        // person image.
        Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true);
        String imgURL = userAvatarPathMap.get(userId);
        if (StringUtils.isBlank(imgURL)) {
            icon.setUrl("/images/pc/emotion/default_person_82_82.png");
        } else {
            icon.setUrl(imgURL);
        }

    }

    @Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        String key = control.getKey();
        // Keys registered in registerListener that have no case here, such as tab, navigation and
        // search, do nothing.
        switch (key) {
	        case "imageap_collect":
	            openShortCutWindow();
	        	break;
	        case "imageap":
	            openMainPage();
	            break; 
	        case "helpcenter":
	        	openHelpingCenter();
	        	break;
	        case "isolation":
	            openAppIsolation();
	            break;
	        case "lockform":
	        	openLockForm();
	        	break;
	        case "switch2new":
	        	switch2new();
	        	break;
	        case "gototabledict":
	        	openTableDict();
	        	break;
        }

    }

    private void switch2new() {
    	// Closes this view first and then opens the new portal grid form by URL.
    	this.getView().close();
    	this.getView().openUrl("?formId=bos_devpn_portal_grid");
	}

    private void openTableDict() {
    	// Opens the table tree list and passes the table layout form as its bill form.
    	this.getView().openUrl("?formId=bos_devp_tabletreelist&type=list&billFormId=bos_devp_tablelayout");
	}

	private void openHelpingCenter() {
		this.getView().openUrl("https://helpcenter.example/knowledge/specialDetail/218022218066869248?productLineId=29");
	}
    /**
     * 跳转至应用隔离页面
     */
    private void openAppIsolation(){
      // Access is refused only when the environment is not apart and the user also lacks the
      // permission checked by PermissionVerify; either condition alone lets the user through.
      PermissionVerify verify = new PermissionVerify();
      if(!DevportalVerify.isApart() && !verify.hasPermission()){
      this.getView().showTipNotification(ResManager.loadKDString("您没有相应权限，请联系管理员对【应用权限管理】进行授权。", "MainPlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      return;
      }
      String rootPageId = this.getView().getFormShowParameter().getRootPageId();
      IFormView parentView = this.getView().getView(rootPageId);
      if (StringUtils.isBlank(parentView)) {
          this.getView().showMessage(ResManager.loadKDString("会话超时。", "MainPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
          return;
      }
      // Appending a fixed suffix to the root page id gives one isolation tab per root page, so a
      // second click activates the existing tab instead of opening another.
      String pageId = parentView.getPageId() + "isolation";
      IFormView childView = this.getView().getView(pageId);
      // On the reuse path the tab is activated and its form action is sent to the client.
      // Otherwise a new list tab opens inside the tabap container under that page id.
      if (childView != null) {
          childView.activate();
          this.getView().sendFormAction(childView);
      } else {
          ListShowParameter parameter = new ListShowParameter();
          parameter.setCaption(ResManager.loadKDString("应用权限管理", "MainPlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0]));
          parameter.setFormId("bos_list");
          parameter.setBillFormId("bos_app_isolation");
          parameter.getOpenStyle().setTargetKey(TABAP);
          parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
          parameter.setPageId(pageId);
          this.getView().showForm(parameter);
      }
    }

    /**
     * 跳转至锁定页面
     */
    private void openLockForm(){

      // Follows the same reuse pattern as openAppIsolation, with the suffix "lock". No permission
      // check runs here; the button itself is hidden for non-admins or when form locking is off.
      String rootPageId = getView().getFormShowParameter().getRootPageId();
      IFormView parentView = getView().getView(rootPageId);
      if (StringUtils.isBlank(parentView)) {
          getView().showMessage(ResManager.loadKDString("会话超时。", "MainPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
          return;
      }
      String pageId = parentView.getPageId() + "lock";
      IFormView childView    = getView().getView(pageId);
      if (childView != null) {
          childView.activate();
          getView().sendFormAction(childView);
      } else {
          ListShowParameter parameter = new ListShowParameter();
          parameter.setCaption(ResManager.loadKDString("锁定页面管理", "MainPlugin_10", BOS_DEVPORTAL_PLUGIN, new Object[0]));
          parameter.setFormId("bos_list");
          parameter.setBillFormId("bos_app_locking");
          parameter.getOpenStyle().setTargetKey(TABAP);
          parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
          parameter.setPageId(pageId);
          getView().showForm(parameter);
      }
      }

    /**
     * 跳转至主页
     */
    private void openMainPage() {
      // Opens index.html relative to the current address.
      this.getView().openUrl("index.html");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String id = evt.getItemKey();
        switch (id) {
	        // Account-menu items: switch tenant, log out, or activate the tab whose key is carried
	        // as the item's operation key.
	        case "mbChangeTeam":
	            this.showSwitchTenant();
	            break;  
	        case "mbExit":
	            this.logout();
	            break;
	        case "changetab":
	            Tab tab = this.getControl(TABAP);
	            tab.activeTab(evt.getOperationKey());
	            break;
        }

    }

    /**
     * Logout is done on the client: an openUrl action tells the browser to open auth/logout.do
     * with openStyle "0".
     */
    private void logout() {
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String, String> mpURL = new HashMap();
        mpURL.put("url", "auth/logout.do");
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl", mpURL);
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    	// Removing the cached page id after a tab closes makes the next click open a new tab
    	// instead of trying to activate the closed one.
    	if ("shortcutcloseaction".equals(e.getActionId())) {
    		this.getPageCache().remove(SCPAGEID);
    	} else if ("searchCloseCallBack".equals(e.getActionId())) {
    		this.getPageCache().remove(SEARCHPAGEID);
    	} else if ("isv_closecallback".equals(e.getActionId())) {
            String ret = "";
            // Only return data "1" from registration opens the portal; null or any other value
            // leaves the shell without content.
            if (e.getReturnData() != null) {
                ret = (String) e.getReturnData();
                if ("1".equals(ret)) {
                    this.openForm();
                }
            }
        }
    }

    private void openForm() {
    	// Clearing the cached shortcut and search page ids lets those tabs open afresh after the
    	// portal content reloads.
    	this.getPageCache().remove(SCPAGEID);
    	this.getPageCache().remove(SEARCHPAGEID);
        // The app page id is cached for the guide lookup in getSingleHomepageGuideData, and the
        // dev page id is passed to the list form as a custom parameter.
        String appPageId = UUID.randomUUID().toString();
        String devPageId = UUID.randomUUID().toString();
        this.getPageCache().put(APPPAGEID, appPageId);
        FormShowParameter parameter = new FormShowParameter();
        // hasRight is set when the user holds at least one of the three page permissions on the
        // app list. With none of them, the parameter is left as constructed.
        boolean addNewOperate = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "47156aff000000ac");
        boolean editOperate = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4715a0df000000ac");
        boolean deleteOperate = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4715e1f1000000ac");
        if (addNewOperate || editOperate || deleteOperate){
        	parameter.setHasRight(true);
        }
        
        String isv = AppUtils.getDeveloperInfo();
        String acessType = (String) this.getView().getFormShowParameter().getCustomParam("accesstype");
        // There are three layouts. Access type "home" shows the main tab, hides tabpageap1 and
        // flexpanelap3, and activates main. The built-in vendor id shows main but activates
        // tabpageap1. Any other case only loads the list and activates tabpageap1. All three load
        // the same list form into tabpageap1.
        if ("home".equals(acessType)) {
        	this.getView().setVisible(Boolean.TRUE, new String[]{"main"});
            this.getView().setVisible(Boolean.FALSE, new String[]{TABPAGEAP1, "flexpanelap3"});
            parameter.setFormId(BOS_DEVPORTAL_BIZAPPLIST);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(TABPAGEAP1);
            parameter.setCustomParam("devpageid", devPageId);
            parameter.setPageId(appPageId);
            this.getView().showForm(parameter);
            Tab tab = this.getView().getControl(TABAP);
            tab.activeTab("main");
        } else if ("kingdee".equals(isv)) {
        	this.getView().setVisible(Boolean.TRUE, new String[]{"main"});
            parameter.setFormId(BOS_DEVPORTAL_BIZAPPLIST);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(TABPAGEAP1);
            parameter.setCustomParam("devpageid", devPageId);
            parameter.setPageId(appPageId);
            this.getView().showForm(parameter);
            Tab tab = this.getView().getControl(TABAP);
            tab.activeTab(TABPAGEAP1);
        } else {
            parameter.setFormId(BOS_DEVPORTAL_BIZAPPLIST);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(TABPAGEAP1);
            parameter.setCustomParam("devpageid", devPageId);
            parameter.setPageId(appPageId);
            this.getView().showForm(parameter);
            Tab tab = this.getView().getControl(TABAP);
            tab.activeTab(TABPAGEAP1);
        }

        // Resets the guide state so that the next closeGuide event may show the guide.
        this.getModel().setValue(ISSSHOW, Boolean.FALSE);
    }

    private void openShortCutWindow() {
    	// Requires query permission on the portal main page; without it a message is shown instead
    	// of the tab.
    	boolean isHasPermisson = AppUtils.checkPagePermission("pc_devportal_main", "47150e89000000ac");
  	  if(!isHasPermisson){
  		this.getView().showMessage(ResManager.loadKDString("没有“开发者门户首页”查询权限，请先添加查询权限后再试。", "MainPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
  		return;
  	  }
    	
        // The first click opens the favourites tab and caches its id. Later clicks activate that
        // tab until its close callback clears the id.
        if (this.getPageCache().get(SCPAGEID) == null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devportal_sclist");
            parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            parameter.getOpenStyle().setTargetKey(TABAP);
            parameter.setCloseCallBack(new CloseCallBack(this, "shortcutcloseaction"));
            parameter.setCaption(ResManager.loadKDString("我的收藏", "MainPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            String scPageId = UUID.randomUUID().toString();
            parameter.setPageId(scPageId);
            this.getView().showForm(parameter);
            this.getPageCache().put(SCPAGEID, scPageId);
        } else {
            String scPageId = this.getPageCache().get(SCPAGEID);
            this.getView().getView(scPageId).activate();
            this.getView().sendFormAction(this.getView().getView(scPageId));
        }

    }

    public void openSearchWindow(String text) {
    	boolean isHasPermisson = AppUtils.checkPagePermission("pc_devportal_main", "47150e89000000ac");
    	  if(!isHasPermisson){
    		this.getView().showMessage(ResManager.loadKDString("没有“开发者门户首页”查询权限，请先添加查询权限后再试。", "MainPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    		return;
    	  }
        // Same caching scheme as the favourites tab: the first search opens a results tab carrying
        // the search text and stores its page id.
        if (this.getPageCache().get(SEARCHPAGEID) == null) {
            String selectPageId = UUID.randomUUID().toString();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devportal_searchlist");
            parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            parameter.getOpenStyle().setTargetKey(TABAP);
            parameter.setCaption(ResManager.loadKDString("搜索结果", "MainPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            parameter.setCloseCallBack(new CloseCallBack(this, "searchCloseCallBack"));
            parameter.setPageId(selectPageId);
            parameter.setCustomParam("searchtext", text);
            this.getView().showForm(parameter);
            this.getPageCache().put(SEARCHPAGEID, selectPageId);
        } else {
            // An existing tab receives the new text through its show parameter and is refreshed
            // with updateView. If the cached id no longer resolves to a view, nothing happens.
            String searchPageId = this.getPageCache().get(SEARCHPAGEID);
            if (this.getView().getView(searchPageId) != null) {
                FormShowParameter parameter = this.getView().getView(searchPageId).getFormShowParameter();
                parameter.setCustomParam("searchtext", text);
                this.getView().getView(searchPageId).activate();
                this.getView().getView(searchPageId).updateView();
                this.getView().sendFormAction(this.getView().getView(searchPageId));
            }
        }

    }

    /**
     * Opens the tenant switch form modally with no close callback.
     */
    private void showSwitchTenant() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pc_main_switchtenant");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * Enter in the search box passes its text on unchanged, empty text included.
     */
    public void search(SearchEnterEvent e) {
        this.openSearchWindow(e.getText());
    }

    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();

        // The ids default to zero. Parse failures below either end the event silently or fall back
        // to zero.
        Long userID = 0L;
        Long themeID = 0L;
        String userIDStr = null;
        String themeIDStr = null;
        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        switch (key) {
            // Sends the current user's stored theme back to the client control method of the same
            // name. A non-numeric user id ends the event with no reply.
            case "getUserTheme":
                userIDStr = RequestContext.get().getUserId();

                try {
                    userID = Long.valueOf(userIDStr);
                } catch (Exception ex) {
                    return;
                }

                Map<String, Object> theme = UserServiceHelper.getUserTheme(userID);
                clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getUserTheme", new Object[]{theme});
                break;
            case "setUserTheme":
                userIDStr = RequestContext.get().getUserId();
                themeIDStr = e.getEventArgs();

                try {
                    userID = Long.valueOf(userIDStr);
                } catch (Exception ex) {
                    return;
                }

                // A theme id that is not a number is treated as 0, and so is "0" itself. For
                // example "12" takes the numeric overload below, while "abc" takes the string
                // overload.
                try {
                    themeID = Long.valueOf(themeIDStr);
                } catch (Exception ex) {
                    themeID = 0L;
                }

                // a non-numeric theme id is stored by its number string
                if (themeID == 0L) {
                    UserServiceHelper.setUserTheme(userID, themeIDStr);
                } else {
                    UserServiceHelper.setUserTheme(userID, themeID);
                }

                // The raw theme string is cached in the bos app cache under "theme" plus the user
                // id. For example user 1001 choosing "12" stores {"themeNum":"12"} under key
                // theme1001.
                Map<String, Object> result = new HashMap();
                result.put("themeNum", themeIDStr);
                AppCache.get("bos").put("theme" + userID, SerializationUtils.toJsonString(result));
                break;
            case "getThemeCSS":
                String themeNum = themeIDStr = e.getEventArgs();
                // An empty theme number sends an error message to the client and skips the CSS
                // lookup.
                if (StringUtils.isEmpty(themeNum)) {
                    String errorMessage = ResManager.loadKDString("参数解析异常： 不存在参数 themeNum", "MainPlugin_4", "bos-devportal-plugin", new Object[0]);
                    clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getUserTheme", new Object[]{errorMessage});
                    return;
                }

                String css = UserServiceHelper.getThemeCSS(themeNum);
                clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getThemeCSS", new Object[]{css});
                break;
            case "closeGuide":
                // Toggles the guide. When the guide is not showing and the client's sum is not 3,
                // it is marked shown and a showGuide action is sent; otherwise it is marked
                // hidden. For example sum 1 with issshow false shows the guide, and the next
                // event, seeing issshow true, hides it.
                boolean issshow = (Boolean)this.getModel().getValue(ISSSHOW);
                String eventArgs = e.getEventArgs();
                JSONObject parse = (JSONObject)JSONObject.parse(eventArgs);
                if (!issshow && 3 != parse.getIntValue("sum")) {
                    this.getModel().setValue(ISSSHOW, Boolean.TRUE);
                    Map<String, Object> guideItem = this.getSingleHomepageGuideData();
                    clientViewProxy.addAction("showGuide", guideItem);
                } else {
                    this.getModel().setValue(ISSSHOW, Boolean.FALSE);
                }
        }

    }

    /**
     * Picks the element the guide points at. For vendors other than the built-in one it reads the
     * tab control on the app list page cached under apppageid: on developviewap the key is
     * selfopenapp, and on any other tab it is openapp. The built-in vendor, or a page without that
     * tab, gets appCard with no page id. All three use show position 3, the talk2 image and
     * offsets 40 and -20.
     */
    private Map<String, Object> getSingleHomepageGuideData() {
        Map<String, Object> guideItem = null;
        String isv = AppUtils.getDeveloperInfo();
        // Depends on openForm having stored apppageid for the embedded list page.
        Tab tab = this.getView().getView(this.getPageCache().get(APPPAGEID)).getControl(TABAP);
        if (!"kingdee".equals(isv) && tab != null) {
            String currentTab = tab.getCurrentTab();
            if ("developviewap".equals(currentTab)) {
                guideItem = this.getSingleGuideItemData(this.getPageCache().get(APPPAGEID), "selfopenapp", "", 3, PNG_TALK2, 40, -20);
            } else {
                guideItem = this.getSingleGuideItemData(this.getPageCache().get(APPPAGEID), "openapp", "", 3, PNG_TALK2, 40, -20);
            }
        } else {
            guideItem = this.getSingleGuideItemData("", "appCard", "", 3, PNG_TALK2, 40, -20);
        }

        return guideItem;
    }

    /**
     * Wraps one guide item under the key guideItems. For example key appCard with offsets 40 and
     * -20 becomes {guideItems: {pageId, key: appCard, extendPic, showPos: 3, explainPic, offset:
     * {top: 40, left: -20}}}.
     */
    private Map<String, Object> getSingleGuideItemData(String pageId, String key, String extendPic, int showPos, String explainPic, int alltop, int allleft) {
        Map<String, Object> guideItemsData = new HashMap();
        Map<String, Object> guideItem = new HashMap();
        guideItem.put("pageId", pageId);
        guideItem.put("key", key);
        guideItem.put("extendPic", extendPic);
        guideItem.put("showPos", showPos);
        guideItem.put("explainPic", explainPic);
        Map<String, Object> alloffset = new HashMap();
        alloffset.put("top", alltop);
        alloffset.put("left", allleft);
        guideItem.put("offset", alloffset);
        guideItemsData.put("guideItems", guideItem);
        return guideItemsData;
    }

    /**
     * Returns the developer id for the current account. A value cached in the session under
     * accountIsv wins. Otherwise it posts {accountId: current account id} as JSON to the server
     * named by the mc.server.url system property plus /login/developerinfo. Only errorcode 100
     * with a data object yields developerno, which is then cached in the session. With no server
     * property, or with any other reply, the result is empty.
     */
    private String getMCDeveloperInfo() {
        String rt = "";
        String accountIsv = SessionManager.getCurrent().get("accountIsv");
        if (StringUtils.isNotBlank(accountIsv)) {
            rt = accountIsv;
        } else {
            Map<String, String> header = new HashMap();
            header.put("Content-type", "application/json;charset=UTF-8");
            String tenentId = CacheKeyUtil.getAcctId();
            Map<String, Object> params = new HashMap();
            params.put("accountId", tenentId);
            String host = System.getProperty("mc.server.url");
            if (StringUtils.isNotBlank(host)) {
                try {
                    String param = JSONUtils.toString(params);
                    String sHttpResponse = HttpClientUtils.postjson(host + "/login/developerinfo", header, param);
                    if (StringUtils.isNotBlank(sHttpResponse)) {
                        JSONObject resp = JSONObject.parseObject(sHttpResponse);
                        if (resp.getInteger("errorcode") == 100) {
                            JSONObject data = resp.getJSONObject("data");
                            if (data != null) {
                                rt = data.getString("developerno");
                                SessionManager.getCurrent().put("accountIsv", rt);
                            }
                        }
                    }
                } catch (IOException e) {
                    // An I/O failure is rethrown as a KDException with the API I/O error code.
                    // Because afterCreateNewData calls this method outside its try block, the
                    // exception propagates out of that handler.
                    throw new KDException(e, BosErrorCode.apiIO, new Object[]{ResManager.loadKDString("调用devops的获取开发商标识接口失败。", "MainPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0])});
                }
            }
        }
        return rt;
    }
}
