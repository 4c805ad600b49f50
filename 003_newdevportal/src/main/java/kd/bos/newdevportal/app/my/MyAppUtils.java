/*
 * Opens and reuses developer-portal pages for a business app, and decides which app toolbar
 * buttons are visible. The pages are the app detail page, the more-apps list, the extension guide
 * and the older entity and page designers. showAppDetail and showAppList first look up a page id
 * stored in a view's page cache; if that view still exists they push new parameters into it and
 * activate it. Otherwise they open a new tab under the root view, or fall back to a modal dialog
 * when no suitable root is available. The detail form, list form and button visibility are all
 * chosen by comparing the registered ISV id with the app's isv field.
 */
package kd.bos.newdevportal.app.my;

import kd.bos.devportal.bizobjext.PageType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.newdevportal.util.GotoDesignerUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

/**
 * Only static helpers; the only state they share is the views' page caches, keyed by APP_PAGE_ID
 * plus an app id, or REACH_MORE_PAGE_ID plus a list form id.
 */
public class MyAppUtils {
	private static final String EntityId_App = "bos_devportal_bizapp";
	private static final String FORMID_APPDETAIL = "bos_devn_appdetail";
	private static final String BOS_DEVN_ORI_APPDETAIL = "bos_devn_ori_appdetail";
	private static final String BOS_DEVN_ECO_APPDETAIL = "bos_devp_eco_appdetail";
	private static final String BOS_DEVPN_APPLIST_MY = "bos_devpn_applist_my";
	
	private static final String BOS_DEVPN_APPLIST_ORIGIN = "bos_devpn_applist_origin";
	private static final String BOS_DEVPN_APPLIST_ECOLOGY = "bos_devpn_applist_ecology";
	/**
	 * Prefix of the page-cache key under which showAppDetail remembers the detail tab's page id
	 * for each app.
	 */
	private static final String APP_PAGE_ID = "AppDetailPageId";
	private static final String ENTITY_ID_KEY = "entityId";
	private static final String EntityId_Form = "bos_devpn_formmeta";
	private static final String FormId_Index = "bos_devpn_portal_grid";

	private static final String ITEMS = "Items";
	private static final String ENTITY_META = "entitymeta";
	private static final String DEFAULT_PAGE_SETTING = "DefaultPageSetting";
	private static final String PC_BILL = "pcbill";
	private static final String PC_LIST = "pclist";
	private static final String BOS_DEVPN_APPGUIDE = "bos_devpn_appguide";
	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
	/**
	 * Prefix of the cache key for the tab opened by showAppList, one entry per list form id.
	 */
	private static final String REACH_MORE_PAGE_ID = "reachMorePageId";

	/**
	 * Id of the app metadata whose menus showAppList searches for a menu bound to the chosen list
	 * form.
	 */
	private static final String DEVNEW_ID ="0P81P2BMNRN+";

	public MyAppUtils() {
	}

	/**
	 * Opens the detail page with no business unit, no page id and the EntityObject page type.
	 */
	public static void showAppDetail(IFormView view, String bizappId) {
		showAppDetail(view, bizappId, "", PageType.EntityObject.getValue());
	}

	public static void showAppDetail(IFormView formView, String bizappId, String bizunit, String pageType) {
		showAppDetail(formView, bizappId, bizunit, "", pageType);
	}

	/**
	 * Loads the app's name and number first, so a deleted app stops with an error before any page
	 * work; a blank bizappId skips the load and keeps the default caption and an empty number.
	 */
	public static void showAppDetail(IFormView formView, String bizappId, String bizunit, String bizPageId,
			String pageType) {
		LocaleString appName = new LocaleString(
				ResManager.loadKDString("应用详情", "MyAppUtils_0", "bos-devportal-new-plugin", new Object[0]));
		String number = "";
		if (StringUtils.isNotBlank(bizappId)) {
			DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(bizappId, "bos_devportal_bizapp",
					"id,name,number");
			if (app == null) {
				formView.showErrorNotification(ResManager.loadKDString("应用已删除，请刷新后操作。", "MyAppUtils_1",
						"bos-devportal-new-plugin", new Object[0]));
				return;
			}
			appName = new LocaleString(app.getString("name"));
			number = app.getString("number");
		}
		
		// The cache key is per app, e.g. app id "A1" gives "AppDetailPageIdA1"; a cached id whose
		// view has since closed counts as absent, so a new page is opened.
		String pageIdKey = APP_PAGE_ID + bizappId;
		String appPageId = formView.getPageCache().get(pageIdKey);
		if (StringUtils.isBlank(appPageId)||formView.getView(appPageId)==null) {
			String formId;
			
			// When called from the model list form, a fixed modal detail form is used whatever the
			// ISV; otherwise the form follows app ownership.
			if (isModel(formView)) {
				formId = "bos_devn_appdetail_modal";
			} else {
				formId = getShowAppDetailFormId(bizappId);
			}
			
			String rootPageId = formView.getFormShowParameter().getRootPageId();
			// Starts as a new tab in the main sub-tab area; the branches below switch it to a
			// modal when no portal grid root can host it.
			FormShowParameter showAppDetailParameter = new FormShowParameter();
			showAppDetailParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			showAppDetailParameter.getOpenStyle().setTargetKey("_submaintab_");
			showAppDetailParameter.setFormId(formId);
			// The app id is sent under both bizappId and bizappid, so the opened form can read it
			// under either key.
			showAppDetailParameter.setCustomParam("number", number);
			showAppDetailParameter.setCustomParam("bizappId", bizappId);
			showAppDetailParameter.setCustomParam("bizPageId", bizPageId);
			showAppDetailParameter.setCustomParam("bizappid", bizappId);
			showAppDetailParameter.setCustomParam("bizunitid", bizunit);
			showAppDetailParameter.setCustomParam("pageType", pageType);
			showAppDetailParameter.setCaption(appName.getLocaleValue());
			IFormView parentView = formView.getView(formView.getFormShowParameter().getRootPageId());
			// Only a root view whose entity is FormId_Index hosts the tab; any other root, or
			// none, gets a modal dialog instead.
			if(parentView == null || !FormId_Index.equals(parentView.getEntityId())) {
				showAppDetailParameter.getOpenStyle().setShowType(ShowType.Modal);
				showAppDetailParameter.getOpenStyle().setTargetKey("");
				formView.showForm(showAppDetailParameter);
			}else {
				if (StringUtils.isNotBlank(rootPageId)) {
					// The tab id is the app id followed by the root page id, e.g. "A1" and "R9"
					// give "A1R9", so each app has at most one detail tab per root.
					String pageId = genPageId4AppDetail(rootPageId,bizappId);
					showAppDetailParameter.setPageId(pageId);
					if (parentView != null) {
						IFormView tabView = parentView.getView(pageId);
						// A tab already open under that id is reused rather than opened a second
						// time.
						if (tabView != null) {
							activeTabView(formView, tabView, bizappId, bizunit, bizPageId, pageType, number);
						} else {
							// The id is cached before the form is shown, so the next call for this
							// app takes the reuse branch below.
							formView.getPageCache().put(pageIdKey, pageId);
							parentView.showForm(showAppDetailParameter);
							// 刷新首页
							formView.sendFormAction(parentView);
						}
					}
				}else {
					showAppDetailParameter.getOpenStyle().setShowType(ShowType.Modal);
					showAppDetailParameter.getOpenStyle().setTargetKey("");
					formView.showForm(showAppDetailParameter);
				}
			}
		} else {
			// The cached page is still alive, so it is refreshed with the new app context instead
			// of a second page being opened.
			IFormView tabView = formView.getView(appPageId);
			activeTabView(formView, tabView, bizappId, bizunit, bizPageId, pageType, number);
			
		}
	}

	/**
	 * Writes the new app context into an existing tab's show parameters, then rebuilds its data
	 * and activates it. The parameters are set before createNewData so that the rebuilt data sees
	 * the new app, not the previous one.
	 */
	private static void activeTabView(IFormView formView, IFormView tabView, String bizappId, String bizunit,
			String bizPageId, String pageType, String number) {
		tabView.getFormShowParameter().setCustomParam("isTabActive", true);
		tabView.getFormShowParameter().setCustomParam("bizappid", bizappId);
		tabView.getFormShowParameter().setCustomParam("bizunitid", bizunit);
		tabView.getFormShowParameter().setCustomParam("pageType", pageType);
		tabView.getFormShowParameter().setCustomParam("bizPageId", bizPageId);
		tabView.getFormShowParameter().setCustomParam("bizappId", bizappId);
		tabView.getFormShowParameter().setCustomParam("number", number);
		// 切换应用
		tabView.getModel().createNewData();
		tabView.activate();
		// 刷新页签
		formView.sendFormAction(tabView);
	}

	/**
	 * Opens the business-object form in a new window, except that a LogBillFormModel entity goes
	 * straight to its designer. The model-type check runs before the null check, so a missing
	 * record (model type null) falls through to the deleted-object error.
	 */
	@Deprecated
	public static void showEntity(IFormView formView, String formId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParam("entityId", formId);
		showParameter.setFormId("bos_devpn_businessobj");
		showParameter.setStatus(OperationStatus.EDIT);
		DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_devpn_formmeta",
				"id,name,modeltype");
		
		//对于单据模型，跳转到设计器
		String modelType = form == null ? null : form.getString("modeltype");
		if("LogBillFormModel".equals(modelType)) {
			GotoDesignerUtils.gotoDesigner(modelType, formView, formId);
			return;
		}
		
		if (form == null) {
			formView.showErrorNotification(ResManager.loadKDString("业务对象已被删除，请刷新页面后操作。", "MyAppUtils_2",
					"bos-devportal-new-plugin", new Object[0]));
			return;
		}
		String name = form.getString("name");
		showParameter.setCaption(name);
		showParameter.setCustomParam("objectname", name);
		showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
		formView.showForm(showParameter);
	}

	/**
	 * Picks the page designer for an entity. It reads the first entity item of the designer
	 * metadata and parses its DefaultPageSetting JSON. The pcbill form number is preferred, then
	 * pclist, and the number is converted to a form id; with no setting, the entity's own id is
	 * used.
	 */
	@Deprecated
	public static void showPage(IFormView formView, String formId) {
		String targeFormId = formId;
		String modelType = "";
		Map<String, Object> metaData = MetadataDao.loadDesignerMetadata(formId);
		if (metaData != null) {
			Map<String, Object> entityMeta = (Map<String, Object>) metaData.get("entitymeta");
			if (entityMeta != null) {
				modelType = (String) entityMeta.get("ModelType");
				List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityMeta.get("Items");
				Map<String, Object> mainEntity = entityItems.get(0);
				String settingStr = (String) mainEntity.get("DefaultPageSetting");
				if (StringUtils.isNotBlank(settingStr)) {
					Map<String, Object> pageSetting = (Map<String, Object>) SerializationUtils
							.fromJsonString(settingStr, Map.class);
					String pcbillNumber = (String) pageSetting.get("pcbill");
					if (StringUtils.isNotBlank(pcbillNumber)) {
						// E.g. a setting {"pcbill":"x_bill","pclist":"x_list"} targets x_bill's
						// id; with only pclist it targets x_list's id.
						targeFormId = MetadataDao.getIdByNumber(pcbillNumber, MetaCategory.Form);
					} else {
						String pcListNumber = (String) pageSetting.get("pclist");
						if (StringUtils.isNotBlank(pcListNumber)) {
							targeFormId = MetadataDao.getIdByNumber(pcListNumber, MetaCategory.Form);
						}
					}
				}
			}
		}
		
		// LogBillFormModel uses the older page designer; every other model type, including the
		// empty one left when metadata is missing, uses the new designer.
		if("LogBillFormModel".equals(modelType)) {
			DevportalUtil.gotoPageDesinger(formView, targeFormId, "bos_devportal_bizpagelist");
		}else {
			DevportalUtil.gotoNewPageDesinger(formView, targeFormId, "bos_devportal_bizpagelist");
		}
	}

	/**
	 * Concatenates the id and the view's page id, e.g. "M1" and "P7" give "M1P7"; showAppList
	 * passes a menu id here instead of an app id.
	 */
	public static String genPageId4App(IFormView currentView,String bizappId) {
		return bizappId+currentView.getPageId();
	}
	private static String genPageId4AppDetail(String pageId,String bizappId) {
		return bizappId+ pageId;
	}

	/**
	 * All eight toolbar items start visible and some are then hidden. A blank id or a missing app
	 * hides all eight; no registered ISV leaves all visible; otherwise the current ISV id, the
	 * app's isv and its devType decide.
	 */
	protected static void appBarItemVisibleManager(IFormView formView, String bizAppId) {
		formView.setVisible(Boolean.TRUE, new String[]{"exportapp", "svnoperate", "codemanage", "disenable", "enable",
				"gitoperate", "scriptmgmt", "baritemmenu"});
		AppMetadata appMeta = null;
		if (StringUtils.isBlank(bizAppId)) {
			formView.setVisible(Boolean.FALSE, new String[]{"exportapp", "svnoperate", "gitoperate", "disenable", "enable","scriptmgmt","baritemmenu","codemanage"});
			return;
		} else {
			appMeta = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
		}
		if (appMeta == null) {
			formView.setVisible(Boolean.FALSE, new String[]{"exportapp", "svnoperate", "gitoperate", "disenable", "enable","scriptmgmt","baritemmenu","codemanage"});
			formView.showErrorNotification(ResManager.loadKDString("应用已删除，请刷新后操作。", "MyAppUtils_1", "bos-devportal-new-plugin", new Object[0]));
			return;
		}
		ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
		if (isvInfo == null) { // 未注册isv的用户
			return;
		}
		String isv = isvInfo.getId();
		String devType = appMeta.getDevType();
		String appIsv = appMeta.getIsv();
		// 当前用户为原厂开发商
		if ("kingdee".equals(isv)) {
			// For the fixed vendor id, Export is always hidden. For its own apps, code management
			// follows the configured type; for other vendors' apps, SVN, Git and code management
			// are hidden.
			formView.setVisible(Boolean.FALSE, new String[]{"exportapp"});
			if ("kingdee".equals(appIsv)) { // 原厂应用
				// 如果是无代码应用，则隐藏禁用/启用按钮
				if ("2".equals(devType)) {
					// The devType "2" rule is applied in every branch except a non-vendor ISV
					// viewing a vendor app.
					formView.setVisible(Boolean.FALSE, new String[]{"disenable", "enable"});
				}
				// Leaves at most one of the SVN and Git items visible, matching the app's code
				// management type; codemanage itself stays visible.
				showCodeManager(formView, bizAppId);
			} else { // 不显示svn/git操作及代码管理按钮
				formView.setVisible(Boolean.FALSE, new String[]{"svnoperate", "gitoperate","codemanage"});
				if ("2".equals(devType)) {
					formView.setVisible(Boolean.FALSE, new String[]{"disenable", "enable"});
				}
			}
		} else { // 当前用户为其他开发商
			if ("kingdee".equals(appIsv)) {
				// 原厂应用，不显示导出应用及代码管理项
				formView.setVisible(Boolean.FALSE, new String[]{"svnoperate", "gitoperate","codemanage", "exportapp"});
			} else {
				// An ISV's own apps are handled like vendor apps are for the vendor, except that
				// Export stays visible.
				if (isv.equals(appIsv)) { // 当前开发商自己的应用
					if ("2".equals(devType)) {
						formView.setVisible(Boolean.FALSE, new String[]{"disenable", "enable"});
					}

					showCodeManager(formView, bizAppId);
				} else {
					// Apps owned by a third ISV lose SVN, Git, code management and Export.
					formView.setVisible(Boolean.FALSE, new String[]{"svnoperate", "gitoperate","codemanage", "exportapp"});
					if ("2".equals(devType)) {
						formView.setVisible(Boolean.FALSE, new String[]{"disenable", "enable"});
					}
				}
			}
		}

	}


	/**
	 * Maps the code management type to item visibility: "code" or "none" hides both items, while
	 * "svn" and "git" show only their own item. Any other value, including null, leaves both as
	 * they were.
	 */
	protected static void showCodeManager(IFormView formView,String bizAppId) {
		String codeManageType = DevportalUtil.getCodeManageTypeByBizAppId(bizAppId);
		if ("code".equals(codeManageType) || "none".equals(codeManageType)) {
			formView.setVisible(Boolean.FALSE, new String[]{"svnoperate"});
			formView.setVisible(Boolean.FALSE, new String[]{"gitoperate"});
		} else if("svn".equals(codeManageType)) {
			formView.setVisible(Boolean.TRUE, new String[]{"svnoperate"});
			formView.setVisible(Boolean.FALSE, new String[]{"gitoperate"});
		} else if("git".equals(codeManageType)) {
			formView.setVisible(Boolean.FALSE, new String[]{"svnoperate"});
			formView.setVisible(Boolean.TRUE, new String[]{"gitoperate"});
		}
	}

	/**
	 * Chooses among FORMID_APPDETAIL, BOS_DEVN_ORI_APPDETAIL and BOS_DEVN_ECO_APPDETAIL.
	 * FORMID_APPDETAIL is used when no ISV is registered or the app is missing. The vendor id sees
	 * its own apps in FORMID_APPDETAIL and others in the ECO form. Any other ISV sees vendor apps
	 * in the ORI form, its own apps in FORMID_APPDETAIL and the rest in the ECO form.
	 */
	private static String getShowAppDetailFormId(String bizAppId) {
		ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
		String formId = FORMID_APPDETAIL;
		if (isvInfo == null) {
			return formId;
		}
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
		if(appMeta == null) {
			return formId;
		}
		String isv = isvInfo.getId();
		String appIsv = appMeta.getIsv();
		//当前用户为原厂开发商
		if("kingdee".equals(isv)) {
			if("kingdee".equals(appIsv)) {
				formId = FORMID_APPDETAIL;
			}else {
				//其他开发商的应用，跳转到生态详情页
				formId = BOS_DEVN_ECO_APPDETAIL;
			}
		}else {
			//如果是原厂应用，跳转到原厂详情页
			if("kingdee".equals(appIsv)) {
				formId = BOS_DEVN_ORI_APPDETAIL;
			}else {
				if(isv.equals(appIsv)) {
					formId =FORMID_APPDETAIL;
				} else {
					formId = BOS_DEVN_ECO_APPDETAIL;
				}
			}
		}
		return formId;
	}
	   /**
     * 判断打开应用详情页面的类型是应用中心和模型中心
     */
    private static boolean isModel(IFormView view){
       // True only when the calling view's form is the model list; showAppDetail then uses the
       // modal detail form.
       return view.getFormShowParameter().getFormId().equals("bos_devpn_modelist");
    }

    /**
     * 查询所有扩展应用的父应用id
     */
    public static Set<String> getExtendInheritPath(boolean isModel){
		// Gathers every id on the comma-separated inheritpath of the current ISV's apps whose
		// masterid differs from a single space. The set merges duplicates across apps, e.g. paths
		// "A,B" and "B,C" give {A,B,C}.
		Set<String> extendInheritPath=new HashSet<>(10);
		List<QFilter> filters = new ArrayList<>(1);
		filters.add(new QFilter("masterid","!="," "));
		String isv= ISVService.getISVInfo().getId();
		filters.add(new QFilter("isv","=",isv));
		// loadAppList appends its model flag and exclusion filters to this same list.
		Map<Object, DynamicObject> apps = loadAppList(filters,isModel);
		if (apps != null) {
			for (Map.Entry<Object, DynamicObject> entry : apps.entrySet()) {
				DynamicObject app = entry.getValue();
				String inheritPath = app.getString("inheritpath");
				if(StringUtils.isNotBlank(inheritPath)){
					List<String> pathList = Arrays.asList(inheritPath.split(","));
                    pathList.stream().forEach(key->extendInheritPath.add(key));
				}
			}
		}
		return extendInheritPath;
	}

    /**
     * Extends the caller's filter list in place with the model flag, two fixed exclusions and the
     * run-mode app blacklist, then loads matching apps from cache, most recently modified first. A
     * null list is replaced by a new one.
     */
    protected static Map<Object, DynamicObject> loadAppList(List<QFilter> filters,boolean isModel){
        String selectProperties = "id,number,name,masterid,parentid,isv,industry,bizcloud,version,deploystatus,modifier,modifydate,image,type,description,inheritpath";
        if (filters == null) {
            filters = new ArrayList<>(1);
        }
        filters.add(new QFilter("bizcloud.ismodel", "=", isModel));
        filters.add(new QFilter("bizcloud", "!=", "2HGKCE94QELW"));
        filters.add(new QFilter("id","!=","2HGKTA7HH43C"));
        // The blacklist filters apply to the id field; a null result adds nothing.
        QFilter[] RunMFilters = RunModeServiceHelper.getAppIdBlacklistFilters(null, "id");
        if (RunMFilters != null) {
            filters.addAll(Arrays.asList(RunMFilters));
        }
        Map<Object, DynamicObject> apps = BusinessDataServiceHelper.loadFromCache(EntityId_App, selectProperties,
                filters.toArray(new QFilter[filters.size()]), "modifydate desc");
        return apps;
    }

    /**
     * 打开应用基座应用详情页面
     * @param formView
     */
	public static void showExtendAppByMaster(IFormView formView,String bizappId,boolean isModel){
        // A blank id only shows a tip, and nothing opens.
        if (StringUtils.isBlank(bizappId)) {
            formView.showTipNotification(ResManager.loadKDString("请先选择应用。", "MyAppUtils_3",
                    BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        DynamicObject currApp = BusinessDataServiceHelper.loadSingleFromCache(bizappId, EntityId_App);
        if (currApp == null) {
            formView.showErrorNotification(ResManager.loadKDString("应用已删除，请刷新后操作。", "MyAppUtils_1",
                    BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        String showAppId="";
        // An app without masterid is treated as its own master, so the query still finds the apps
        // sharing it.
        String masterId = currApp.getString("masterid");
        if(StringUtils.isBlank(masterId)){
            masterId=bizappId;
        }
        String selectProperties = "id,number,name,masterid,isv,parentid,inheritpath";
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("bizcloud.ismodel", "=", isModel));
        filters.add(new QFilter("masterid", "=",masterId));
        // Apps of the same master come ordered by inheritpath descending; the first row is the
        // default choice.
        Map<Object, DynamicObject> apps = BusinessDataServiceHelper.loadFromCache(EntityId_App, selectProperties,
                filters.toArray(new QFilter[filters.size()]), "inheritpath desc");
        if (apps != null) {
        	int index=0;
        	ISVInfo currIsvInfo = ISVServiceHelper.getISVInfo();
        	String currIsv = currIsvInfo == null ? null : currIsvInfo.getId();
        	// The first row owned by the current ISV wins over the default. E.g. rows X (isv a)
        	// then Y (isv b): ISV b opens Y, and ISV c opens X.
        	for(Map.Entry<Object, DynamicObject> entry : apps.entrySet()) {
        		DynamicObject app = entry.getValue();
        		String id = app.getString("id");
        		String isv = app.getString("isv");
        		if(index == 0) {
        			showAppId=id;
        		}
    			if(currIsv != null && currIsv.equals(isv)) {
    				showAppId=id;
    				break;
    			}
    			index++;
        	}
        }else{
            // No result map, so the given app itself is opened.
            showAppId=bizappId;
        }
        showAppDetail(formView,showAppId);
    }

	/**
	 * 打开扩展时的导引框
	 */
	public static void showExtendGuide(IFormView formView, IFormPlugin plugin, Map retMap) {
		// Opens the guide as a modal with the caller's map as custom params; on close, the plugin
		// receives callback id appGuideWindowClose.
		FormShowParameter showParam = new FormShowParameter();
		showParam.setFormId(BOS_DEVPN_APPGUIDE);
		showParam.getOpenStyle().setShowType(ShowType.Modal);
		showParam.setCaption(ResManager.loadKDString("操作", "MyAppUtils_4",
				BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
		showParam.setCustomParams(retMap);
		showParam.setCloseCallBack(new CloseCallBack(plugin, "appGuideWindowClose"));
		formView.showForm(showParam);
	}

	/**
	 * 展示更多入口
	 */
	public static void showAppList(IFormView formView, String bizappId) {
		// Defaults to the my-app list when no app is given.
		String formId = BOS_DEVPN_APPLIST_MY;
		String bizCloudId = "";
		if (!StringUtils.isBlank(bizappId)) {
			DynamicObject currApp = BusinessDataServiceHelper.loadSingleFromCache(bizappId, EntityId_App);
			if (currApp == null) {
				formView.showErrorNotification(ResManager.loadKDString("应用已删除，请刷新后操作。", "MyAppUtils_1",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
				return;
			}

			DynamicObject bizCloud = currApp.getDynamicObject("bizcloud");
			// The cloud id is passed to the list; it is empty when the app has no cloud.
			bizCloudId = bizCloud == null ? "" : bizCloud.getString("id");
			ISVInfo currIsvInfo = ISVServiceHelper.getISVInfo();
			String currIsv = currIsvInfo == null ? null : currIsvInfo.getId();
			// The list follows the app's isv: BOS_DEVPN_APPLIST_MY if it equals the current ISV,
			// BOS_DEVPN_APPLIST_ORIGIN if it is empty or the vendor id, and
			// BOS_DEVPN_APPLIST_ECOLOGY otherwise.
			String appIsv = currApp.getString("isv");
			// 与谁保持一致，则显示谁的应用
			if (currIsv != null && currIsv.equals(appIsv)) {
				formId = BOS_DEVPN_APPLIST_MY;
			} else if ("".equals(appIsv) || "kingdee".equals(appIsv)) {
				formId = BOS_DEVPN_APPLIST_ORIGIN;
			} else {
				formId = BOS_DEVPN_APPLIST_ECOLOGY;
			}
		}

		// 得到打开的页面
		IFormView parentView = formView.getView(formView.getFormShowParameter().getRootPageId());
		// The key is per list form, so each of the three lists keeps its own tab.
		String pageIdCacheKey = REACH_MORE_PAGE_ID + formId;
		String pageId = formView.getPageCache().get(pageIdCacheKey);
		if (parentView != null) {
			// With a root view present, the root's cache replaces the value read from this view's
			// cache.
			pageId = parentView.getPageCache().get(pageIdCacheKey);
			if (StringUtils.isBlank(pageId) || formView.getView(pageId) == null) {
				FormShowParameter showAppParameter = new FormShowParameter();
				showAppParameter.setFormId(formId);
				showAppParameter.setCustomParam("bizcloudId", bizCloudId);
				showAppParameter.setCustomParam("bizappId", bizappId);
				showAppParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
				showAppParameter.getOpenStyle().setTargetKey("_submaintab_");
				String rootPageId = formView.getFormShowParameter().getRootPageId();
				if (StringUtils.isNotBlank(rootPageId)) {
					// The tab id prefix is the id of the menu whose form number equals the list
					// form; without a match, the form id itself is used.
					AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(DEVNEW_ID, false);
					String myAppMenuId = formId;
					List<AppMenuElement> menus = appMeta.getAppMenus();
					if (menus != null) {
						for (AppMenuElement menu : menus) {
							if (formId.equals(menu.getFormNumber())) {
								myAppMenuId = menu.getId();
								break;
							}
						}
					}
					// E.g. menu id "M1" under root page "P7" gives tab id "M1P7", so a list
					// reopened from the same root maps to the same tab.
					pageId = genPageId4App(parentView, myAppMenuId);
					showAppParameter.setPageId(pageId);

					// The id is stored in both caches, so later calls find it whichever cache they
					// read.
					formView.getPageCache().put(pageIdCacheKey, pageId);
					parentView.getPageCache().put(pageIdCacheKey, pageId);
					parentView.showForm(showAppParameter);
					formView.sendFormAction(parentView);
				}else {
					showAppParameter.getOpenStyle().setShowType(ShowType.Modal);
					showAppParameter.getOpenStyle().setTargetKey("");
					formView.showForm(showAppParameter);
				}
			} else {
				// Existing tab: the new cloud and app parameters are set before createNewData
				// rebuilds its data, and then the tab is activated.
				IFormView tabView = formView.getView(pageId);
				tabView.getFormShowParameter().setCustomParam("bizcloudId", bizCloudId);
				tabView.getFormShowParameter().setCustomParam("bizappId", bizappId);
				tabView.getModel().createNewData();
				tabView.activate();
				formView.sendFormAction(tabView);
			}
		} else {
			// No root view: the list opens as a modal without the cloud or app parameters.
			FormShowParameter showAppParameter = new FormShowParameter();
			showAppParameter.setFormId(formId);
			showAppParameter.getOpenStyle().setShowType(ShowType.Modal);
			showAppParameter.getOpenStyle().setTargetKey("");
			formView.showForm(showAppParameter);
		}
	}

}
