/*
 * Drives the page list grid of an application in the developer portal. It fills the entry grid
 * with page rows and enables toolbar items to suit the clicked row. It also opens modal wizards
 * (new, inherit, extend, move, import, export, print, layout, copy, preview), and their close
 * callbacks relocate the resulting page and rebuild the grid. Context such as the current app,
 * unit, cloud and the grid filters lives in the page cache, which the handlers read;
 * afterCreateNewData adds the app's dev type and parent id, and pageRelease removes the listed
 * keys. Version-control, check-in and delete requests are not carried out here but forwarded as
 * control method calls to the bizcustomlistap control of the parent view. Most actions first
 * require exactly one selected row, and many then require that the page belongs to the current app
 * (when the app has a parent app), that the developer has app permission and that the page number
 * is not locked.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalPermissionUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;

public class PageListLayoutPlugin extends AbstractFormPlugin  implements RowClickEventListener, HyperLinkClickListener {

	/**
	 * Used only by writeLog to record failures to save the metadata log.
	 */
	private static final Log log = LogFactory.getLog(PageListLayoutPlugin.class);

	/**
	 * Passed as the "type" custom param of the export form, marking the exported resource as a
	 * page.
	 */
	private static final String PAGETYPE = "PAGE_TYPE";

	private static final String PAGEITEMPAGEGROUP = "pageItemPageGroup";

	private static final String BIZUNITID = "bizunitid";
	
	private static final String BIZAPPID = "bizappid";
	
	private static final String KEY_BIZCLOUDID = "bizcloudid";

	private static final String DEVICEGROUP = "deviceGroup";
	
	private static final String KEY_BIZAPPTYPE = "bizapptype";
	
	private static final String KEY_PAGETYPE = "pagetype";
	
	private static final String BIZAPPPARENTID = "bizappparentid";

	private static final String SORTBIZPAGEGROUP = "SortBizPageGroup";

	private static final String ENTRYENTITY = "entryentity";
	
	private static final String EXTEND = "extend";

	private static final String IMPORT = "import";

	private static final String SVNREVERT = "svnrevert";
	
	private static final String KEY_SVNOPERATE = "svnoperate";
	
	private static final String SVNLOG = "svnlog";

	private static final String DELETE = "delete";

	private static final String KEY_CODEMANAGE = "codemanage";

	private static final String EXPORT = "export";

	private static final String SVNDIFF = "svndiff";

	private static final String PRINT = "print";

	private static final String GENERATE = "generate";

	private static final String SVNLOCK = "svnlock";

	private static final String INHERIT = "inherit";

	private static final String SVNUNLOCK = "svnunlock";

	private static final String SVNDELETE = "svndelete";

	private static final String KEY_LAYOUT = "layout";

	private static final String SVNCLEAN = "svnclean";

	private static final String ADDNEW = "addnew";
	
	private static final String KEY_GITOPERATE = "gitoperate";

	private static final String ENTITYID = "entityid";
	
	private static final String MODELTYPE = "modeltype";
	
	private static final String PAGEID = "pageid";

	private static final String PAGENUMBER = "pagenumber";

	private static final String NUMBER="number";
	
	private static final String PAGENAME="pagename";

	private static final String BILLFORMMODEL = "BillFormModel";
	
	private static final String BASEFORMMODEL = "BaseFormModel";

	private static final String MODIFYDATE = "modifydate";

	private static final String ISCOLLECTED = "iscollected";

	private static final String PAGEENTITYID = "pageentityid";

	private static final String SUCCESS = "success";

	private static final String MESSAGE = "message";

	private static final String FORMID = "formid";
	
	/**
	 * Form id handed to gotoPageDesinger as the list the designer was opened from.
	 */
	private static final String BOS_DEVPORTAL_BIZPAGELIST = "bos_devportal_bizpagelist";	
	
	private static final String MEAASGE = "message";

	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	private static final String BIZPAGEID = "bizpageid";

	/**
	 * Entity that page ids are loaded from, to read model type, page type, owning app id, master
	 * id and the inherit and extend flags.
	 */
	private static final String BOS_FORMMETA = "bos_formmeta";

	/**
	 * Key of the parent view control that receives the svn, git, delete and check-in requests
	 * through invokeControlMethod.
	 */
	private static final String BIZCUSTOMLISTAP = "bizcustomlistap";

	private static final String PRINTMODEL = "PrintModel";

    private static final String REPORTFORMMODEL = "ReportFormModel";
    
    private static final String BIZ_APPID = "bizappid";

	/**
	 * Keys that pageRelease removes from the page cache; keys written elsewhere in this class,
	 * such as bizprintpageid, bizlayoutpageid and extbizAppId, are not in the list, so pageRelease
	 * leaves those entries in place.
	 */
	private static String[] pageCacheKeys={KEY_BIZCLOUDID,
			BIZAPPID,
			BIZAPPPARENTID,
			KEY_BIZAPPTYPE,
			BIZUNITID,
			"sortrule",
			"devicetype",
			KEY_PAGETYPE,
			SORTBIZPAGEGROUP,
			DEVICEGROUP,
			PAGEITEMPAGEGROUP};
	
	private static final String ISEXTENDED = "isextended";
	
	private static final String ISINHERIT = "isinherit";
	
	private static final String BIZID = "bizid";
	
	private static final String BIZNUMBER = "biznumber";
	
	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners("toolbar");		
		AbstractGrid grid = getControl(ENTRYENTITY);
		grid.addRowClickListener(this);
		grid.addHyperClickListener(this);
	}
	
	@Override
	public void pageRelease(EventObject e) {
		// Removes every key listed in pageCacheKeys, so app, unit and filter context does not
		// outlive the page.
		IPageCache page = getPageCache();
		for(String pageCache : pageCacheKeys) {
			page.remove(pageCache);
		}
		
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// The app id must already be in the page cache; with a blank id the app metadata lookup,
		// the ownership gate and the code-management visibility rules below are skipped, and only
		// the default disabling of copy, layout, print and extend applies.
		String bizAppId = getPageCache().get("bizappid");
		String bizAppType = "";
		String bizAppParentId = "";
		if(StringUtils.isNotBlank(bizAppId)) {
			// The app's dev type and parent id are cached so that entryRowClick and the parent-app
			// ownership checks in the action handlers can read them without reloading the app
			// metadata.
			AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false);
			bizAppType = appMetadata.getDevType();
			bizAppParentId = appMetadata.getParentId();
		    getPageCache().put("bizapptype",bizAppType);
		    getPageCache().put("bizappparentid",bizAppParentId);
		}
		
		// The unit test item always starts disabled when the data is created.
		getView().setEnable(Boolean.FALSE, "unittestcontrol");
		// When the app does not belong to the current developer, all editing items are disabled
		// and the code-management and copy rules in the else branch are not applied.
		if(StringUtils.isNotBlank(bizAppId) && !AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
			getView().setEnable(Boolean.FALSE,ADDNEW, "delete", "edit", "update",KEY_CODEMANAGE,KEY_SVNOPERATE,SVNDIFF,SVNLOG,SVNREVERT,SVNDELETE,SVNLOCK,
					SVNUNLOCK,SVNCLEAN,KEY_GITOPERATE,EXPORT,IMPORT,GENERATE,EXTEND,INHERIT,KEY_LAYOUT,PRINT,"move","copy");
		}else {
			if(StringUtils.isNotBlank(bizAppId)) {
				String codeManageType = DevportalUtil.getCodeManageTypeByBizAppId(bizAppId);
				// "code" and "none" hide both menus, "svn" shows only the svn menu and "git" only
				// the git menu; any other value leaves menu visibility as it is.
				if("code".equals(codeManageType) || "none".equals(codeManageType)) {
					getView().setVisible(Boolean.FALSE, KEY_SVNOPERATE);
					getView().setVisible(Boolean.FALSE, KEY_GITOPERATE);
			}else if ("svn".equals(codeManageType)) {
				getView().setVisible(Boolean.TRUE, KEY_SVNOPERATE);
				getView().setVisible(Boolean.FALSE, KEY_GITOPERATE);
			}else if ("git".equals(codeManageType)) {
				getView().setVisible(Boolean.FALSE, KEY_SVNOPERATE);
				getView().setVisible(Boolean.TRUE, KEY_GITOPERATE);
			}
			}
					
			// Copy, layout, print and extend stay disabled until a row is clicked and
			// entryRowClick decides; only an app type of "2" gets extend enabled up front.
			getView().setEnable(Boolean.FALSE, "copy",KEY_LAYOUT,PRINT,EXTEND);
			if("2".equals(bizAppType)) {
				getView().setEnable(Boolean.TRUE,EXTEND);
			}
		}
		
		FormShowParameter parameter = getView().getFormShowParameter();
		// When the caller passes a "tabledata" JSON array string, the grid is built from it
		// directly; existing rows are deleted first, so afterwards the grid holds exactly the
		// passed pages, and an empty array leaves it empty.
		if(parameter.getCustomParam("tabledata")!=null) {
			JSONArray pageInfos = JSONArray.parseArray((String) parameter.getCustomParam("tabledata"));
			this.getModel().deleteEntryData(ENTRYENTITY);
			if(pageInfos.size()>0) {
				// Rows are batch-created once and then filled by index, so row i always mirrors
				// element i of the array.
				this.getModel().batchCreateNewEntryRow(ENTRYENTITY, pageInfos.size());
				for(int i=0; i< pageInfos.size(); i++) {
					JSONObject pageInfo = pageInfos.getJSONObject(i);
					// Each element must carry an id, since the id is compared with equals below
					// and a missing one would fail there.
					String formId = pageInfo.getString("id");
					String entityId = pageInfo.getString(ENTITYID);
					String modelType = pageInfo.getString(MODELTYPE);
					getModel().setValue(PAGEID,formId,i);
					getModel().setValue(PAGENUMBER, pageInfo.get(NUMBER), i);
					getModel().setValue(PAGENAME, pageInfo.get("name"), i);
					// A Bill or Base form whose id differs from its entity id is shown with the
					// type PCLayout; for example id "A1", entityid "E1", modeltype BillFormModel
					// gives PCLayout, while id "E1" with entityid "E1" keeps BillFormModel.
					if(!formId.equals(entityId) && (BILLFORMMODEL.equals(modelType) || BASEFORMMODEL.equals(modelType))) {
						getModel().setValue(KEY_PAGETYPE, "PCLayout", i);
					}else {
						getModel().setValue(KEY_PAGETYPE, modelType, i);
					}
					getModel().setValue("modifier", pageInfo.get("modifiername"), i);
					getModel().setValue(MODIFYDATE, pageInfo.get(MODIFYDATE), i);
					getModel().setValue("sourcepage", pageInfo.get("parentnumber"), i);
					getModel().setValue(ISCOLLECTED, pageInfo.get("isCollection"), i);
					// The entity id has its own column because move, extend, print and layout pass
					// it on to their wizards.
					getModel().setValue(PAGEENTITYID, entityId, i);
				}
			}
		}
	}

	/**
	 * Dispatches on the action id of the closed wizard; a null return data ends the handling at
	 * once, so every map read in the branches below is non-null. Most branches locate the
	 * resulting page through markTargetPage and then call refreshPageList with the device, page
	 * type and sort filters taken from the page cache. Where a success flag is read, the entry
	 * must be present, because it is unboxed straight to boolean.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if(e.getReturnData()==null) {
			return;
		}
		if("newPageWindowClose".equals(e.getActionId())) {
			Map<String, Object> map=(Map<String, Object>) e.getReturnData();
			// On success the unit, app and filter values come from the cache, because only the
			// success flag, message and form id are read from the creation wizard's map.
			if(map!=null&&(boolean)map.get(SUCCESS)) {
				String bizUnitId = getPageCache().get("bizunitid");
				String bizAppId = getPageCache().get("bizappid");
				String SortBizPageGroup = getPageCache().get(SORTBIZPAGEGROUP);
				String deviceGroup = getPageCache().get(DEVICEGROUP);
				String pageItemPageGroup = getPageCache().get(PAGEITEMPAGEGROUP);
				String formId = (String) map.get(FORMID);
				// The grid is refreshed before the designer is opened, so the new page is listed
				// even if opening the designer fails.
				refreshPageList(bizUnitId, bizAppId, deviceGroup, pageItemPageGroup, SortBizPageGroup);
				
				// Opening the designer happens in the parent view; any exception is caught and
				// turned into an error notification saying the form was created but could not be
				// opened, so the refreshed list stays in place.
				try {
					DevportalUtil.gotoPageDesinger(this.getView().getParentView(), formId, BOS_DEVPORTAL_BIZPAGELIST);
					this.getView().getParentView().showSuccessNotification(map.get(MESSAGE).toString(),2000);
				}catch(Exception ex) {
					this.getView().getParentView().showErrorNotification(ResManager.loadKDString("表单已创建成功，在BOS设计器中打开表单失败。", "PageListLayoutPlugin_0", BOS_DEVPORTAL_PLUGIN));
				}
			
			}else if(map!=null&&!(boolean)map.get("success")){
				this.getView().getParentView().showErrorNotification(map.get(MESSAGE).toString());			
			}
			// Sends the actions queued on the parent view, including the notifications above, to
			// the client, since they were added to the parent and not to this view.
			this.getView().sendFormAction(this.getView().getParentView());
		}else if("viewcallback".equals(e.getActionId())) {
		    //定位到页面
			JSONObject positionMsg = (JSONObject)e.getReturnData();
			// The hierarchy view returns a JSONObject with the cloud, app, unit and page ids; this
			// branch only locates the page and does not rebuild the grid.
			String bizCloudId = positionMsg.getString(KEY_BIZCLOUDID);
			String bizAppId = positionMsg.getString(BIZAPPID);
			String bizUnitId = positionMsg.getString(BIZUNITID);
			String bizPageId = positionMsg.getString(BIZPAGEID);
			markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);	
		}else if("movepagecallback".equals(e.getActionId())) {
			//更新表格数据
			JSONObject arg = (JSONObject)e.getReturnData();
			String bizAppId = arg.getString(BIZAPPID);
			String bizUnitId = arg.getString(BIZUNITID);
			// A moved page can sit in a different unit, so the returned unit id is written back to
			// the cache and later handlers and refreshes use it.
			getPageCache().put(BIZUNITID, bizUnitId);
			String bizPageId = arg.getString(BIZPAGEID);
			// The cloud id is not read from the return data but looked up from the cached app
			// metadata by app id.
			String bizCloudId = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false).getBizCloudID();
			markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);

			String SortBizPageGroup  = getPageCache().get(SORTBIZPAGEGROUP);
			String deviceGroup  = getPageCache().get(DEVICEGROUP);
			String pageItemPageGroup  = getPageCache().get(PAGEITEMPAGEGROUP);
			refreshPageList(bizUnitId, bizAppId, deviceGroup, pageItemPageGroup, SortBizPageGroup);
		}else if("inheritPageWindowClose".equals(e.getActionId())) {
			Map<String, Object> map=(Map<String, Object>) e.getReturnData();
			if((boolean)map.get(SUCCESS)){
				// The inherit wizard returns all four ids in the map; the unit id is cached so the
				// refreshed grid and later actions use the new page's unit.
				String bizCloudId = map.get(KEY_BIZCLOUDID).toString();
				String bizAppId = map.get(BIZAPPID).toString();
				String bizUnitId = map.get(BIZUNITID).toString();
				getPageCache().put(BIZUNITID, bizUnitId);
				String bizPageId = map.get(BIZPAGEID).toString();
				markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);
				
				String SortBizPageGroup = getPageCache().get(SORTBIZPAGEGROUP);
				
				String deviceGroup = getPageCache().get(DEVICEGROUP);
			
				String pageItemPageGroup = getPageCache().get(PAGEITEMPAGEGROUP);
			
			
				refreshPageList(bizUnitId, bizAppId, deviceGroup, pageItemPageGroup, SortBizPageGroup);	
			}else if(!(boolean)map.get(SUCCESS)){
				this.getView().getParentView().showErrorNotification(map.get(MESSAGE).toString());
				this.getView().sendFormAction(this.getView().getParentView());
			}
		}else if("extend_EAPageWindowClose".equals(e.getActionId())) {
			Map<String, Object> map=(Map<String, Object>) e.getReturnData();
			if(map!=null&&(boolean)map.get(SUCCESS)){
				//更新表格数据
				JSONObject data = (JSONObject)map.get("data");
				String bizCloudId = data.getString(KEY_BIZCLOUDID);
				String bizAppId = data.getString(BIZAPPID);
				String bizUnitId = data.getString(BIZUNITID);
				getPageCache().put(BIZUNITID, bizUnitId);
				String bizPageId = data.getString(BIZPAGEID);
				markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);

				String SortBizPageGroup = getPageCache().get(SORTBIZPAGEGROUP);
				
				String deviceGroup = getPageCache().get(DEVICEGROUP);
			
				String pageItemPageGroup = getPageCache().get(PAGEITEMPAGEGROUP);
			
			
				refreshPageList(bizUnitId, bizAppId, deviceGroup, pageItemPageGroup, SortBizPageGroup);
				// After the refresh a FormDesign metadata log entry is written for the extension
				// page, whose number is resolved from its id.
				String number=MetadataDao.getNumberById(bizPageId);
				this.writeLog(bizPageId,number,MetaLogType.FormDesign);
			}else if(map!=null&&!(boolean)map.get(SUCCESS)){
				this.getView().getParentView().showErrorNotification(map.get(MESSAGE).toString());
				this.getView().sendFormAction(this.getView().getParentView());
			}
		}else if("importpagecallback".equals(e.getActionId())) {
			//更新表格数据
			Object data = e.getReturnData();
			// Import may return a JSONObject or a JSONArray whose first element is used; any other
			// type keeps the empty object, whose ERROR and SUCCESS values are blank, so nothing
			// happens.
			JSONObject message = new JSONObject();
			if(data instanceof JSONObject) {
				message = (JSONObject)e.getReturnData();
			}else if(data instanceof JSONArray) {
				message = (JSONObject) ((JSONArray)e.getReturnData()).get(0);
			}
			if(message!=null) {
				String errorMessage = message.getString("ERROR");
				String successMessage = message.getString("SUCCESS");
				// An ERROR text takes precedence: the grid is still located to the returned page
				// and refreshed, then the error is shown; a SUCCESS text alone only locates and
				// refreshes without a notification.
				if(StringUtils.isNotBlank(errorMessage)) {
					String bizAppId = message.getString(BIZAPPID);
					String bizUnitId = message.getString(BIZUNITID);
					getPageCache().put(BIZUNITID, bizUnitId);
					String bizPageId = message.getString(BIZPAGEID);
					String bizCloudId = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false).getBizCloudID();
					markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);
					
					String SortBizPageGroup = getPageCache().get(SORTBIZPAGEGROUP);
				
					String deviceGroup = getPageCache().get(DEVICEGROUP);
				
					String pageItemPageGroup = getPageCache().get(PAGEITEMPAGEGROUP);					
				
					refreshPageList(bizUnitId, bizAppId, deviceGroup, pageItemPageGroup, SortBizPageGroup);	
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("导入出错，错误原因：%s", "PageListLayoutPlugin_1", BOS_DEVPORTAL_PLUGIN), errorMessage));
				}else if(StringUtils.isNotBlank(successMessage)){		
					String bizAppId = message.getString(BIZAPPID);
					String bizUnitId = message.getString(BIZUNITID);
					getPageCache().put(BIZUNITID, bizUnitId);
					String bizPageId = message.getString(BIZPAGEID);
					String bizCloudId = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false).getBizCloudID();
					markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);
					
					String SortBizPageGroup = getPageCache().get(SORTBIZPAGEGROUP);
				
					String deviceGroup = getPageCache().get(DEVICEGROUP);
				
					String pageItemPageGroup = getPageCache().get(PAGEITEMPAGEGROUP);
				
				
					refreshPageList(bizUnitId, bizAppId, deviceGroup, pageItemPageGroup, SortBizPageGroup);
					
				}
			}
				
		}else if("exportsourcecallback".equals(e.getActionId())) {
			// Export returns a plain string; only the exact value EXPORT_SUCCESS shows a 1000 ms
			// success notification in the parent view, any other value is ignored.
			String message = (String)e.getReturnData();
			if(StringUtils.isNotBlank(message) && "EXPORT_SUCCESS".equals(message)) {
				this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导出成功。", "PageListLayoutPlugin_2", BOS_DEVPORTAL_PLUGIN),Integer.valueOf(1000));
				this.getView().sendFormAction(this.getView().getParentView());
			}
		}else if("pringPageWindowClose".equals(e.getActionId())) {
			Map<String, Object> map=(Map<String, Object>) e.getReturnData();
			if(map!=null) {
				// Either the success or the error message of the print wizard is shown, and the
				// grid is refreshed in both cases.
				if((boolean)map.get(SUCCESS)) {
					this.getView().showSuccessNotification(map.get(MESSAGE).toString());
				}else if(!(boolean)map.get(SUCCESS)){
					this.getView().showErrorNotification(map.get(MESSAGE).toString());
				}
				
				//刷新表格数据
				String bizAppId = getPageCache().get(BIZAPPID);
				String bizUnitId = getPageCache().get(BIZUNITID);
				// The page id comes from the cache entry that printTemplate stored before opening
				// the wizard, since only success and message are read from the returned map.
				String bizPageId = getPageCache().get("bizprintpageid");
				String bizCloudId = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false).getBizCloudID();
				markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);

				String SortBizPageGroup = getPageCache().get(SORTBIZPAGEGROUP);
				
				String deviceGroup = getPageCache().get(DEVICEGROUP);
			
				String pageItemPageGroup = getPageCache().get(PAGEITEMPAGEGROUP);
			
			
				refreshPageList(bizUnitId, bizAppId, deviceGroup, pageItemPageGroup, SortBizPageGroup);
			}
			
		}else if("layoutPageWindowClose".equals(e.getActionId())) {
			Map<String, Object> map=(Map<String, Object>) e.getReturnData();
			if(map!=null) {
				// Same flow as the print callback, with the page id taken from the entry that
				// layout stored before opening the wizard.
				if((boolean)map.get(SUCCESS)) {
					this.getView().showSuccessNotification(map.get(MESSAGE).toString());
				}else if(!(boolean)map.get(SUCCESS)){
					this.getView().showErrorNotification(map.get(MESSAGE).toString());
				}
				
				//刷新表格数据
				String bizAppId = getPageCache().get(BIZAPPID);
				String bizUnitId = getPageCache().get(BIZUNITID);
				String bizPageId = getPageCache().get("bizlayoutpageid");
				String bizCloudId = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false).getBizCloudID();
				markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);

				String SortBizPageGroup = getPageCache().get(SORTBIZPAGEGROUP);
				
				String deviceGroup = getPageCache().get(DEVICEGROUP);
			
				String pageItemPageGroup = getPageCache().get(PAGEITEMPAGEGROUP);
			
			
				refreshPageList(bizUnitId, bizAppId, deviceGroup, pageItemPageGroup, SortBizPageGroup);
			}
		}else if("copypagecallback".equals(e.getActionId())) {
			Map<String, Object> map=(Map<String, Object>) e.getReturnData();
			if(map!=null) {
				if((boolean)map.get(SUCCESS)) {
					// The copy wizard returns the cloud, app, unit and page ids of the copy;
					// unlike the move, inherit, extend and import branches, the unit id is not
					// written back to the cache here.
					String bizCloudId = map.get("bizcloudid").toString();
					String bizAppId = map.get(BIZAPPID).toString();
					String bizUnitId = map.get(BIZUNITID).toString();
					String bizPageId = map.get(BIZPAGEID).toString();
					markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);
					
					String SortBizPageGroup = getPageCache().get(SORTBIZPAGEGROUP);
				
					
					String deviceGroup = getPageCache().get(DEVICEGROUP);
				
					String pageItemPageGroup = getPageCache().get(PAGEITEMPAGEGROUP);				
				
								
					refreshPageList(bizUnitId, bizAppId, deviceGroup, pageItemPageGroup, SortBizPageGroup);
					this.getView().showSuccessNotification(ResManager.loadKDString("页面复制成功。", "PageListLayoutPlugin_3", BOS_DEVPORTAL_PLUGIN));
					
				}else if(!(boolean)map.get(SUCCESS)){
					this.getView().showErrorNotification(map.get(MESSAGE).toString());
				}
			}
			
		}

	}

	@Override
	public void itemClick(ItemClickEvent e) {
		// Every toolbar click first checks devportal view permission against a fixed permission
		// item id; without it an error notification is shown and no action runs.
		boolean isHasPermission=DevportalPermissionUtils.isDevportalViewPermission("47150e89000000ac");
		if (!isHasPermission) {
			this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "BizAppListPlugin_80", BOS_DEVPORTAL_PLUGIN));
			return;
		}
		
		String key = e.getItemKey();
		// Keys not listed fall to default and do nothing; the seven svn keys share svnOperate and
		// the four git keys share gitOperate, which receive the key and pass it on as the
		// operation key.
		switch (key) {
		case "addnew":
			addNewPage();
			break;
		case "edit":
			editPage();
			break;
		case "delete":
			deletePageConfirm();
			break;
		case "preview":
			previewPage();
			break;
		case "checkin":
			checkIn();
			break;
		case "svndiff":
		case "svnlog":
		case "svnrevert":
		case "svndelete":
		case "svnlock":
		case "svnunlock":
		case "svnclean":
			svnOperate(key);
			break;
		case "view":
			pageView();
			break;
		case "extend":
			extendPage();
			break;
		case "inherit":
			inheritPage();
			break;
		case "move":
			movePage();
			break;
		case "import":
			importPage();
			break;
		case "export":
			exportPage();
			break;
		case "print":
			printTemplate();
			break;
		case "copy":
			copyPage();
			break;
		case "layout":
			layout();
			break;
		//单元测试
		case "unittestcontrol":
			unittestcontrol();
			break;
			//GIT操作
		case "commit":
		case "push":
		case "pull":
		case "revert":
			gitOperate(key);
			break;	
		default:
			break;
		}
	}

	/**
	 * Forwards a git operation for the one selected page to the parent view's bizcustomlistap
	 * control, sending the form id, the operation key and the parent view's page id. The order is
	 * row count, then ownership for apps with a parent app, then permission and lock; any failure
	 * shows a tip and returns before the request is sent.
	 */
	private void gitOperate(String operateKey) {
	    AbstractGrid grid = this.getControl(ENTRYENTITY);
	    int[] selectIndex = grid.getEntryState().getSelectedRows();
	    if(selectIndex.length == 0 || selectIndex.length>1) {
	    	this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择一行。", "PageListLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));
	    	this.getView().sendFormAction(this.getView().getParentView());
	    	return;
	    }
	   
	    String formId = getModel().getValue(PAGEID, selectIndex[0]).toString();
		String bizAppId = getPageCache().get(BIZAPPID);
		String bizAppParentId = this.getPageCache().get(BIZAPPPARENTID);
		// A non-blank parent app id triggers an ownership check: a page whose owning app (bizappid
		// in bos_formmeta) differs from the current app is refused, so only the app's own pages
		// are operated on.
		if(StringUtils.isNotBlank(bizAppParentId)){
			String bizSourceAppId = BusinessDataServiceHelper.loadSingleFromCache(formId,BOS_FORMMETA,BIZAPPID).getString(BIZAPPID);
			if(!bizAppId.equals(bizSourceAppId)) {
				this.getView().getParentView().showTipNotification(ResManager.loadKDString("当前应用不能操作源资源。", "PageListLayoutPlugin_5", BOS_DEVPORTAL_PLUGIN));
				this.getView().sendFormAction(this.getView().getParentView());
				return;
			}
		}
		 if(!verifyPermissionAndLock()) {
		    	return;
		    }
		// The page id of the parent view, not of this view, is sent, so the request is tied to the
		// view that hosts the list control.
		String pageId = this.getView().getParentView().getPageId();
		JSONObject pageObject = new JSONObject();
	    pageObject.put("id",formId);
	    pageObject.put("operatekey",operateKey);
	    pageObject.put("pageid",pageId);
		IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getParentView()
				.getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(BIZCUSTOMLISTAP, KEY_GITOPERATE, pageObject);
		this.getView().sendFormAction(this.getView().getParentView());
	}
	
	 /**
	  * Writes a metadata log row keyed by a freshly generated global id with Form as the meta
	  * type; any exception is logged with its stack trace and not rethrown, so a failed log write
	  * does not stop the extend callback that calls it.
	  */
	 private void writeLog(String formId,String formNumber, MetaLogType type) {
	        try {
	            long fid = DB.genGlobalLongId();
	            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
	            logService.addMetaLog(formId, formNumber, type.getValue(), fid, MetaType.Form.getValue());
	        } catch (Exception e) {
	            log.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
	        }
	    }

	@Override
	public void entryRowClick(RowClickEvent evt) {
		int rowIndex = evt.getRow();
		String bizAppType = getPageCache().get(KEY_BIZAPPTYPE);
		String bizAppId = getPageCache().get(BIZAPPID);
		String pageId = (String) this.getModel().getValue(PAGEID, rowIndex);
		if(StringUtils.isNotBlank(pageId)) {
			// basedatafield is read below as basedatafield_id, the entity id that enableCopyForm
			// and the own-entity checks compare with the page id.
			DynamicObject pageObject = BusinessDataServiceHelper.loadSingleFromCache(pageId, BOS_FORMMETA,"type,modeltype,parentid,basedatafield,isextended,"+BIZ_APPID);
			String modelType = pageObject.getString(MODELTYPE);
			String pageType = pageObject.getString("type");
			String entityId = pageObject.getString("basedatafield_id");
			boolean isextended = pageObject.getBoolean(ISEXTENDED);
			String bizSourceAppId = pageObject.getString(BIZ_APPID);
			if(StringUtils.isNotBlank(bizAppId)) {
				// Same gate as in afterCreateNewData: for an app not owned by the current
				// developer all editing items are disabled and none of the model-type rules run.
				if(!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
					getView().setEnable(Boolean.FALSE,ADDNEW, "delete", "edit", "update",KEY_CODEMANAGE,KEY_SVNOPERATE,SVNDIFF,SVNLOG,SVNREVERT,SVNDELETE,SVNLOCK,
							SVNUNLOCK,SVNCLEAN,KEY_GITOPERATE,EXPORT,IMPORT,GENERATE,EXTEND,INHERIT,KEY_LAYOUT,PRINT,"move","copy");
					return;
				}
			}
			// For app type "2", a page owned by another app can only be generated, extended or
			// inherited; a print template instead allows copy only, and a report form without
			// isextended loses generate and extend. For example, a BillFormModel page of the other
			// app whose type is not "2" also becomes copyable through enableCopyForm.
			if("2".equals(bizAppType)) {
				if(!bizAppId.equals(bizSourceAppId)) {
				    getView().setEnable(Boolean.FALSE,"delete","edit",KEY_SVNOPERATE,SVNDIFF,SVNLOG,SVNREVERT,SVNDELETE,SVNLOCK,SVNUNLOCK,
					SVNCLEAN,KEY_GITOPERATE,EXPORT,INHERIT,KEY_LAYOUT,PRINT,"move","copy");
				    getView().setEnable(Boolean.TRUE,GENERATE,EXTEND,INHERIT);
					if(PRINTMODEL.equals(modelType)) {
						getView().setEnable(Boolean.FALSE,GENERATE,EXTEND,INHERIT);
						getView().setEnable(Boolean.TRUE, "copy");
					}else if(!isextended && REPORTFORMMODEL.equals(modelType)){
						getView().setEnable(Boolean.FALSE,GENERATE,EXTEND);
					}
					if(this.enableCopyForm(modelType, String.valueOf(pageObject.getPkValue()),entityId,pageType)) {
						getView().setEnable(Boolean.TRUE, "copy");
					}
				}else {	
				    // For the app's own pages, "code" and "none" disable all svn items, while
				    // "svn" enables them and disables code management; git items are not touched
				    // here.
				    String codeManageType = DevportalUtil.getCodeManageTypeByBizAppId(bizAppId);
				    if("code".equals(codeManageType) || "none".equals(codeManageType)) {
						getView().setEnable(Boolean.FALSE,KEY_SVNOPERATE,SVNDIFF,SVNLOG,SVNREVERT,SVNDELETE,SVNLOCK,SVNUNLOCK,SVNCLEAN);
					}else if("svn".equals(codeManageType)){
						getView().setEnable(Boolean.FALSE,KEY_CODEMANAGE);
						getView().setEnable(Boolean.TRUE,KEY_SVNOPERATE,SVNDIFF,SVNLOG,SVNREVERT,SVNDELETE,SVNLOCK,SVNUNLOCK,SVNCLEAN);
					}
					getView().setEnable(Boolean.TRUE,"delete","edit","view",GENERATE,INHERIT,EXTEND,EXPORT,"move");
				    getView().setEnable(Boolean.FALSE,KEY_LAYOUT,PRINT,"copy");
					// Pages of type "2" cannot be inherited or moved; print templates switch
					// generate and extend off and copy on, and reports without isextended lose
					// extend.
					if("2".equals(pageType)) {
						getView().setEnable(Boolean.FALSE,INHERIT,"move");
						if(PRINTMODEL.equals(modelType)) {
							getView().setEnable(Boolean.FALSE,GENERATE,EXTEND);
							getView().setEnable(Boolean.TRUE, "copy");
						}else if(!isextended && REPORTFORMMODEL.equals(modelType)){
							getView().setEnable(Boolean.FALSE,EXTEND);
						}
						 if(this.enableCopyForm(modelType, String.valueOf(pageObject.getPkValue()),entityId,pageType)) {
							getView().setEnable(Boolean.TRUE, "copy");
						}
					}else if(BASEFORMMODEL.equals(modelType)||BILLFORMMODEL.equals(modelType)){
						// Bill and Base pages enable layout and print; copy then follows
						// enableCopyForm.
						getView().setEnable(Boolean.TRUE,KEY_LAYOUT,PRINT);
						 if(this.enableCopyForm(modelType, String.valueOf(pageObject.getPkValue()),entityId,pageType)) {
								getView().setEnable(Boolean.TRUE, "copy");
						}
					}else if(PRINTMODEL.equals(modelType)) {
						getView().setEnable(Boolean.FALSE,GENERATE,EXTEND,INHERIT);
						getView().setEnable(Boolean.TRUE, "copy");
					}else if(REPORTFORMMODEL.equals(modelType)){
						// Reports can be printed, and keep extend only when isextended is set.
						getView().setEnable(Boolean.TRUE,PRINT);
						if(!isextended) {
							getView().setEnable(Boolean.FALSE,EXTEND);
						}
					}
				}
			}else {
				// For other app types, extend, layout, print and copy start disabled. A Bill or
				// Base page that is its own entity (page id equals entity id) regains layout,
				// print and copy; a print template loses generate and inherit but can be copied;
				// and a page of type "2" loses generate and inherit whatever its model type.
				getView().setEnable(Boolean.TRUE,"delete","edit","view",GENERATE,EXPORT,INHERIT,"move");
				getView().setEnable(Boolean.FALSE,EXTEND,KEY_LAYOUT,PRINT,"copy");
				if(BASEFORMMODEL.equals(modelType)||BILLFORMMODEL.equals(modelType)) {
					if(pageId.equals(entityId)) {
						getView().setEnable(Boolean.TRUE,KEY_LAYOUT,PRINT,"copy");
					}
				}else if(PRINTMODEL.equals(modelType)) {
					getView().setEnable(Boolean.FALSE,GENERATE,INHERIT);
					getView().setEnable(Boolean.TRUE, "copy");
				}else if(REPORTFORMMODEL.equals(modelType)){
					getView().setEnable(Boolean.TRUE,PRINT);
					if(!isextended) {
						getView().setEnable(Boolean.FALSE,EXTEND);
					}
				}
				
				if("2".equals(pageType)) {
					getView().setEnable(Boolean.FALSE,GENERATE,INHERIT);
				}
			}
			
		}
		
	}
	
	/**
	 * True only when devType is not "2" and the model is BillFormModel, or BaseFormModel whose
	 * entity id equals the form id; for example ("BaseFormModel", "F1", "F1", "1") gives true,
	 * ("BaseFormModel", "F1", "E9", "1") gives false, and any call with devType "2" gives false.
	 */
	private boolean enableCopyForm(String modelType,String formId,String entityId,String devType) {
		return !"2".equals(devType)&&(BILLFORMMODEL.equals(modelType) || (BASEFORMMODEL.equals(modelType) && StringUtils.equals(entityId, String.valueOf(formId))));
	}

	
	/**
	 * Opens the unit test detail list modally, filtered on txt_object.number equal to the selected
	 * page's number, which is read from bos_formmeta by page id; the same number is passed as the
	 * mainentityinfoid custom param.
	 */
	private void unittestcontrol() {
		AbstractGrid grid = getControl(ENTRYENTITY);
		int[] selectIndex = grid.getEntryState().getSelectedRows();
		if (selectIndex.length == 0 || selectIndex.length > 1) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择一行。", "PageListLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
			return;
		}
		ListShowParameter sp=new ListShowParameter();
		ListFilterParameter fParameter=new ListFilterParameter();
		String formId = getModel().getValue(PAGEID, selectIndex[0]).toString();
		String pageNumber = BusinessDataServiceHelper.loadSingleFromCache(formId,BOS_FORMMETA,NUMBER).getString(NUMBER);
		QFilter filter=new QFilter("txt_object.number","=",pageNumber);
		fParameter.setFilter(filter);
		sp.setListFilterParameter(fParameter);
		sp.setBillFormId("ide_unit_test_detail");	
		sp.getOpenStyle().setShowType(ShowType.Modal);
		sp.setCustomParam("mainentityinfoid",pageNumber);
		this.getView().showForm(sp);
	}
	
	/**
	 * Same flow as gitOperate, but the request targets the svnoperate control method, and the key
	 * is one of the seven svn toolbar keys.
	 */
	private void svnOperate(String key) {
		AbstractGrid grid = getControl(ENTRYENTITY);
		int[] selectIndex = grid.getEntryState().getSelectedRows();
		if (selectIndex.length == 0 || selectIndex.length > 1) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择一行。", "PageListLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
			return;
		}
		
		String formId = getModel().getValue(PAGEID, selectIndex[0]).toString();
		String bizAppId = getPageCache().get(BIZAPPID);
		String bizAppParentId = this.getPageCache().get(BIZAPPPARENTID);
		if(StringUtils.isNotBlank(bizAppParentId)){
			String bizSourceAppId = BusinessDataServiceHelper.loadSingleFromCache(formId,BOS_FORMMETA,BIZAPPID).getString(BIZAPPID);
			if(!bizAppId.equals(bizSourceAppId)) {
				this.getView().getParentView().showTipNotification(ResManager.loadKDString("当前应用不能操作源资源。", "PageListLayoutPlugin_5", BOS_DEVPORTAL_PLUGIN));
				this.getView().sendFormAction(this.getView().getParentView());
				return;
			}
		}
		 if(!verifyPermissionAndLock()) {
		    	return;
		    }
		String pageId = this.getView().getParentView().getPageId();
		JSONObject pageObject = new JSONObject();
	    pageObject.put("id",formId);
	    pageObject.put("operatekey",key);
	    pageObject.put("pageid",pageId);
		IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getParentView()
				.getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(BIZCUSTOMLISTAP, KEY_SVNOPERATE, pageObject);
		this.getView().sendFormAction(this.getView().getParentView());	
	}
	/**
	 * Blocked outright in a production environment; otherwise it requires page permission on the
	 * page list form, a unit id in the cache and app permission, in that order. Only then does the
	 * creation wizard open modally in ADDNEW status, and its result comes back to closedCallBack
	 * as newPageWindowClose.
	 */
	private void addNewPage() {
		if(EnvTypeHelper.isProductEnv()) {
			this.showDisableMessage();
			return;
		}else {
			boolean isHasPermisson = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZPAGELIST, "47156aff000000ac");
			if (!isHasPermisson) {
				this.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "PageListLayoutPlugin_7", BOS_DEVPORTAL_PLUGIN));
				return;
			}
		}
		
		
		String bizUnitId = getPageCache().get(BIZUNITID);
		String bizAppId = getPageCache().get(BIZAPPID);
		String bizCloudId =getPageCache().get(KEY_BIZCLOUDID);
		// The wizard receives the unit id as a custom param, so without a unit in the cache the
		// user is told in the parent view to choose a function group first.
		if(StringUtils.isBlank(bizUnitId)) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请先选中一个功能分组，在功能分组下新增页面。", "PageListLayoutPlugin_8", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
			return;
		}
		
		if(!verifyPermission()) {
			return;
		}
		
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_entrance");
		parameter.setCustomParam(KEY_BIZCLOUDID, bizCloudId);
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam(BIZUNITID, bizUnitId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCaption(ResManager.loadKDString("创建页面向导", "PageListLayoutPlugin_9", BOS_DEVPORTAL_PLUGIN));
		CloseCallBack callBack = new CloseCallBack(this, "newPageWindowClose");
	    parameter.setCloseCallBack(callBack);
	    parameter.setStatus(OperationStatus.ADDNEW);
		this.getView().showForm(parameter);
	}
	
	/**
	 * After the single-row and ownership checks, the selected page opens in the designer from this
	 * view.
	 */
	private void editPage() {
		AbstractGrid grid = getControl(ENTRYENTITY);
		int[] selectIndex = grid.getEntryState().getSelectedRows();
		if (selectIndex.length == 0 || selectIndex.length > 1) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择一行。", "PageListLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
	    	return;
	    }
		
		String bizAppId = this.getPageCache().get(BIZAPPID);
		String bizAppParentId = this.getPageCache().get(BIZAPPPARENTID);
		String pageId = this.getModel().getValue(PAGEID, selectIndex[0]).toString();
		if(StringUtils.isNotBlank(bizAppParentId)){
			String bizSourceAppId = BusinessDataServiceHelper.loadSingleFromCache(pageId,BOS_FORMMETA,BIZAPPID).getString(BIZAPPID);
			if(!bizAppId.equals(bizSourceAppId)) {
				this.getView().getParentView().showTipNotification(ResManager.loadKDString("当前应用不能操作源资源。", "PageListLayoutPlugin_5", BOS_DEVPORTAL_PLUGIN));
				this.getView().sendFormAction(this.getView().getParentView());
				return;
			}
		}

		DevportalUtil.gotoPageDesinger(this.getView(), pageId,BOS_DEVPORTAL_BIZPAGELIST);
	}
	
	/**
	 * Shared gate that returns false after showing a tip. It requires exactly one selected row,
	 * app permission for the cached app id, and no lock on the selected page number. Callers other
	 * than deletePageConfirm check the row count beforehand, so for a delete the one-row rule here
	 * also refuses a multi-row selection.
	 */
	private boolean verifyPermissionAndLock() {
		AbstractGrid grid = getControl(ENTRYENTITY);
		int[] selectIndex = grid.getEntryState().getSelectedRows();
		if (selectIndex.length == 0 || selectIndex.length > 1) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择一行。", "PageListLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
	    	return false;
	    }
		String bizAppId = getPageCache().get(BIZAPPID);
		getModel().getValue(PAGEID, selectIndex[0]).toString();
		String number = getModel().getValue(PAGENUMBER, selectIndex[0]).toString();
		boolean isPermission = DevVerifyServiceHelper.verifyPermission(null, bizAppId);
		if(!isPermission) {
			this.getView().showTipNotification(DevportalVerify.getNoPermissionTip());
			return false;
		}
		
		// The lock map's "result" entry must be present; true means the page number is locked, and
		// the "username" entry is put into the tip.
		Map<String, Object> lockInfo = DevVerifyServiceHelper.verifyLock(null, number);
		if((boolean)lockInfo.get("result")) {
			String userName = (String)lockInfo.get("username");
			this.getView().showTipNotification(DevportalVerify.getLockTip(userName));
			return false;
		}
		return true;
	}
	
	/**
	 * App-only permission check for actions with no selected row involved, namely adding and
	 * importing pages.
	 */
	private boolean verifyPermission() {
		String bizAppId = getPageCache().get(BIZAPPID);
		boolean isPermission = DevVerifyServiceHelper.verifyPermission(null, bizAppId);
		if(!isPermission) {
			this.getView().showTipNotification(DevportalVerify.getNoPermissionTip());
			return false;
		}
		return true;
	}
	
	/**
	 * Permission and lock are verified before the production-environment guard, so a locked page
	 * reports the lock even in production. Because verifyPermissionAndLock accepts only one
	 * selected row, a delete request carries exactly one page. The request is forwarded to the
	 * parent control's deletepage method rather than deleting here.
	 */
	private void deletePageConfirm() {
		String bizAppId = this.getPageCache().get(BIZAPPID);
		
		if(!verifyPermissionAndLock()) {
	    	return;
	    }
		if(EnvTypeHelper.isProductEnv()) {
			this.showDisableMessage();
			return;
		}
		AbstractGrid grid = getControl(ENTRYENTITY);
		int[] selectIndex = grid.getEntryState().getSelectedRows();
		if (selectIndex.length == 0) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "PageListLayoutPlugin_10", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
			return;
		}
		//如果是继承应用，提示不能删除继承页面。
		String bizAppParentId = this.getPageCache().get(BIZAPPPARENTID);
		JSONArray pageArray = new JSONArray();
		JSONObject pageObject = new JSONObject();
		for(int i=0; i<selectIndex.length; i++) {
			 String pageId = getModel().getValue(PAGEID, selectIndex[i]).toString();
			 if(StringUtils.isNotBlank(bizAppParentId)){
					String bizSourceAppId = BusinessDataServiceHelper.loadSingleFromCache(pageId,BOS_FORMMETA,BIZAPPID).getString(BIZAPPID);
					if(!bizAppId.equals(bizSourceAppId)) {
						this.getView().getParentView().showTipNotification(ResManager.loadKDString("当前应用不能操作源资源。", "PageListLayoutPlugin_5", BOS_DEVPORTAL_PLUGIN));
						this.getView().sendFormAction(this.getView().getParentView());
						return;
					}
				}
			 String isCollection = getModel().getValue(ISCOLLECTED, selectIndex[i]).toString();
			 // Each page is sent as "pageId-isCollection", for example "1001-true" for a collected
			 // page with id 1001.
			 pageArray.add(pageId + "-" +isCollection);
		}
		String bizUnitId = getPageCache().get(BIZUNITID);
	    // Both the parent view's page id and this view's page id are sent, together with the app
	    // and unit ids.
	    String parentPageId = this.getView().getParentView().getPageId();
		String pageId = this.getView().getPageId();
	    pageObject.put("pagesinfo", pageArray);
	    pageObject.put("parentpageid",parentPageId);
	    pageObject.put("pageid",pageId);
	    pageObject.put(BIZAPPID,bizAppId);
	    pageObject.put(BIZUNITID,bizUnitId);
		IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getParentView()
				.getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(BIZCUSTOMLISTAP, "deletepage", pageObject);
		this.getView().sendFormAction(this.getView().getParentView());
		
	}
	
	private void previewPage() {
		AbstractGrid grid = getControl(ENTRYENTITY);
		int[] selectIndex = grid.getEntryState().getSelectedRows();
		if (selectIndex.length == 0 || selectIndex.length > 1) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择一行。", "PageListLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
	    	return;
	    }
		
		//预览与调试
		String pageId = getModel().getValue(PAGEID, selectIndex[0]).toString();
		// The page type read here decides below whether name, number and model type come from the
		// master page.
		DynamicObject pageObject = BusinessDataServiceHelper.loadSingleFromCache(pageId, BOS_FORMMETA, "type,masterid");
		String pageType = pageObject.getString("type");
		String name = "";
		String number = "";
		String modelType = "";
		Map<String,Object> map = new HashMap<>();
		// Card pages skip the preview form. A showForm client action is built from the page's root
		// metadata (language, width and height only when set, back colour, and style only when
		// present), uses the mobile domain URL as ajaxUrl, is added to this view, and the method
		// returns; a blank page number returns without any action.
		if("CardModel".equals(getModel().getValue(KEY_PAGETYPE, selectIndex[0]))){
			String formNumber = getModel().getValue(PAGENUMBER, selectIndex[0]).toString();
			if(StringUtils.isBlank(formNumber))
				return;
			String formId = pageId;
			FormMetadata meta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
			Map<String,Object> config = new HashMap<>(16);
			config.put("type", "cardform");
			config.put("formid", formNumber);
			config.put("appId",BizAppServiceHelp.getAppIdByFormNum(formNumber));
			config.put("pageid",getView().getPageId());
			config.put("language",meta.getRootAp().getLanguage());
			if(meta.getRootAp().getWidth()!=null)
			config.put("width",meta.getRootAp().getWidth().toString());
			if(meta.getRootAp().getHeight()!=null)
			config.put("height",meta.getRootAp().getHeight().toString());
			config.put("backgroundColor",meta.getRootAp().getBackColor());
			Style style = meta.getRootAp().getStyle();
			if(style!=null) {
				config.put("style", style.getStyle());
			}
			String mobDomainUrl = UrlService.getMobileDomainContextUrl();
			config.put("ajaxUrl",mobDomainUrl);
			IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
			clientViewProxy.addAction("showForm", config);
			return;
		}else {
			// For page type "2", name, number and model type come from the master page; when the
			// form cache holds both a config and a root control for the master's number, the
			// localized caption and the root key replace the name and number.
			if("2".equals(pageType)){
				String masterId = pageObject.getString("masterid");
				DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(masterId, BOS_FORMMETA, "id,name,number,modeltype,basedatafield");
				name = obj.getString("name");
				number = obj.getString(NUMBER);
				modelType = obj.getString("modeltype");
				String formNumber = MetadataDao.getNumberById(masterId);
				FormConfig formConfig = FormMetadataCache.getFormConfig(formNumber);
				FormRoot formRoot = FormMetadataCache.getRootControl(formNumber);
				if(formConfig!=null&&formRoot!=null) {
					name = formConfig.getCaption().getLocaleValue();
					number = formRoot.getKey();
				}
				
				
			}else {
				// Other pages use the grid's values, so the model type sent is the grid's page
				// type, which can be PCLayout.
				number = getModel().getValue(PAGENUMBER, selectIndex[0]).toString();
				modelType = getModel().getValue(KEY_PAGETYPE, selectIndex[0]).toString();
				name = getModel().getValue(PAGENAME, selectIndex[0]).toString();
			}
		}
		map.put("formname", name);
		map.put("formnumber", number);
		map.put("devtype", pageType);
		map.put(FORMID,pageId);
		map.put("modeltype", modelType);
		
		// The preview form gets the name, number, page type (as devtype), page id and model type
		// as custom params.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_pagepreview");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParams(map);
		parameter.setCaption(ResManager.loadKDString("预览与调试", "PageListLayoutPlugin_11", BOS_DEVPORTAL_PLUGIN));
		
		this.getView().showForm(parameter);

	}
	
	/**
	 * Forwards a check-in of the selected page to the parent view's list control, with the page id
	 * under bizid, the parent view's page id and the app id.
	 */
	private void checkIn() {
	    AbstractGrid grid = getControl(ENTRYENTITY);
	    int[] selectIndex = grid.getEntryState().getSelectedRows();
	    if (selectIndex.length == 0 || selectIndex.length > 1) {
	    	this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择一行。", "PageListLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));
	    	this.getView().sendFormAction(this.getView().getParentView());
	    	return;
	    }
	    String formId = getModel().getValue(PAGEID, selectIndex[0]).toString();
	    String pageId = this.getView().getParentView().getPageId(); 
		String bizAppId = this.getPageCache().get(BIZAPPID);
		JSONObject pageObject = new JSONObject();
	    pageObject.put(BIZID,formId);
	    pageObject.put("pageid",pageId);
	    pageObject.put(BIZAPPID,bizAppId);
		IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getParentView()
				.getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(BIZCUSTOMLISTAP, "checkinpage", pageObject);
		this.getView().sendFormAction(this.getView().getParentView());
		
	}


	/**
	 * Opens the hierarchy view for the selected page; its viewcallback result is handled in
	 * closedCallBack, which only locates the page.
	 */
	private void pageView() {
		AbstractGrid grid = getControl(ENTRYENTITY);
		int[] selectIndex = grid.getEntryState().getSelectedRows();
		if (selectIndex.length == 0 || selectIndex.length > 1) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择一行。", "PageListLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
	    	return;
	    }
		
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devportal_hierarchy");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("formid",getModel().getValue(PAGEID, selectIndex[0]).toString());
		CloseCallBack callBack = new CloseCallBack(this, "viewcallback");
	    parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}

	/**
	 * The selected page becomes the parent of the new page. Its isinherit flag must be true, and a
	 * page missing from bos_formmeta is treated as inheritable. This check runs before the lock
	 * check, so a page that may not be inherited only gets the tip.
	 */
	private void inheritPage() {
		AbstractGrid grid = getControl(ENTRYENTITY);
		int[] selectIndex = grid.getEntryState().getSelectedRows();
		if (selectIndex.length == 0 || selectIndex.length > 1) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择一行。", "PageListLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
	    	return;
	    }
		String bizAppId = this.getPageCache().get(BIZAPPID);
		String parentId = this.getModel().getValue(PAGEID, selectIndex[0]).toString();
		String bizUnitId = this.getPageCache().get(BIZUNITID);
		String modeltype = this.getModel().getValue("pagetype", selectIndex[0]).toString();
		
		String selectFields = "isinherit,modeltype";
		DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(parentId, BOS_FORMMETA,selectFields);
	    boolean isInHerit = parent == null ? true : parent.getBoolean(ISINHERIT);
		if(!isInHerit) {
			this.getView().showTipNotification(ResManager.loadKDString("本页面不允许被继承。", "PageListLayoutPlugin_21", BOS_DEVPORTAL_PLUGIN));
			return;
		}
		
	    if(!verifyPermissionAndLock()) {
	    	return;
	    }
        // Rows labelled PCLayout are sent with the parent's stored model type, so a PCLayout row
        // whose form is a BillFormModel opens the wizard with BillFormModel; other rows keep the
        // grid type.
        if(parent!=null && "PCLayout".equals(modeltype)) {
        	modeltype = parent.getString(MODELTYPE);
        }
		String parentName = this.getModel().getValue("pagename", selectIndex[0]).toString();
		String parentNumber = this.getModel().getValue("pagenumber", selectIndex[0]).toString();
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_pageinherit");
		parameter.setCustomParam("bizAppId", bizAppId);
		parameter.setCustomParam(BIZUNITID, bizUnitId);
		parameter.setCustomParam(MODELTYPE, modeltype);
		parameter.setCustomParam("parentId", parentId);
		parameter.setCustomParam("parentName", parentName);
		parameter.setCustomParam("parentNumber", parentNumber);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCaption(ResManager.loadKDString("继承页面", "PageListLayoutPlugin_12", BOS_DEVPORTAL_PLUGIN));
		CloseCallBack callBack = new CloseCallBack(this, "inheritPageWindowClose");
	    parameter.setCloseCallBack(callBack);   
		this.getView().showForm(parameter);
	}
	

	/**
	 * Opens the extension wizard for the selected page in the current app.
	 */
	private void extendPage() {
		AbstractGrid grid=this.getControl(ENTRYENTITY);
		int[] selectIndex=grid.getEntryState().getSelectedRows();
		if(selectIndex.length==0||selectIndex.length>1){
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择一行。", "PageListLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
			return;
		}
	    
		String extbizAppId = this.getPageCache().get(BIZAPPID);
		String oriFormId = getModel().getValue(PAGEID, selectIndex[0]).toString();
		
		String selectFields = "isextended,modeltype";
		DynamicObject oriForm = BusinessDataServiceHelper.loadSingleFromCache(oriFormId, BOS_FORMMETA,selectFields);
		// As in inheritPage, a page missing from bos_formmeta counts as extendable, and a false
		// isextended flag stops the action before any lock check.
		boolean isExtended = oriForm == null ? true : oriForm.getBoolean(ISEXTENDED);
		if(!isExtended) {
			this.getView().showTipNotification(ResManager.loadKDString("本页面不允许被扩展。", "PageListLayoutPlugin_22", BOS_DEVPORTAL_PLUGIN));
			return;
		}
		
		if(!verifyPermissionAndLock()) {
	    	return;
	    }
		String bizUnitId=this.getPageCache().get(BIZUNITID);
		String bizPageName= this.getModel().getValue(PAGENAME, selectIndex[0]).toString();
		String bizPageNumber=this.getModel().getValue(PAGENUMBER, selectIndex[0]).toString();
		String modelType = getModel().getValue(KEY_PAGETYPE, selectIndex[0]).toString();
		String entityId = getModel().getValue(PAGEENTITYID, selectIndex[0]).toString();
		// Only a count of "0" from getParallelExtCountByIsv allows the wizard; any other value
		// shows the tip that the page can be extended only once.
		String count = DevportalUtil.getParallelExtCountByIsv(oriFormId, BOS_FORMMETA, "parentid");
		if("0".equals(count)) {
			// The unit and the extending app id are cached before the wizard opens.
			getPageCache().put(BIZUNITID, bizUnitId);
			getPageCache().put("extbizAppId", extbizAppId);
			FormShowParameter parameter=new FormShowParameter();
			parameter.setFormId("bos_devp_extappextpage");
			parameter.setCustomParam("extBizAppId", extbizAppId);
			parameter.setCustomParam("oriBizunitId", bizUnitId);
			parameter.setCustomParam("oriFormId", oriFormId);
			parameter.setCustomParam("oriBizPageName", bizPageName);
			parameter.setCustomParam("oriBizPageNumber", bizPageNumber);
			parameter.setCustomParam("modelType", modelType);
			parameter.setCustomParam(ENTITYID, entityId);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCaption(ResManager.loadKDString("扩展页面", "PageListLayoutPlugin_13", BOS_DEVPORTAL_PLUGIN));
			CloseCallBack callBack = new CloseCallBack(this, "extend_EAPageWindowClose");
		    parameter.setCloseCallBack(callBack);
			this.getView().showForm(parameter);
		}else {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("该页面只允许扩展1次。", "PageListLayoutPlugin_14", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
		}
		
	}
	
	/**
	 * Opens the move wizard for the selected page, passing the form id and entity id;
	 * movepagecallback later writes the returned unit back to the cache and refreshes the grid.
	 */
	private void movePage() {
		AbstractGrid grid = getControl(ENTRYENTITY);
		int[] selectIndex = grid.getEntryState().getSelectedRows();
		if (selectIndex.length == 0 || selectIndex.length > 1) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择一行。", "PageListLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
	    	return;
	    }
		
		String bizAppId = this.getPageCache().get(BIZAPPID);
		String bizAppParentId = this.getPageCache().get(BIZAPPPARENTID);
		
		String pageId = this.getModel().getValue(PAGEID, selectIndex[0]).toString();
		if(StringUtils.isNotBlank(bizAppParentId)){
			String bizSourceAppId = BusinessDataServiceHelper.loadSingleFromCache(pageId,BOS_FORMMETA,BIZAPPID).getString(BIZAPPID);
			if(!bizAppId.equals(bizSourceAppId)) {
				this.getView().getParentView().showTipNotification(ResManager.loadKDString("当前应用不能操作源资源。", "PageListLayoutPlugin_5", BOS_DEVPORTAL_PLUGIN));
				this.getView().sendFormAction(this.getView().getParentView());
				return;
			}
		}
		
		if(!verifyPermissionAndLock()) {
	    	return;
	    }
		
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devportal_movepage");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam(BIZAPPID,this.getPageCache().get(BIZAPPID));
		parameter.setCustomParam(BIZUNITID,getPageCache().get(BIZUNITID));
	    parameter.setCustomParam("bizformid",getModel().getValue(PAGEID, selectIndex[0]).toString());
	    parameter.setCustomParam("bizentityid",getModel().getValue(PAGEENTITYID, selectIndex[0]).toString());
		CloseCallBack callBack = new CloseCallBack(this, "movepagecallback");
	    parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}

	/**
	 * The message is shown in the parent view and the parent's actions are flushed at once, so it
	 * reaches the client from this view's request.
	 */
	private void showDisableMessage() {
		String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "PageListLayoutPlugin_20",
				BOS_DEVPORTAL_PLUGIN);
		IFormView parentView = getView().getParentView();
		parentView.showErrorNotification(errorMsg);
		this.getView().sendFormAction(parentView);
	}

	/**
	 * Import needs no selected row: it is blocked in production, then only app permission is
	 * checked, and the cached unit id (possibly blank) is passed with a fixed bizunitType of "1".
	 */
	private void importPage() {
		if(EnvTypeHelper.isProductEnv()) {
			this.showDisableMessage();
			return;
		}else {
			if(!verifyPermission()) {
				return;
			}
		}
		
		String bizAppId = this.getPageCache().get(BIZAPPID);
		String selectedUnitId = getPageCache().get(BIZUNITID);	
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_importpage");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("bizunitid",selectedUnitId);
		parameter.setCustomParam("bizunitType","1");
		parameter.setCustomParam(BIZAPPID,bizAppId);
		CloseCallBack callBack = new CloseCallBack(this, "importpagecallback");
	    parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}

	/**
	 * Opens the export wizard for the selected page after the ownership, permission and lock
	 * checks; the result arrives as exportsourcecallback.
	 */
	private void exportPage() {
		AbstractGrid grid = getControl(ENTRYENTITY);
		int[] selectIndex = grid.getEntryState().getSelectedRows();
		if (selectIndex.length == 0 || selectIndex.length > 1) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择一行。", "PageListLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
	    	return;
	    }
		
		String bizAppId = this.getPageCache().get(BIZAPPID);
		String bizAppParentId = this.getPageCache().get(BIZAPPPARENTID);
		String selectedUnitId= getPageCache().get(BIZUNITID);
		String bizFormid = getModel().getValue(PAGEID, selectIndex[0]).toString();
		if(StringUtils.isNotBlank(bizAppParentId)){
			String bizSourceAppId = BusinessDataServiceHelper.loadSingleFromCache(bizFormid,BOS_FORMMETA,BIZAPPID).getString(BIZAPPID);
			if(!bizAppId.equals(bizSourceAppId)) {
				this.getView().getParentView().showTipNotification(ResManager.loadKDString("当前应用不能操作源资源。", "PageListLayoutPlugin_5", BOS_DEVPORTAL_PLUGIN));
				this.getView().sendFormAction(this.getView().getParentView());
				return;
			}
		}
		if(!verifyPermissionAndLock()) {
	    	return;
	    }
		String bizFormNumber = getModel().getValue(PAGENUMBER, selectIndex[0]).toString();
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCaption(ResManager.loadKDString("导出页面", "PageListLayoutPlugin_15", BOS_DEVPORTAL_PLUGIN));
		parameter.setFormId("bos_devp_exportsource");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam(BIZAPPID,bizAppId);
		parameter.setCustomParam(BIZUNITID,selectedUnitId);
		parameter.setCustomParam("bizformnumber",bizFormNumber);
		parameter.setCustomParam(BIZID,bizFormid);
		parameter.setCustomParam("type",PAGETYPE);
		CloseCallBack callBack = new CloseCallBack(this, "exportsourcecallback");
	    parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}
	
    /**
     * Only Base, Bill and Report rows can be printed, judged by the grid's page type, so rows
     * labelled PCLayout are refused with a 3000 ms tip.
     */
    private void printTemplate() {
		AbstractGrid grid = getControl(ENTRYENTITY);
		int[] selectIndex = grid.getEntryState().getSelectedRows();
		if (selectIndex.length == 0 || selectIndex.length > 1) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择一行。", "PageListLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
	    	return;
	    }
		
		String bizAppId = this.getPageCache().get(BIZAPPID);
		String bizAppParentId = this.getPageCache().get(BIZAPPPARENTID);
		
		String pageId = this.getModel().getValue(PAGEID, selectIndex[0]).toString();
		if(StringUtils.isNotBlank(bizAppParentId)){
			String bizSourceAppId = BusinessDataServiceHelper.loadSingleFromCache(pageId,BOS_FORMMETA,BIZAPPID).getString(BIZAPPID);
			if(!bizAppId.equals(bizSourceAppId)) {
				this.getView().getParentView().showTipNotification(ResManager.loadKDString("当前应用不能操作源资源。", "PageListLayoutPlugin_5", BOS_DEVPORTAL_PLUGIN));
				this.getView().sendFormAction(this.getView().getParentView());
				return;
			}
		}
		
		if(!verifyPermissionAndLock()) {
	    	return;
	    }
		
		String bizPageType = this.getModel().getValue(KEY_PAGETYPE, selectIndex[0]).toString();
		if(!BASEFORMMODEL.equals(bizPageType) && !BILLFORMMODEL.equals(bizPageType) && !REPORTFORMMODEL.equals(bizPageType)) {
			this.getView().showTipNotification(ResManager.loadKDString("此类型页面不支持打印功能。", "PageListLayoutPlugin_17", BOS_DEVPORTAL_PLUGIN),3000);
			return;
		}
		
		String pageName = this.getModel().getValue(PAGENAME, selectIndex[0]).toString();
		String pageNumber = this.getModel().getValue(PAGENUMBER, selectIndex[0]).toString();
		String entityId = this.getModel().getValue(PAGEENTITYID, selectIndex[0]).toString();
		String bizUnitId = this.getPageCache().get(BIZUNITID);
		// Stored so that pringPageWindowClose can locate this page after the wizard closes.
		getPageCache().put("bizprintpageid", pageId);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_pageprint");
		parameter.setCustomParam(BIZAPPID,bizAppId);
		parameter.setCustomParam(BIZUNITID,bizUnitId);
		parameter.setCustomParam(ENTITYID,entityId);
		parameter.setCustomParam("pagename",pageName);
		parameter.setCustomParam("pagenumber",pageNumber);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCaption(ResManager.loadKDString("打印页面", "PageListLayoutPlugin_16", BOS_DEVPORTAL_PLUGIN));
		CloseCallBack callBack = new CloseCallBack(this, "pringPageWindowClose");
	    parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
		
	}
    
    /**
     * 复制页面
     */
    private void copyPage() {
		AbstractGrid grid = getControl(ENTRYENTITY);
		int[] selectIndex = grid.getEntryState().getSelectedRows();
		if (selectIndex.length == 0 || selectIndex.length > 1) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择一行。", "PageListLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
	    	return;
	    }
		
		if(!verifyPermissionAndLock()) {
	    	return;
	    }
			
		String bizAppId = this.getPageCache().get(BIZAPPID);
		String bizUnitId = this.getPageCache().get(BIZUNITID);
		String bizFormid = this.getModel().getValue(PAGEID, selectIndex[0]).toString();
		String pageName = this.getModel().getValue(PAGENAME, selectIndex[0]).toString();
		String pageNumber = this.getModel().getValue(PAGENUMBER, selectIndex[0]).toString();
	    FormShowParameter parameter = new FormShowParameter();
		// The page is loaded with loadSingle rather than the cached loader used elsewhere; a
		// missing row leaves the model type empty, which selects the general form copy wizard.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(bizFormid, BOS_FORMMETA);
		String modelType = "";
		if(obj!=null) {
			modelType = obj.getString(MODELTYPE);
		}
		// Print templates use the page copy form and all other model types the form copy form;
		// both report back through copypagecallback.
		if(StringUtils.equals("PrintModel", modelType)) {
			parameter.setFormId("bos_devportal_copypage");
		}else {
			parameter.setFormId("bos_devportal_formcopy");
		}
		
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("pagename",pageName);
		parameter.setCustomParam("pagenumber",pageNumber);
		parameter.setCustomParam(BIZAPPID,bizAppId);
		parameter.setCustomParam(BIZUNITID,bizUnitId);
		parameter.setCustomParam("bizformid",bizFormid);
		CloseCallBack callBack = new CloseCallBack(this, "copypagecallback");
	    parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
    }
	
    /**
     * 页面布局
     */
	private void layout() {
		AbstractGrid grid = getControl(ENTRYENTITY);
		int[] selectIndex = grid.getEntryState().getSelectedRows();
		if (selectIndex.length == 0 || selectIndex.length > 1) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("请选择一行。", "PageListLayoutPlugin_4", BOS_DEVPORTAL_PLUGIN));
			this.getView().sendFormAction(this.getView().getParentView());
	    	return;
	    }
		
		String bizAppId = this.getPageCache().get(BIZAPPID);
		String bizAppParentId = this.getPageCache().get(BIZAPPPARENTID);
		
		String pageId = this.getModel().getValue(PAGEID, selectIndex[0]).toString();
		if(StringUtils.isNotBlank(bizAppParentId)){
			String bizSourceAppId = BusinessDataServiceHelper.loadSingleFromCache(pageId,BOS_FORMMETA,BIZAPPID).getString(BIZAPPID);
			if(!bizAppId.equals(bizSourceAppId)) {
				this.getView().getParentView().showTipNotification(ResManager.loadKDString("当前应用不能操作源资源。", "PageListLayoutPlugin_5", BOS_DEVPORTAL_PLUGIN));
				this.getView().sendFormAction(this.getView().getParentView());
				return;
			}
		}
		if(!verifyPermissionAndLock()) {
	    	return;
	    }
		
		String modelType = this.getModel().getValue(KEY_PAGETYPE, selectIndex[0]).toString();
		// Only BaseFormModel and BillFormModel rows qualify, judged by the grid's page type, so
		// rows labelled PCLayout are refused.
		if(!BASEFORMMODEL.equals(modelType) && !BILLFORMMODEL.equals(modelType)) {
			this.getView().showTipNotification(ResManager.loadKDString("只有单据和基础资料才可以使用布局功能。", "PageListLayoutPlugin_19", BOS_DEVPORTAL_PLUGIN),3000);
			return;
		}
		String bizUnitId = this.getPageCache().get(BIZUNITID);
		String entityId = this.getModel().getValue(PAGEENTITYID, selectIndex[0]).toString();
		String pageName = this.getModel().getValue(PAGENAME, selectIndex[0]).toString();
		String pageNumber = this.getModel().getValue(PAGENUMBER, selectIndex[0]).toString();
		// Stored so that layoutPageWindowClose can locate this page after the wizard closes.
		getPageCache().put("bizlayoutpageid", pageId);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_pagelayout");
		parameter.setCustomParam(BIZAPPID,bizAppId);
		parameter.setCustomParam(BIZUNITID,bizUnitId);
		parameter.setCustomParam(MODELTYPE,modelType);
		parameter.setCustomParam(ENTITYID,entityId);
		parameter.setCustomParam("pagename",pageName);
		parameter.setCustomParam("pagenumber",pageNumber);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCaption(ResManager.loadKDString("页面布局", "PageListLayoutPlugin_18", BOS_DEVPORTAL_PLUGIN));
	    CloseCallBack callBack = new CloseCallBack(this, "layoutPageWindowClose");
        parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		int rowIndex = e.getRowIndex();
		String pageId = getModel().getValue(PAGEID, rowIndex).toString();
		DevportalUtil.gotoPageDesinger(this.getView(), pageId,BOS_DEVPORTAL_BIZPAGELIST);
	}
	
	/**
	 * Rebuilds the grid from getSelectedUnitPages, replacing all rows. Blank filters fall back to
	 * defaults, so with an empty cache the call becomes getSelectedUnitPages(app, unit, "all",
	 * "AllFormModel", "number"). The model type is copied as is, without the PCLayout relabelling
	 * done in afterCreateNewData.
	 */
	private void refreshPageList(String bizUnitId,String bizAppId,String deviceType,String pageType,String sortBizPageGroupType) {
		
		if(StringUtils.isBlank(deviceType)) {
			deviceType = "all";
		}
		if(StringUtils.isBlank(pageType)) {
			pageType = "AllFormModel";
		}
		if(StringUtils.isBlank(sortBizPageGroupType)) {
			sortBizPageGroupType = "number";
		}				
 
		JSONArray pageInfos = DevportalUtil.getSelectedUnitPages(
				bizAppId,bizUnitId,deviceType,pageType,sortBizPageGroupType);
		this.getModel().deleteEntryData(ENTRYENTITY);
		if(pageInfos.size()>0) {
			this.getModel().batchCreateNewEntryRow(ENTRYENTITY, pageInfos.size());
			for(int i=0; i< pageInfos.size(); i++) {
				JSONObject pageInfo = pageInfos.getJSONObject(i);
				getModel().setValue(PAGEID,pageInfo.get("id"),i);
				getModel().setValue(PAGENUMBER, pageInfo.get(NUMBER), i);
				getModel().setValue(PAGENAME, pageInfo.get("name"), i);
				getModel().setValue(KEY_PAGETYPE, pageInfo.get(MODELTYPE), i);
				getModel().setValue("modifier", pageInfo.get("modifiername"), i);
				getModel().setValue(MODIFYDATE, pageInfo.get(MODIFYDATE), i);
				getModel().setValue("sourcepage", pageInfo.get("parentnumber"), i);
				getModel().setValue(ISCOLLECTED, pageInfo.get("isCollection"), i);
				getModel().setValue(PAGEENTITYID, pageInfo.get(ENTITYID), i);
			}
		}
	}
	
	/**
	 * Asks the parent view to locate the given page (with isneedguide set) through
	 * locateResourcePos with the "page" resource type, then flushes the parent's actions so the
	 * location change reaches the client in this response.
	 */
	private void markTargetPage(String bizCloudId,String bizAppId,String bizUnitId,String bizPageId) {
		JSONObject arg = new JSONObject();
		arg.put(KEY_BIZCLOUDID, bizCloudId);
		arg.put(BIZAPPID, bizAppId);
		arg.put(BIZUNITID, bizUnitId);
		arg.put(BIZPAGEID, bizPageId);
		arg.put("isneedguide", Boolean.TRUE);
		DevportalUtil.locateResourcePos(arg, this.getView().getParentView(), "page");
		this.getView().sendFormAction(this.getView().getParentView());
	}
	
}
