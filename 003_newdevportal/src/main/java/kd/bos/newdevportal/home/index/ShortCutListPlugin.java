/*
 * Shows the current user's collected shortcuts on the developer portal home page and lets the user
 * remove them. Shortcut rows whose page field holds a single space are app shortcuts, read by
 * listMyAppData. All other rows are page shortcuts, read by listMyPageData and filled out with
 * form, business unit and app data. afterBindData loads both lists, splits the pages by PageType
 * and renders each group into its own entry grid. A click on an uncollect button deletes the
 * selected shortcut, reloads and re-renders the affected grids, then recounts the grid rows to set
 * the empty-state panel.
 */
package kd.bos.newdevportal.home.index;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.devportal.bizobjext.PageType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.url.UrlService;

/**
 * Form plugin for the shortcut list. It keeps no state of its own: every refresh queries the
 * shortcut table again and rebuilds the entry grids from the result.
 */
public class ShortCutListPlugin extends AbstractDevportalListPlugin implements HyperLinkClickListener, RowClickEventListener {

	/** 应用 */
	private final static String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
	/** 页面 */
	private final static String BIZPAGE = "bizpage";
	/** 我的应用 */
	private final static String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
	/** 主键排序 */
	private final static String ID_ASC = "id asc";
	/** 应用主键 */
	private final static String BIZAPP = "bizapp";
	/** 云 */
	private final static String BIZCLOUD = "bizcloud";
	/** 应用Id */
	private final static String BIZAPPID = "bizappid";
	/** 云Id */
	private final static String BIZCLOUDID = "bizcloudid";
	/** bos_formmeta */
	private final static String BOS_FORMMETA = "bos_formmeta";
	/** 基础表 */
	private final static String BASEDATAFIELD = "basedatafield";
	/** form模型类型 */
	private final static String MODELTYPE = "modeltype";
	/** number */
	private final static String NUMBER = "number";
	/** 业务单元 */
	private final static String BIZUNIT = "bizunit";
	/** 应用图片 */
	private final static String Key_AppImage = "appimage";
	/** 应用Name */
	private final static String Key_AppName = "appname";
	/** 应用卡片 - BizAppId */
	private final static String Key_BizAppId = "bizappid";
	/** 应用卡片、页面卡片 - number */
	private final static String KEY_NUMBER = "number";
	/** 应用描述 */
	private final static String KEY_DESCRIPTION = "description";

	/** 应用取消关注 */
	private final static String Key_UnCollect_App = "uncollectapp";
	/** 实体取消关注 */
	private final static String Key_UnCollect_Object = "uncollectobject";
	/** 页面取消关注 */
	private final static String Key_UnCollect_Page = "uncollectpage";
	/** 报表取消关注 */
	private final static String Key_UnCollect_Report = "uncollectreport";
	/** 参数面板取消关注 */
	private final static String Key_UnCollect_Param = "uncollectparam";
	/** 移动布局取消关注 */
	private final static String Key_UnCollect_Layout = "uncollectlayout";
	/** 应用多级分录“是否关注”id */
	private final static String Key_App_Collect_ID = "appcollectid";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The six uncollect buttons must be registered here or click never receives their events;
		// a key added to click also needs to be added to this array.
		addClickListeners(new String[] { Key_UnCollect_App, Key_UnCollect_Object, Key_UnCollect_Page, Key_UnCollect_Report, Key_UnCollect_Param, Key_UnCollect_Layout });
	}

	@Override
	public void afterBindData(EventObject evt) {
		// My App Data
		JSONArray appItems = listMyAppData();
		// My Page Data
		JSONArray metaItems = listMyPageData();

		// Object Data
		JSONArray objectData = getPageDataByType(metaItems, PageType.EntityObject);
		// LayOut Data
		JSONArray layoutData = getPageDataByType(metaItems, PageType.LayOut);
		// Page Data
		JSONArray pageData = getPageDataByType(metaItems, PageType.Page);
		// Report Data
		JSONArray reportData = getPageDataByType(metaItems, PageType.Report);
		// Parameter Data
		JSONArray parameterData = getPageDataByType(metaItems, PageType.Parameter);

		// Render App
		renderApp(appItems);
		// Render Object
		renderPage(objectData, "object", true);
		// Render Layout
		renderPage(layoutData, "layout", true);
		// Render Page
		renderPage(pageData, "page", true);
		// Render Report
		renderPage(reportData, "report", true);
		// Render Parameter
		renderPage(parameterData, "parameter", true);

		// Each group may be null, so a null list counts as zero rows; this keeps the empty-state
		// check below from failing.
		int appCount = appItems == null ? 0 : appItems.size();
		int objectCount = objectData == null ? 0 : objectData.size();
		int pageCount = pageData == null ? 0 : pageData.size();
		int reportCount = reportData == null ? 0 : reportData.size();
		int parameterCount = parameterData == null ? 0 : parameterData.size();
		int layoutCount = layoutData == null ? 0 : layoutData.size();
		setVisible(appItems == null ? 0 : appItems.size(), "appadvconap");

		// The empty-state panel is shown only when all six groups are empty; a single shortcut in
		// any group hides it.
		if (appCount == 0 && objectCount == 0 && pageCount == 0 && reportCount == 0 && parameterCount == 0 && layoutCount == 0) {
			// 空态
			this.getView().setVisible(true, new String[] { "flexpanelap" });
		} else {
			// 非空态
			this.getView().setVisible(false, new String[] { "flexpanelap" });
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The key of the clicked control picks the branch. An unmatched key deletes nothing, but
		// SetNoDataPanel still runs.
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case Key_UnCollect_App:
			// 应用取消关注
			deleteMyApp();
			break;

		case Key_UnCollect_Object:
			// 实体取消关注
			deleteMyPage(PageType.EntityObject);
			break;

		case Key_UnCollect_Page:
			// 页面取消关注
			deleteMyPage(PageType.Page);
			break;

		case Key_UnCollect_Report:
			// 报表取消关注
			deleteMyPage(PageType.Report);
			break;

		case Key_UnCollect_Param:
			// 参数面板取消关注
			deleteMyPage(PageType.Parameter);
			break;

		case Key_UnCollect_Layout:
			// 移动布局取消关注
			deleteMyPage(PageType.LayOut);
			break;
		}

		// Runs after the delete branch has re-rendered the grids, so it counts the rows now in the
		// model instead of querying again.
		SetNoDataPanel();
	}

	private void SetNoDataPanel() {
		// Reads the six entry grids as they stand in the model. After a delete this gives the same
		// empty/non-empty result as the first load without any database round trip.
		int appCount = getEntryRows("appentryentity");
		int objectCount = getEntryRows("bizobjectentryentity");
		int pageCount = getEntryRows("pageentryentity");
		int reportCount = getEntryRows("reportentryentity");
		int parameterCount = getEntryRows("parameterentryentity");
		int layoutCount = getEntryRows("layoutentryentity");
		if (appCount == 0 && objectCount == 0 && pageCount == 0 && reportCount == 0 && parameterCount == 0 && layoutCount == 0) {
			// 空态
			this.getView().setVisible(true, new String[] { "flexpanelap" });
		} else {
			// 非空态
			this.getView().setVisible(false, new String[] { "flexpanelap" });
		}
	}

	private int getEntryRows(String entryEntityKey) {
		// A blank key counts as an empty grid rather than being passed to the model.
		if (StringUtils.isBlank(entryEntityKey)) {
			return 0;
		} else {
			DynamicObjectCollection rows = getModel().getEntryEntity(entryEntityKey);
			return rows == null ? 0 : rows.size();
		}
	}

	/**
	 * 解析我的应用数据显示到分录中
	 */
	@Override
	protected void renderApp(JSONArray appItems) {
		// The grid is cleared and rebuilt on every call, so calling it again after a delete
		// replaces the rows instead of appending to them.
		getModel().getDataEntity(true);
		DynamicObjectCollection rows = getModel().getEntryEntity("appentryentity");
		rows.clear();
		EntryType entryType = (EntryType) getModel().getDataEntityType().getAllEntities().get("appentryentity");
		if (appItems != null && !appItems.isEmpty()) {
			String domainUrl = UrlService.getDomainContextUrl();
			for (int i = 0; i < appItems.size(); i++) {
				JSONObject appItem = appItems.getJSONObject(i);
				DynamicObject row = new DynamicObject(entryType);
				// 拼接应用图片地址
				String image = appItem.getString("image");
				// Builds an absolute image address from the domain context URL. For example,
				// "/img/a.png" becomes domain + "/img/a.png", and "img/a.png" gets a slash
				// inserted, giving the same result.
				if (StringUtils.isNotBlank(image) && image.startsWith("/")) {
					image = domainUrl + image;
				} else {
					image = domainUrl + "/" + image;
				}
				row.set(Key_AppImage, image);
				row.set(Key_AppName, appItem.getString("name"));
				row.set(Key_BizAppId, appItem.getString("bizappid"));
				row.set("appnumber", appItem.getString("number"));
				// Stores the shortcut row's own id, not the app id; deleteMyApp reads it back to
				// delete exactly this shortcut.
				row.set(Key_App_Collect_ID, appItem.get("id"));
				row.set(KEY_DESCRIPTION, appItem.get("description"));
				rows.add(row);
			}
			// The grid view is refreshed in both branches, so an empty list still clears the rows
			// shown on screen.
			this.getView().updateView("appentryentity");
		} else {
			this.getView().updateView("appentryentity");
		}
	}

	/**
	 * 获取我的应用信息
	 */
	public static JSONArray listMyAppData() {
		JSONArray array = new JSONArray();
		// 默认没有描述不能为空显示，默认描述
		String description = ResManager.loadKDString("这是一个新的应用", "ShortCutListPlugin_0", "bos-devportal-new-plugin", new Object[0]);
		// Only the current user's shortcuts are read. A bizpage equal to a single space marks an
		// app shortcut, which is the opposite of the filter in listMyPageData.
		QFilter qUser = new QFilter("user", "=", RequestContext.get().getCurrUserId());
		QFilter qpageId = new QFilter(BIZPAGE, "=", " ");
		QFilter[] filters = new QFilter[] { qUser, qpageId };
		String selectFields = "id,user,bizapp";
		String bizAppselectFields = "id,name,bizcloud,image,description";
		try (DataSet ds = QueryServiceHelper.queryDataSet(BOS_DEVPORTAL_SHORTCUT, BOS_DEVPORTAL_SHORTCUT, selectFields, filters, ID_ASC);
				DataSet dsApp = QueryServiceHelper.queryDataSet(BOS_DEVPORTAL_BIZAPP, BOS_DEVPORTAL_BIZAPP, bizAppselectFields, null, ID_ASC);) {

			// join
			DataSet dsInfo = ds.hashJoin(dsApp.toHashTable("id"), BIZAPP, new String[] { "name", BIZCLOUD, "image", "description" }).selectLeftFields(new String[] { "id", "user", BIZAPP }).finish();
			try {
				// The joined DataSet is not declared in the try-with-resources header, so this
				// finally block is what closes it.
				for (Iterator<Row> iter = dsInfo.iterator(); iter.hasNext();) {
					Row row = iter.next();
					JSONObject jsonObject = new JSONObject();
					String bizAppId = row.get(BIZAPP).toString();
					// cache解析，如果对应的云和应用已经去掉，cache解析时有问题，判断为空将不显示
					AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
					if (appMetadata == null) {
						continue;
					}
					jsonObject.put("id", row.get("id"));
					jsonObject.put("userid", row.get("user"));
					jsonObject.put(Key_BizAppId, bizAppId);
					jsonObject.put("name", appMetadata.getName().getLocaleValue());
					jsonObject.put(BIZCLOUDID, appMetadata.getBizCloudID());
					jsonObject.put("image", appMetadata.getAppElement().getImage());
					// A null description falls back to the localized default loaded above.
					jsonObject.put(KEY_DESCRIPTION, row.get(KEY_DESCRIPTION) == null ? description : row.get(KEY_DESCRIPTION).toString());
					array.add(jsonObject);
				}
			} finally {
				if (dsInfo != null) {
					dsInfo.close();
				}
			}
		}
		return array;
	}

	/**
	 * 删除收藏的应用
	 */
	private void deleteMyApp() {
		// The selected row's collect id is the shortcut's primary key, so the filter matches that
		// one shortcut row only.
		String collectId = getSelectId("appentryentity", Key_App_Collect_ID);
		QFilter filter = new QFilter("id", "=", collectId);

		DeleteServiceHelper.delete(BOS_DEVPORTAL_SHORTCUT, new QFilter[] { filter });

		// Reloads from the database after the delete, so the grid and the "appadvconap" visibility
		// reflect what actually remains.
		JSONArray appItems = listMyAppData();
		// 刷新界面
		renderApp(appItems);
		setVisible(appItems == null ? 0 : appItems.size(), "appadvconap");
	}

	/**
	 * 删除收藏的页面
	 */
	private void deleteMyPage(PageType pageType) {
		// EntityObject is not a case in the switch and is handled by the defaults set here: the
		// object grid and the "objectid" field.
		String entryKey = "bizobjectentryentity";
		String type = "object";
		switch (pageType) {
		case Page:
			entryKey = "pageentryentity";
			type = "page";
			break;

		case Report:
			entryKey = "reportentryentity";
			type = "report";
			break;
		case Parameter:
			entryKey = "parameterentryentity";
			type = "parameter";
			break;

		case LayOut:
			entryKey = "layoutentryentity";
			type = "layout";
			break;

		default:
			break;
		}

		// 获取选中行页面ID
		String id = getSelectId(entryKey, type + "id");
		// Only the current user's shortcuts with this page id match this filter.
		QFilter filter = new QFilter(BIZPAGE, "=", id);
		QFilter qUser = new QFilter("user", "=", RequestContext.get().getCurrUserId());
		// 删除收藏
		DeleteServiceHelper.delete(BOS_DEVPORTAL_SHORTCUT, new QFilter[] { filter, qUser });

		// 刷新界面
		JSONArray metaItems = listMyPageData();
		JSONArray data = getPageDataByType(metaItems, pageType);
		renderPage(data, type);

		// 移动设计器和实体是强关联的，需要一起取消收藏
		if (pageType == PageType.LayOut) {
			// Deleting a layout or an entity can change the other list as well, so both grids are
			// re-rendered from the same reload.
			JSONArray entityData = getPageDataByType(metaItems, PageType.EntityObject);
			renderPage(entityData, "object");
		} else if (pageType == PageType.EntityObject) {
			JSONArray pageData = getPageDataByType(metaItems, PageType.LayOut);
			renderPage(pageData, "layout");
		}
	}

	/**
	 * 根据选择获取主键
	 * 
	 * @param entryKey
	 *            分录标识
	 * @param idKey
	 *            分录字段标识
	 * @return id
	 */
	private String getSelectId(String entryKey, String idKey) {
		EntryGrid grid = getView().getControl(entryKey);
		// The selection is only checked for being non-empty. The value itself is read from the
		// model's current row, not from the selected-row indexes.
		int[] selRows = grid.getSelectRows();
		if (selRows == null || selRows.length < 1) {
			return null;
		}

		int index = getModel().getEntryCurrentRowIndex(entryKey);
		Object value = getModel().getValue(idKey, index);
		if (value == null) {
			return null;
		}

		// A basedata field returns a DynamicObject, so its primary key is used; plain fields are
		// converted to text.
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue().toString();
		} else {
			return value.toString();
		}
	}

	/**
	 * 获取我的页面信息
	 */
	public static JSONArray listMyPageData() {
		JSONArray array;
		String selectFields = "id,user,bizapp,bizpage";

		QFilter qUser = new QFilter("user", "=", RequestContext.get().getCurrUserId());
		// Excludes app shortcuts, whose bizpage holds a single space, leaving only page shortcuts
		// for the current user.
		QFilter qPage = new QFilter(BIZPAGE, "!=", " ");
		QFilter[] filters = new QFilter[] { qUser, qPage };
		String formSelectFields = "id,number,name,modeltype,type,basedatafield";

		String unitrelFormSelectFields = "bizapp,bizunit,form";
		String bizAppSelectFields = "id,name appname,bizcloud";
		try (DataSet dsShortCut = QueryServiceHelper.queryDataSet(BOS_DEVPORTAL_SHORTCUT, BOS_DEVPORTAL_SHORTCUT, selectFields, filters, ID_ASC);
				DataSet dsMeta = QueryServiceHelper.queryDataSet(BOS_FORMMETA, BOS_FORMMETA, formSelectFields, null, "name asc");
				DataSet dsUnitRelForm = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform", "bos_devportal_unitrelform", unitrelFormSelectFields, null, "form asc");
				DataSet dsApp = QueryServiceHelper.queryDataSet("bos_devportal_bizapp", "bos_devportal_bizapp", bizAppSelectFields, null, "name asc");) {
			// join
			DataSet ds = dsShortCut.join(dsMeta, JoinType.RIGHT).on(BIZPAGE, "id").select(new String[] { "id", "user", BIZAPP, BIZPAGE }, new String[] { NUMBER, "name", MODELTYPE, "type", BASEDATAFIELD })
					.finish().join(dsUnitRelForm, JoinType.INNER).on(BIZPAGE, "form")
					.select(new String[] { "id", "user", BIZAPP, BIZPAGE, NUMBER, "name", MODELTYPE, "type", BASEDATAFIELD }, new String[] { BIZUNIT }).finish().join(dsApp, JoinType.LEFT).on(BIZAPP, "id")
					.select(new String[] { "id", "user", BIZAPP, BIZPAGE, NUMBER, "name", MODELTYPE, "type", BASEDATAFIELD, BIZUNIT }, new String[] { Key_AppName, BIZCLOUD }).finish();
			// Closes the final joined DataSet; the four source DataSets are closed by the outer
			// try.
			try (ds) {
				array = new JSONArray();
				for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
					Row row = iter.next();
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("id", row.getString("id"));
					jsonObject.put("entityid", row.getString(BASEDATAFIELD));
					jsonObject.put("userid", row.getString("user"));
					String bizAppId = row.getString(BIZAPP);
					jsonObject.put(Key_BizAppId, bizAppId);
					// 获取应用类型和isv
					DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP, "type,isv");
					if (appObj == null) {
						continue;
					}
					String bizAppType = appObj.getString("type");
					String resIsv = appObj.getString("isv");
					jsonObject.put("apptype", bizAppType);
					jsonObject.put("isv", resIsv);
					// A page is marked as owned when its app's ISV equals the current ISV id; a
					// null ISV is never owned.
					if (resIsv != null && resIsv.equals(ISVService.getISVInfo().getId())) {
						jsonObject.put("isowner", Boolean.TRUE);
					} else {
						jsonObject.put("isowner", Boolean.FALSE);
					}
					String formId = row.getString(BIZPAGE);
					// Loads the app the form was created in, so the page can be compared below
					// with the app the shortcut points to.
					String bizOriAppId = BusinessDataServiceHelper.loadSingleFromCache(formId, BOS_FORMMETA, "bizappid").getString(BIZAPPID);
					jsonObject.put("bizpageid", formId);

					jsonObject.put(KEY_NUMBER, row.getString(NUMBER));
					String modelType = row.getString(MODELTYPE);
					String formName = "";
					// When the form metadata has no name, the full metadata is read to get one.
					// Print models are read as PrintMetadata, all other models as FormMetadata.
					if (StringUtils.isBlank(row.getString("name"))) {
						if ("PrintModel".equals(modelType)) {
							PrintMetadata printMeta = (PrintMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
							formName = printMeta.getName().getLocaleValue();
						} else {
							FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
							formName = formMeta.getName().getLocaleValue();
						}
						jsonObject.put("name", formName);
					} else {
						jsonObject.put("name", row.getString("name"));
					}

					String entityId = row.getString(BASEDATAFIELD);
					// The model type is kept when the form is its own entity, or when it is a
					// print model or a mobile bill model. Any other form is reported as
					// "PCLayout".
					if (formId.equals(entityId) || "PrintModel".equals(modelType) || "MobileBillFormModel".equals(modelType)) {
						jsonObject.put(MODELTYPE, modelType);
					} else {
						jsonObject.put(MODELTYPE, "PCLayout");
					}
					String pageType = row.getString("type");
					// The page's own type is kept only when the shortcut's app is the form's
					// original app. Pages reached from another app get devtype "1".
					if (bizAppId.equals(bizOriAppId)) {
						jsonObject.put("devtype", pageType);
					} else {
						jsonObject.put("devtype", "1");
					}
					String bizUnitId = row.getString(BIZUNIT);
					jsonObject.put("bizunitid", bizUnitId);
					jsonObject.put("bizappname", row.getString(Key_AppName));
					jsonObject.put(BIZCLOUDID, row.getString(BIZCLOUD));
					// The check ignores case. For example, "MobileBillFormModel" lowercases to a
					// string that contains "mobile", so ismobile is true.
					if (modelType.toLowerCase().indexOf("mobile") != -1) {
						jsonObject.put("ismobile", Boolean.TRUE);
					} else {
						jsonObject.put("ismobile", Boolean.FALSE);
					}
					// The unit name is added only when a unit id exists and its function packet is
					// found. Otherwise the row carries no bizunitname key.
					if (StringUtils.isNotBlank(bizUnitId)) {
						AppFunctionPacketElement functionPacket = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
						if (functionPacket != null) {
							jsonObject.put("bizunitname", functionPacket.getName().getLocaleValue());
						}
					}
					array.add(jsonObject);

				}
			}
		}
		return array;
	}

}
