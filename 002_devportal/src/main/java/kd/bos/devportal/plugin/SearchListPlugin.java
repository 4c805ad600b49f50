/*
 * Backs a developer-portal search list. When the form opens with a searchtext custom parameter,
 * afterBindData runs three fuzzy searches over apps, form metadata pages and plugin scripts, then
 * pushes the combined JSON to the client in one REFRESHSEARCHLIST action. Clicks on result items
 * reach itemClick, which parses the item key as a JSON argument and routes by operation key to
 * helpers that open the page designer, locate a page or script, open the KDE tool, or rebuild the
 * parent's app tab. Extension plugins, reached through a proxy created on first use, may replace
 * the app list after the app search and after an app page reset. Every per-row loop logs and skips
 * a failing row, so one bad record does not empty the list.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.extplugin.IPluginProxyUtil;
import kd.bos.devportal.common.extplugin.ISearchListExtPlugin;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.extplugin.SearchAppDataEvent;
import kd.bos.devportal.common.extplugin.event.ResetAppPageEvent;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BizCustomList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.util.GitPermissionUtil;

/**
 * 搜索列表插件
 */
public class SearchListPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(SearchListPlugin.class);

	/**
	 * Resource project name passed to every ResManager.loadKDString call for this plugin's
	 * messages.
	 */
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BIZUNITID = "bizunitid";
    private static final String BIZAPPID="bizappid";
    private static final String BIZCLOUDID="bizcloudid";
    private static final String KEY_NUMBER = "number";
	private static final String NAME_ASC = "name asc";
	private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
	private static final String BIZCLOUD = "bizcloud";
	
	private static final String BASEDATAFIELD = "basedatafield";
	
	private static final String MODELTYPE = "modeltype";
	private static final String BIZAPP = "bizapp";
	private static final String BIZUNIT = "bizunit";
	
	/** 标准id的长度 */
	private static final int ID_LENGTH = 10;

	/**
	 * Builds the extension proxy; the proxy itself is kept in extPluginPluginProxy once created.
	 */
	private IPluginProxyUtil pluginProxyUtil  = new PluginProxyImpl();
	/**
	 * Cached per plugin instance and filled by getExtPluginPluginProxy on first use; read it only
	 * through that method.
	 */
	private PluginProxy<ISearchListExtPlugin> extPluginPluginProxy;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The cast assumes the control keyed bizcustomlistap is a BizCustomList; registering this
		// plugin as its custom-list listener is what routes item clicks into itemClick.
		BizCustomList searchList = (BizCustomList) this.getView().getControl("bizcustomlistap");
		searchList.addCustomListListener(this);
	}

	/**
	 * Creates the proxy over ISearchListExtPlugin implementations on first call and reuses it
	 * afterwards, so the app search and the app page reset share the same proxy.
	 */
	private PluginProxy<ISearchListExtPlugin> getExtPluginPluginProxy() {
		if (extPluginPluginProxy == null) {
			extPluginPluginProxy = pluginProxyUtil.create(null, ISearchListExtPlugin.class);
		}
		return extPluginPluginProxy;
	}

	@Override
	public void afterBindData(EventObject evt) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The search text comes only from the show parameter; when it is blank or absent no search
		// runs and the list stays unfilled.
		String value = (String) parameter.getCustomParam("searchtext"); // NOSONAR
		if(StringUtils.isNotBlank(value)){
			searchByNumberOrNameOrId(value);
		}
	}

	public void itemClick(ItemClickEvent evt) { // NOSONAR
		String id = evt.getOperationKey();
		// A null item key yields a null argument, which leads to the error notification; an item
		// key that parses to a JSON array or scalar makes the cast throw instead.
		JSONObject arg = evt.getItemKey() == null ? null : (JSONObject) JSON.parse(evt.getItemKey());
		if (StringUtils.isNotBlank(id) && null != arg) {
			// The operation key selects the action and the parsed item key is its argument;
			// "search" and unknown keys do nothing.
			switch (id) {
			case "search":
				break;
			case "gotopagedesigner":// 页面设计器
                gotoPageDesinger(arg);
				break;
			case "goto_bizapp":// 环境应用
			    gotobizApp(arg);
				break;
			case "goto_bizpage":// 页面
			    gotobizPage(arg);
				break;
			case "gotoscriptpos":// 插件脚本
			    gotoScriptPos(arg);
				break;
			case "gotokde":// 开发工具
			   gotoKDE(arg);
				break;
			default:
				break;
			}
		} else {
			getView().showErrorNotification(ResManager.loadKDString("传入参数为空。",  "SearchListPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		}
	}

	/**
	 * 跳转到页面设计器
	 * */
    private void gotoPageDesinger(JSONObject arg) {
        String id = arg.getString("id");
        // Passes the page id together with the list form key bos_devportal_bizpagelist to the
        // shared designer navigation.
        DevportalUtil.gotoPageDesinger(getView(), id,"bos_devportal_bizpagelist");
    }

    /**
     * 跳转到环境应用
     * */
    private void gotobizApp(JSONObject arg) {
        // Going to an environment app only rebuilds the app tab through resetAppPage.
        resetAppPage(arg);
    }

    /**
     * 跳转到页面
     * */
    private void gotobizPage(JSONObject arg) {
        // Defaults isneedguide to false only when the item did not send it, so an explicit value
        // from the item is kept.
        arg.putIfAbsent("isneedguide", Boolean.FALSE);
        DevportalUtil.locateResourcePos(arg, getView(), "page");
    }

    /**
     * 跳转到插件脚本
     * */
    private void gotoScriptPos(JSONObject arg) {
        DevportalUtil.locateResourcePos(arg, getView(), "script");
    }

    /**
     * 跳转到开发工具
     * */
    private void gotoKDE(JSONObject arg) {
        // Permission is checked before anything else; the returned map must hold a Boolean under
        // success and, on failure, the text to show under message.
        Map<String, Object> per = GitPermissionUtil.verifyPermission(arg, StringUtils.EMPTY, "app");
        if (!(Boolean) per.get("success")) {
            getView().showTipNotification((String) per.get("message"));
            return;
        }
        String bizUnitId = arg.getString("bizunitid");
        if (StringUtils.isBlank(bizUnitId)) {
            getView().showMessage(ResManager.loadKDString("当前脚本所属功能分组不存在，无法跳转。", "SearchListPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else {
            String bizAppId = arg.getString("bizappid");
            // The app is loaded from cache by the item's bizappid and its function packets are
            // then searched for the script's unit.
            AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            // 判断功能分组是否存在
            Boolean flag = Boolean.TRUE;
            // flag starts as TRUE meaning the unit was not found and turns FALSE on the first
            // packet whose id equals bizunitid; with packets A and B and bizunitid B, the loop
            // stops at B and the jump goes ahead.
            for(AppFunctionPacketElement funcPacket : appInfo.getAppFunctionPackets()) {
                String unitId = funcPacket.getId();
                if(bizUnitId.equals(unitId)) {
                    flag = Boolean.FALSE;
                    break;
                }
            }
            if(flag) {
                getView().showMessage(ResManager.loadKDString("当前脚本所属功能分组不存在，无法跳转。", "SearchListPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                return;
            }
            // Opens the KDE form in a new window; the script id is read from the item's bizpageid
            // key and the cloud id from the loaded app metadata, not from the argument.
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            parameter.setFormId("bos_devp_kde");
            parameter.setCustomParam("bizappid", arg.get("bizappid"));
            parameter.setCustomParam("bizcloudid", appInfo.getBizCloudID());
            parameter.setCustomParam("bizscriptid", arg.get("bizpageid"));
            this.getView().showForm(parameter);
        }
    }

	/**
	 * 通过编码名称和id查询
	 * 
	 * @param condition
	 *            查询条件
	 */
	private void searchByNumberOrNameOrId(String condition) {
		// Each search receives the text wrapped in % wildcards, so "abc" becomes "%abc%" and
		// matches anywhere. The ID_LENGTH checks measure this wrapped string, so 8 typed
		// characters give length 10 and enable id matching.
		JSONArray appItems = searchAppData("%" + condition + "%");
		JSONArray pageItems = searchPageData("%" + condition + "%");
		JSONArray scriptItems = searchScriptData("%" + condition + "%");
		JSONObject data = new JSONObject();
		data.put("appitems", appItems);
		data.put("pageitems", pageItems);
		data.put("scriptitems", scriptItems);
		// carditems is always an empty array here, and value carries the raw text without
		// wildcards.
		data.put("carditems", new JSONArray());
		data.put("value", condition);
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		// Everything is sent to the client as one action, so the three lists appear together.
		clientViewProxy.addAction("REFRESHSEARCHLIST", data);
	}

	/**
	 * 模糊查询应用信息
	 * 
	 * @param condition
	 *            查询条件
	 * @return 应用集合
	 */
	private JSONArray searchAppData(String condition) {
		// Ids already added, used to keep only the first row per app id in name order.
		List<String> idList = new ArrayList<>();
		JSONArray AppArray = new JSONArray();
		String selectFields = "id, number, name, bizcloud, image";
		QFilter q = new QFilter(KEY_NUMBER, "like", condition);
		QFilter q1 = new QFilter("name", "like", condition);
		// Matches on number or name; the id clause is added only for long enough input.
		QFilter qFilter = q.or(q1);
		// 条件长度达到id长度时才按id查询
		if (null != condition && condition.length() >= ID_LENGTH) {
			QFilter q2 = new QFilter("id", "like", condition);
			qFilter = q.or(q1).or(q2);
		}

		QFilter[] filters = {qFilter};
		// 排除指定应用
	    filters = (QFilter[]) ArrayUtils.add(filters, new QFilter("id", "!=",  "2HGKTA7HH43C"));
		
		// 获取ide权限过滤
        filters = DevportalUtil.getPermissionListFilter(filters);
		
		// Loads apps sorted by name with the match filter, the exclusion of one hard-coded app id,
		// and the permission filters that DevportalUtil appends.
		DynamicObject[] dObjs = BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZAPP,
				selectFields, filters, NAME_ASC);
		for (DynamicObject dObj : dObjs) {
			try {
				String id = dObj.getString("id");
				// An app without a cloud leaves bizcloud null, and a null cloud passes the
				// exclusion below because equalsIgnoreCase(null) returns false.
				DynamicObject bizcloudDObj = dObj.getDynamicObject(BIZCLOUD);
				String bizcloud = null;
				if (bizcloudDObj != null) {
					bizcloud = bizcloudDObj.getString("id");
				}
				// 去重，并排除指定业务云下的应用
				if (!idList.contains(id) && !"2HGKCE94QELW".equalsIgnoreCase(bizcloud)) {
					idList.add(id);
					ILocaleString name = dObj.getLocaleString("name");
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("id", id);
					jsonObject.put("number", dObj.getString(KEY_NUMBER));
					// A missing localized name becomes an empty string rather than null in the
					// JSON.
					jsonObject.put("name", name == null ? "" : name.toString());
					jsonObject.put(BIZCLOUDID, bizcloud);
					jsonObject.put("image", dObj.getString("image"));
					AppArray.add(jsonObject);
				}
			} catch (Exception e) {
				log.error(e);// 某一行发生异常时，不影响下一行的正常返回
			}

		}
		// Extensions receive the built array through the event and may change or replace it; the
		// method returns event.getBizAppList(), so whatever the event holds after the call is what
		// the client gets.
		SearchAppDataEvent event = new SearchAppDataEvent(AppArray);
		getExtPluginPluginProxy().callReplace(plugin -> {
			plugin.afterSearchAppData(event);
			return null;
		});
		return event.getBizAppList();
	}

	/**
	 * 模糊查询页面信息
	 * 
	 * @param condition
	 *            查询条件
	 * @return 页面集合
	 */
	private JSONArray searchPageData(String condition) {
		JSONArray pageArray = new JSONArray();
		// Apps the current user may access, fetched once per search; they are only consulted when
		// permission verification is on.
		Set<String> apps = DevVerifyServiceHelper.getPermissionAppByUser(RequestContext.get().getCurrUserId());
		boolean permission = DevportalUtil.isVerifyPermission();
		// 缓存应用信息
		Map<String, AppMetadata> appMetadataMap = new HashMap<>();

		QFilter qName = new QFilter("name", "like", condition);
		QFilter qNumber =  new QFilter(KEY_NUMBER, "like", condition);
		QFilter qFilter = qName.or(qNumber);
		// 条件长度达到id长度时才按id查询
		if (null != condition && condition.length() >= ID_LENGTH) {
			QFilter qId = new QFilter("id", "like", condition);
			qFilter = qName.or(qNumber).or(qId);
		}
		QFilter[] filters = {qFilter};

		// Forms matching the text are left-joined to the unit-relation rows on id = form, adding
		// bizapp and bizunit, then left-joined to apps on bizapp = id, adding appname and
		// bizcloud. The final filter drops forms not linked to both an app and a unit, and a form
		// linked to several units yields one row per link, with no de-duplication here.
		String selectFields = "id,number,name,modeltype,type,basedatafield";
		String unitrelForselectFields = "bizapp,bizunit,form";
		String bizAppselectFields = "id,name appname,bizcloud";
		// 根据表单名查询
		try(DataSet dsNameCondition = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta", selectFields, filters, "name asc");
				DataSet dsUnitRelForm = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform", "bos_devportal_unitrelform", unitrelForselectFields, null, "form asc");
				DataSet dsApp = QueryServiceHelper.queryDataSet(BOS_DEVPORTAL_BIZAPP, BOS_DEVPORTAL_BIZAPP, bizAppselectFields, null, NAME_ASC)){
			// @formatter:off
		    try (DataSet result = dsNameCondition.join(dsUnitRelForm, JoinType.LEFT).on("id", "form")
		    	.select(
		    		new String[] {"id", "number", "name", "modeltype", "type", BASEDATAFIELD},
		    		new String[] {BIZAPP, BIZUNIT}
		    	).finish()
		    	.join(dsApp, JoinType.LEFT).on(BIZAPP, "id")
		    	.select(
		    		new String[] {"id", "number", "name", "modeltype", "type", BASEDATAFIELD, BIZAPP, BIZUNIT},
		    		new String[] {"appname", BIZCLOUD}
		    	).finish()
		    	.filter(BIZAPP + "<>null and " + BIZUNIT + "<>null")) {
			// @formatter:on
			Iterator<Row> iter = result.iterator();
			while (iter.hasNext()) {
				try{
					Row row = iter.next();
					// 排除指定业务云及指定应用下的页面
					if ("2HGKCE94QELW".equalsIgnoreCase(row.getString(BIZCLOUD))) {
						continue;
					}
					String bizAppId = row.getString(BIZAPP);
	                if ("2HGKTA7HH43C".equalsIgnoreCase(bizAppId)) {
	                    continue;
	                }
	                // 组装数据
	                String modelType = row.getString(MODELTYPE);
	                String bizUnitId = row.getString(BIZUNIT);
	                
	                String entityId = row.getString(BASEDATAFIELD);
	                // 页面数据
	                JSONObject pageObject = new JSONObject();
					String formId = row.getString("id");
					pageObject.put("bizpageid", formId);
					pageObject.put("number", row.getString(KEY_NUMBER));
					// A blank name is read from the stored metadata instead; PrintModel forms are
					// read as PrintMetadata and all others as FormMetadata.
					if (StringUtils.isBlank(row.getString("name"))) {
						String formName = StringUtils.EMPTY;
						// 名称为空时从元数据中读取
						if ("PrintModel".equals(modelType)) {
							PrintMetadata printMeta = (PrintMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
							formName = printMeta.getName().getLocaleValue();
						} else {
							FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
							formName = formMeta.getName().getLocaleValue();
						}
						pageObject.put("name", formName);
					} else {
						pageObject.put("name", row.getString("name"));
					}
					
	                /**
	                 * 当formId与basedatafield字段不一致，且不是打印、移动单据、查询列表模型时，modeltype设置为PCLayout
	                 * */
					if (formId.equals(entityId) || "PrintModel".equals(modelType)
							|| "MobileBillFormModel".equals(modelType) || "QueryListModel".equals(modelType)) {
						// The model type is kept when the form is its own base entity or is a
						// print, mobile bill or query list model; any other case becomes PCLayout.
						// For example, a form whose basedatafield names a different id and whose
						// model type is none of those three is sent as PCLayout.
						pageObject.put("modeltype", modelType);
					}else {
						pageObject.put("modeltype", "PCLayout");
					}
	                pageObject.put(BIZAPPID, bizAppId);
	                // 无应用权限时不返回
	                if (permission && !apps.contains(bizAppId)) {
	                    continue;
	                }
	                pageObject.put(BIZUNITID, bizUnitId);
	                
	                // app数据
	                pageObject.put("bizappname", row.getString("appname"));
	                pageObject.put(BIZCLOUDID, row.getString(BIZCLOUD));
	                
					// 获取appName
               		AppMetadata appMetadata = appMetadataMap.get(bizAppId);
	                // App metadata is cached per search so pages of the same app load it once.
	                if(appMetadata == null) {
	                    appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
	                    appMetadataMap.put(bizAppId, appMetadata);
	                }
	                if(StringUtils.isBlank(appMetadata)) {
	                    continue;
	                }
	                List<AppFunctionPacketElement> functionPackets = appMetadata.getAppFunctionPackets();
	                
	                // isowner is true when the app's ISV equals the current developer info.
	                String appIsv = AppMetaServiceHelper.getIsvByApp(appMetadata);
	                pageObject.put("isv", appIsv);
	                pageObject.put("apptype", appMetadata.getDevType());
	                pageObject.put("isowner", appIsv.equals(AppUtils.getDeveloperInfo()));
	                // ismobile is derived from the prefix, so MobileBillFormModel gives true.
	                pageObject.put("ismobile", modelType.startsWith("Mob"));
	                
	                // 获取功能分组名称
	                for(AppFunctionPacketElement  functionPacket : functionPackets){
	                    if(functionPacket.getId().equals(bizUnitId)) {
	                    	pageObject.put("bizunitname", functionPacket.getName().getLocaleValue());
	                        // 设计器跳转标识
	                        String pageType = row.getString("type");
	                        pageObject.put("devtype", pageType);
	                        break;
	                    }
	                }
	                
	                // 迭代数据
	                pageArray.add(pageObject);
	                
				}catch(Exception e){
					// 某一行发生异常时，不影响下一行的正常返回
					log.error(e);
				}
				
			}
		    }
		}
		// Pages come back in the joined data set's order, with rows that threw skipped.
		return pageArray;
	}

	/**
	 * 模糊查询插件脚本信息
	 * 
	 * @param condition
	 *            查询条件
	 * @return 脚本集合
	 */
	private JSONArray searchScriptData(String condition) {
		// Same per-row pattern as the page search, over the plugin script entity.
		JSONArray scriptInfos = new JSONArray();
		// 缓存应用信息，避免重复加载
		Map<String, AppMetadata> appMetadataMap = new HashMap<>();
		// Ids already emitted, so each script appears once.
		List<String> idList = new ArrayList<>();
		String selectFields = "id,txt_scriptname,txt_scriptnumber,cbox_script_type,bizunitid,bizappid";

		QFilter qNumber = new QFilter("txt_scriptnumber", "like", condition);
		QFilter qName = new QFilter("txt_scriptname", "like", condition);
		QFilter qFilter = qName.or(qNumber);
		// 条件长度达到id长度时才按id查询
		if (null != condition && condition.length() >= ID_LENGTH) {
			QFilter qId = new QFilter("id", "like", condition);
			qFilter = qName.or(qNumber).or(qId);
		}
		QFilter[] filters = {qFilter};
		// Adds the app-permission filter when verification is on.
		filters = getScriptByAppIdFilter(filters);
		
		// Scripts come back ordered by script number.
		try(DataSet result = QueryServiceHelper.queryDataSet("ide_pluginscript", "ide_pluginscript", selectFields, filters, "txt_scriptnumber asc");){
			Iterator<Row> iterator = result.iterator();
			while (iterator.hasNext()) {
				try{
					Row script = iterator.next();
					String id = script.getString("id");
					if(idList.contains(id)){
						continue;
					}
	                String bizUnitId = script.getString("bizunitid");
	                String bizAppId = script.getString("bizappid");
	                JSONObject scriptInfo = new JSONObject();
	                
	                // 脚本信息
	                scriptInfo.put("id", id);
	                scriptInfo.put("name", script.get("txt_scriptname"));
	                scriptInfo.put("number", script.get("txt_scriptnumber"));
	                scriptInfo.put("type", script.get("cbox_script_type"));
	                scriptInfo.put(BIZUNITID, bizUnitId);
	                scriptInfo.put(BIZAPPID, bizAppId);
	                
	                // 获取appName
		              AppMetadata appMetadata = appMetadataMap.get(bizAppId);
		              if (appMetadata == null) {
		                  appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		                  appMetadataMap.put(bizAppId, appMetadata);
		              }
	                // Scripts whose app metadata cannot be loaded are skipped.
	                if(appMetadata == null){
	                    continue;
	                }
	                scriptInfo.put("bizappname", appMetadata.getName().getLocaleValue());
	                List<AppFunctionPacketElement> functionPackets = appMetadata.getAppFunctionPackets();
	                
	                // bizunitname is filled only when the script's unit exists in the app's
	                // function packets.
	                for(AppFunctionPacketElement  functionPacket : functionPackets){
	                    if(functionPacket.getId().equals(bizUnitId)) {
	                    	scriptInfo.put("bizunitname", functionPacket.getName().getLocaleValue());
	                        break;
	                    }
	                }
	                scriptInfos.add(scriptInfo);
	                // The id is recorded only after a successful add, so a row that threw earlier
	                // does not block a later row with the same id.
	                idList.add(id);
				}catch(Exception e){
					// 某一行发生异常时，不影响下一行的正常返回
					log.error(e);
				}
				
			}
			
		}

		return scriptInfos;
	}
	
	/**
     * 脚本数据权限过滤
     */
    private QFilter[] getScriptByAppIdFilter(QFilter[] filters) {
        // Without permission verification the filters are returned unchanged.
        if (!DevportalUtil.isVerifyPermission()) {
            return filters;
        }
        // 权限管理相关的逻辑
        Set<String> apps = DevVerifyServiceHelper
                .getPermissionAppByUser(RequestContext.get().getCurrUserId());
        // An empty permitted set still adds the app filter, so the user then sees no scripts, as
        // no apps and no pages.
        if (apps != null) {
            // Copies the filters into a list and appends a bizappid in (permitted apps) filter.
            ArrayList<QFilter> list = new ArrayList<>(Arrays.asList(filters));
            QFilter qFilter = new QFilter(BIZAPPID, "in", apps);
            list.add(qFilter);
            filters = list.toArray(new QFilter[list.size()]);
        }
        return filters;
    }
    
    /**
     * 重置应用相关的信息
     * 
     * @param arg 请求入参
     */
    private void resetAppPage(JSONObject arg) {
        // The cloud id is taken from the argument, or from the app's cached metadata when the
        // argument lacks it.
        String bizAppId = arg.getString("bizappid");
        String bizCloudId = arg.getString(BIZCLOUDID);
        if (StringUtils.isBlank(bizCloudId)) {
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            bizCloudId = appMetadata.getBizCloudID();
        }
        // A cloud whose name cannot be found stops the reset with a tip naming the cloud id.
        String bizCloudName = DevportalUtil.getBizCloudNameById(bizCloudId);
        if (StringUtils.isBlank(bizCloudName)) {
            getView().showTipNotification(String.format(ResManager.loadKDString(
                    "当前环境应用所在的业务云【%s】不存在。", "SearchListPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                    bizCloudId));
            return;
        }
        // Cloud list and the app list of the chosen cloud are gathered for the client.
        JSONArray cloudItems = DevportalUtil.getCloudsInfo(getView());
        
        // 获取环境应用列表数据
        JSONArray appItems = DevportalUtil.getAppsInfoByCloudId(bizCloudId, getView());
        // Extensions may change or replace the app list through the event; the list sent below is
        // read back from it.
        ResetAppPageEvent event = new ResetAppPageEvent(arg, appItems);
        getExtPluginPluginProxy().callReplace(plugin -> {
            plugin.afterResetAppPage(event);
            return null;
        });
        // 激活环境应用tab页
        Tab tab = (Tab) this.getView().getParentView().getControl("tabap");
        // Switches the parent view to its first page tab; sendFormAction then sends the parent's
        // pending change along with this request.
        tab.activeTab("tabpageap1");
        this.getView().sendFormAction(this.getView().getParentView());
        
        JSONObject data = new JSONObject();
        data.put(BIZAPPID, bizAppId);
        data.put(BIZCLOUDID, bizCloudId);
        data.put("clouditems", cloudItems);
        data.put("appitems", event.getBizAppList());
        data.put("bizcloudname", bizCloudName);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The client receives app id, cloud id, clouds, apps and cloud name in one RESET_APPPAGE
        // action.
        clientViewProxy.addAction("RESET_APPPAGE", data);
    }

}
