/*
 * Drives a list of business-object extensions shown in the "entryentity" grid: a double-click or
 * hyperlink on a row opens the extension designer, and toolbar buttons start a simulation test, a
 * publish or a delete of the selected row. Each action opens a modal dialog or confirm box and is
 * finished in closedCallBack or confirmCallBack, which dispatch on the callback id. Between the
 * opening call and its callback, the page cache carries "formid" (and "bizappid" for deletes).
 * Existence and publish state are read with direct queries on the meta database route. After a
 * publish, a delete or a completed test, the sort field is reset to "default" and the list or tree
 * is refreshed.
 */
package kd.bos.devportal.bizobjext;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.bizobjext.DesignerDataUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.DevportalUtilProxy;
import kd.bos.devportal.util.IDevportalUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;

public class MyBizObjExtListOperatePlugin extends MyBizObjExtList implements RowClickEventListener, IConfirmCallBack, HyperLinkClickListener{

	/**
	 * Used to log errors and info for deploy, simulation and metadata-log failures.
	 */
	private static final Log log = LogFactory.getLog(MyBizObjExtListOperatePlugin.class);
	/**
	 * Key of the tree control that is rebuilt on refresh and on the "refreshCloudTree" callback.
	 */
	private static final String Key_TreeView = "treeviewap";
	private static final String BIZAPPID = "bizappid";
	/**
	 * Page-cache key: it holds the selected fid from the moment a dialog or confirm box opens
	 * until its callback reads it back.
	 */
	private static final String FORMID = "formid";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_SUCCESS = "success";
	private static final String BOS_BIZEXTMETA = "bos_bizextmeta";

	// 标准字段定义
	private static final String Key_Fid = "fid";
	private static final String Key_CardName = "cardname";
	protected static final String Key_BizAppID = "bizappid";

	/**
	 * Page-cache key whose value is passed to refreshView after a publish or a confirmed
	 * simulation test so the current tree node stays in view.
	 */
	private static final String CacheId_CurrNode = "currnode";
	/**
	 * Model field name read for the selected row; it is stored in the selection map under the
	 * lowercase key "fnumber".
	 */
	private static final String Key_Fnumber = "Fnumber";
	

	private static final String Key_TestButton = "testbutton"; 
	private static final String Key_PublishButton = "publishbutton"; 
	private static final String Key_DeleteButton = "deletebutton"; 
	private static final String KEY_SOURCE = "source";
	private static final String Key_modeltype = "modeltype";
	/**
	 * Used only in the delete confirm callback, where it removes the page after the bos_bizextmeta
	 * record has been deleted.
	 */
	private IDevportalUtil devportalUtil = new DevportalUtilProxy();
	private static final String PAGETYPE = "PAGE_TYPE";
	private static final String BOS_FORMMETA = "bos_formmeta";

	@Override
	public void initialize() {
		super.initialize();

	}

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three action buttons are handled in click(); the grid's row clicks and hyperlinks
        // are handled by this plugin as well.
        addClickListeners(new String[] { Key_TestButton,Key_PublishButton,Key_DeleteButton });
        addItemClickListeners(new String[] { "toolbarap" });
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        grid.addRowClickListener(this);
        addClickListeners(new String[] { "btnok" });
        grid.addHyperClickListener(this);

    }
	
	/**
     * 实体双击事件
     */
	public void entryRowDoubleClick(RowClickEvent evt) {
		// With no row selected the map is empty, so the designer check runs with a null fid.
		gotoPageDesinger(getSelectFormIdAndFnumber());
	}

	/**
	 * Uses whether a t_meta_formdesign row exists for the fid to choose between opening the
	 * extension designer and the creation dialog.
	 */
	private void gotoPageDesinger(Map<String, String> map) {

		String fid = map.get(Key_Fid);

		String bill = isBillExitsByFappId(fid);
		if(bill !=null){
			String fnumber = "bos_bizobjext";
			// The designer is opened with the fixed number "bos_bizobjext", not with the fnumber
			// value from the map.
			DevportalUtil.gotoExtPageDesinger(getView(), fid, fnumber);
		}else{
			// 创建
			createExtBill(fid);
		}
	}


	/**
	 * Opens the "bos_bizobjext_updatetip" modal; its result comes back as "createExtBillCallBack",
	 * which reads the fid cached here.
	 */
	private void createExtBill(String fid) {
		this.getPageCache().put("formid", fid);
		
		String source = fid;

		JSONArray pageArray = new JSONArray();

		// The dialog takes its source as a JSON array holding the one fid, e.g. fid "A1" gives the
		// text ["A1"].
		pageArray.add(source);
		 
		this.getPageCache().put("formid", fid);
		
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_bizobjext_updatetip");
		parameter.setCustomParam("source", pageArray.toJSONString());
		parameter.setCustomParam("type", "page");
		parameter.setCloseCallBack(new CloseCallBack(this, "createExtBillCallBack"));
		
		getView().showForm(parameter);
	}
	
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	public void entryRowClick(RowClickEvent evt) {
	
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		// The existence check comes before the switch on the button key, so it applies to every
		// clicked control.
		Map<String, Object> map = getSelectFidAndName();
		String formId = (String) map.get(Key_Fid);
		
		
		String bill = isBillExitsByFappId(formId);
		// With no form-design row, any of the buttons opens the creation dialog instead of its own
		// action.
		if(bill==null || "".equals(bill)){
			createExtBill(formId);
			return;
		}
			

		String key = ((Control) evt.getSource()).getKey();
		// Keys with no case, such as "btnok", do nothing here after the check above.
		switch (key) {
		case Key_TestButton:
			simulationTest();
			break;
		case Key_PublishButton:
			publicBill();
			break;
		case Key_DeleteButton:
			deleteCard();
			break;
		}
		
	}

	/**
	 * Opens the publish-tip modal; handlePublicBillCallBack deploys the cached fid only if the
	 * dialog returns "ok".
	 */
	private void publicBill(){
		Map<String, Object> map = getSelectFidAndName();
		String formId = (String) map.get(Key_Fid);
		String source = formId;

		JSONArray pageArray = new JSONArray();

		pageArray.add(source);
		this.getPageCache().put("formid", formId);
				
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_bizobjext_publishtip");
		parameter.setCustomParam("source", pageArray.toJSONString());
		parameter.setCustomParam("type", "page");
		parameter.setCloseCallBack(new CloseCallBack(this, "publicBillCallBack"));
		
		getView().showForm(parameter);
	
	}
	/**
	 * Opens the "bos_ext_simulation_test" modal with the fid, name and model type of the current
	 * row; its "ok" result leads to handleSimulationTestCallBack.
	 */
	private void simulationTest() {
		Map<String, Object> map = getSelectFidAndName();
		String formId = (String) map.get(Key_Fid);
		String formName = (String) map.get(Key_CardName);
		
		String source = formId;

		JSONArray pageArray = new JSONArray();

		pageArray.add(source);
		this.getPageCache().put("formid", formId);
		// Returns null when no row is selected.
		String modeltype = getSelectModelType();
				
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_ext_simulation_test");
		parameter.setCustomParam("source", pageArray.toJSONString());
		parameter.setCustomParam("type", "page");
		parameter.setCustomParam("formId", formId);
		parameter.setCustomParam("formName", formName);
		parameter.setCustomParam(Key_modeltype, modeltype);
		parameter.setCloseCallBack(new CloseCallBack(this, "simulationTestCallBack"));
		
		getView().showForm(parameter);
	}
	
	/**
	 * Order of guards: a row whose fispublished value is "1" (any case) cannot be deleted; then a
	 * blank fid is refused; only then is the user asked to confirm.
	 */
	private void deleteCard() {
		Map<String, Object> map = getSelectFidAndName();
		String fid = (String) map.get(Key_Fid);
		String isPublishedByFid =getIsPublishedByFid(fid);
		if("1".equalsIgnoreCase(isPublishedByFid)){
			getView().showErrorNotification(ResManager.loadKDString("该业务对象已经发布过，不可删除。","MyBizObjExtListOperatePlugin_1","bos-devportal-plugin",new Object[0]));
			return;
		}

		if (StringUtils.isBlank(map.get(Key_Fid))) {
			getView().showTipNotification(ResManager.loadKDString("请先选择单据。","MyBizObjExtListOperatePlugin_2","bos-devportal-plugin",new Object[0]));
			return;
		}

		deletePageConfirm(map);
	}

	/**
	 * Handles only Donothing operations; any other operation source passes through after the base
	 * class.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		if (args.getSource() instanceof Donothing) {
			Donothing op = (Donothing) args.getSource();
			String key = op.getOperateKey();
			switch (key) {
			case "refresh":
				// The tree is rebuilt from the root before the sort is reset to default.
				TreeNode rootNode = buildTreeNodes(null);
				sortOrderChangeToDefault();
				// With an empty root, neither the tree control nor the view is updated.
				if (rootNode.getChildren() == null || rootNode.getChildren().size() == 0)
					return;

				TreeView tView = (TreeView) this.getControl(Key_TreeView);

				tView.updateNode(rootNode);

				// After a refresh the view and target mark go back to node "0".
				refreshView("0", "", "");
				markTargetPage("0", "");

				break;
			case "exportobj":
                // Returns at once, since the export modal takes over and its result arrives as
                // "exportConfirm".
                gotoExportView();
                return;
			default:
				break;
			}
		}
	}

	public void itemClick(ItemClickEvent evt) {

	}
	
	private void gotoExportView() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_bizobj_export");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "exportConfirm"));
        this.getView().showForm(showParameter);
    }

	private String getSelectAppId() {
		return getSelectId();
	}
	
	/**
	 * The selection array only tests whether any row is selected; the value read is from the
	 * model's current row index, not from selRows.
	 */
	private String getSelectId(){
		String entryEntityKey = "entryentity";
		EntryGrid grid = (EntryGrid) this.getView().getControl(entryEntityKey);
		int[] selRows = grid.getSelectRows();
		if(selRows ==null || selRows.length < 1)
			return null;
		
		int index = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
		
		Object value = this.getModel().getValue(Key_Fid, index); 
		if(value == null)
			return null;
		
		// The fid field may hold a referenced object, in which case its primary key is returned as
		// text.
		if (value instanceof DynamicObject) {
			return ((DynamicObject)value).getPkValue().toString();
		}
		return value.toString();
	}

	/**
	 * Dispatches closed dialogs by action id; unknown ids are ignored.
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		if ("cloudWindowClose".equals(e.getActionId())) {
			refreshView();
		} else if ("viewcallback".equals(e.getActionId())) {
			
			handleViewCallback(e);
			
		} else if ("appinstallcallback".equals(e.getActionId())) {
			refreshView();
		} else if ("entranceAppWindowClose".equals(e.getActionId())) {
			refreshView();
		} else if ("refreshCloudTree".equals(e.getActionId())) {
			// The success notice depends on the returned "msg", but the tree is rebuilt whether or
			// not data came back.
			if (e.getReturnData() != null) {
				JSONObject message = (JSONObject) e.getReturnData();
				String msg = message.getString("msg");
				if ("success".equals(msg)) {
					getView().showSuccessNotification(ResManager.loadKDString("操作成功。","MyBizObjExtListOperatePlugin_3","bos-devportal-plugin",new Object[0]));
				}
			}
			TreeNode rootNode = buildTreeNodes(null);
			TreeView tView = (TreeView) this.getControl(Key_TreeView);
			tView.updateNode(rootNode);
		} else if ("publicBillCallBack".equals(e.getActionId())) {
			
			handlePublicBillCallBack(e);
			
		} else if ("simulationTestCallBack".equals(e.getActionId())) {
			
			
			handleSimulationTestCallBack(e);
			
		}else if ("simulationTestOKCallBack".equals(e.getActionId())) {
			handlesimulationTestOKCallBack(e);
		}else if ("createExtBillCallBack".equals(e.getActionId())) {
			handleCreateExtBillCallBack(e);
		}
	}

	/**
	 * When the cached "currview" is "1", selects the first grid row whose "cardid" equals the
	 * returned bizappid and stops there; no match leaves the selection as it was.
	 */
	private void handleViewCallback(ClosedCallBackEvent e) {
		DynamicObjectCollection entryEntity;
		EntryGrid grid;
		if(e.getReturnData() !=null) {
			String currView = this.getPageCache().get("currview");
			String bizappId = ((JSONObject)e.getReturnData()).getString(BIZAPPID);
			if("1".equals(currView)) {
				entryEntity =     this.getModel().getEntryEntity( "entryentity" );
				grid = (EntryGrid)(this.getControl("entryentity")); 
				for(int i=0;i<entryEntity.size();i++) {
					DynamicObject info =entryEntity.get(i);
					if(bizappId.equals(info.getString("cardid"))) {
						grid.selectRows(i, true);
						return;
					}
				}
				
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Only the delete confirm box is handled here; other confirm results go only to the base
		// class.
		if ("pageDeleteCallBack".equals(e.getCallBackId())) {

			handlePageDeleteConfirmCallBack(e);
		}
	}

	
	/**
	 * Caches the fid and bizappid for handlePageDeleteConfirmCallBack, then shows a Yes/No box
	 * naming the page.
	 */
	private void deletePageConfirm(Map<String, Object> map) {
		String formId = (String)map.get(Key_Fid);
		String formName = (String) map.get(Key_CardName);
		
		String source = formId;

		JSONArray pageArray = new JSONArray();

		pageArray.add(source);
		this.getPageCache().put(FORMID, formId);
		
		String bizAppId = (String) map.get(Key_BizAppID);
		this.getPageCache().put(BIZAPPID, bizAppId);
		
		getView().showConfirm(
				String.format(ResManager.loadKDString("确定删除页面: %s 吗？","MyBizObjExtListOperatePlugin_4","bos-devportal-plugin",new Object[0]), formName),
				MessageBoxOptions.YesNo, new ConfirmCallBackListener(
						"pageDeleteCallBack"));
	}
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// Uses the same path as a row double-click.
		gotoPageDesinger(getSelectFormIdAndFnumber());
	}
	
	/**
	 * 删除页面
	 * @param formId 页面标识
	 * @return 删除结果
	 */
	public Map<String, Object> deletePage(String formId) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// Exactly one id is deleted from the bos_bizextmeta entity type.
			Object[] ids = new Object[] { formId };
			IDataEntityType type = EntityMetadataCache
					.getDataEntityType(BOS_BIZEXTMETA);
			DeleteServiceHelper.delete(type, ids);
			
		} catch (Exception e) {
			result.put(KEY_MESSAGE, e.getMessage());
			return result;
		}
		result.put(KEY_SUCCESS, ResManager.loadKDString("删除成功。","MyBizObjExtListOperatePlugin_5","bos-devportal-plugin",new Object[0]));
		
		return result;
	}

	/**
	 * 获取选中行的 fid、页面名称和应用ID
	 */
	private Map<String, Object> getSelectFidAndName() {
		String entryEntityKey = "entryentity";
		EntryGrid grid = (EntryGrid) this.getView().getControl(entryEntityKey);
		int[] selRows = grid.getSelectRows();
		Map<String, Object> map = new HashMap<>();
		// As in getSelectId, values come from the current row index rather than from the selected
		// rows.
		if (selRows == null || selRows.length < 1)
			return map;

		int index = this.getModel().getEntryCurrentRowIndex(entryEntityKey);

		Object fid = this.getModel().getValue(Key_Fid, index);
		map.put(Key_Fid,fid);
		
		Object name = this.getModel().getValue(Key_CardName, index);
		map.put(Key_CardName,name);
		
		Object bizappid = this.getModel().getValue(Key_BizAppID, index);
		map.put(Key_BizAppID,bizappid);

		return  map;
	}


	/**
	 * Both values are cast to String, unlike getSelectFidAndName, which keeps the raw objects.
	 */
	private Map<String, String> getSelectFormIdAndFnumber() {
		String entryEntityKey = "entryentity";
		EntryGrid grid = (EntryGrid) this.getView().getControl(entryEntityKey);
		int[] selRows = grid.getSelectRows();
		Map<String, String> map = new HashMap<>();
		if (selRows == null || selRows.length < 1)
			return map;

		int index = this.getModel().getEntryCurrentRowIndex(entryEntityKey);

		String fid = (String) this.getModel().getValue(Key_Fid, index);
		String fnumber = (String) this.getModel().getValue(Key_Fnumber, index);
		map.put(Key_Fid,fid);
		map.put("fnumber",fnumber);
		return  map;
	}

	/*
	 * 删除页面确认的回调函数
	 */
	private void handlePageDeleteConfirmCallBack(MessageBoxClosedEvent event) {
		if (event == null
				|| !"yes".equalsIgnoreCase(String.valueOf(event.getResult())))
			return;
		// The fid is removed from the cache once read, so a second callback would not find it; the
		// bizappid stays cached.
		String formId = this.getPageCache().get(FORMID);
		this.getPageCache().remove(FORMID);

		Map<String, Object> result = deletePage(formId);
		if (result != null) {
			// For deletePage's own result the Boolean cast is never reached: a failure map has a
			// message but no success key, so the null test short-circuits and the error is shown.
			if (result.get(KEY_MESSAGE) != null) {
				if (result.get(KEY_SUCCESS) == null
						|| !(Boolean) result.get(KEY_SUCCESS)) {
					getView().showErrorNotification(
							result.get(KEY_MESSAGE).toString());
					return;
				}
			}
		}

		// 调用devportalUtil的删除单据逻辑
		String bizAppId = this.getPageCache().get(BIZAPPID);

		// The app's dev type is needed by devportalUtil.deletePage along with the business unit id
		// looked up from the fid.
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(
				bizAppId, false);
		String type = appMeta.getDevType();
		String bizUnitId = getBizUnitIdByFid(formId);
		// Pages are always deleted here as non-collection pages.
		boolean isCollection = false;
		// The page-delete log is written before the second delete; a failure to log is only
		// recorded in the error log and does not stop the delete.
		writeLog(formId, null, MetaLogType.PageDelete);

		Map<String, Object> deletedResult = devportalUtil.deletePage(formId,
				bizUnitId, isCollection, bizAppId, type, PAGETYPE, BOS_FORMMETA);

		if (deletedResult != null) {
			if (deletedResult.get(KEY_MESSAGE) != null) {
				if (deletedResult.get(KEY_SUCCESS) == null
						|| !(Boolean) deletedResult.get(KEY_SUCCESS)) {
					getView().showErrorNotification(
							deletedResult.get(KEY_MESSAGE).toString());
					return;
				}
			}
		}
		// The sort is reset before the refresh so the list is rebuilt in default order.
		String orderby = (String) this.getModel().getValue("orderbyfield");
		if(!"default".equals(orderby)) {
			this.getModel().setValue("orderbyfield", "default");
		}
		// If the app still has an extension row, only the selected node is refreshed; otherwise
		// the tree and cards are rebuilt from scratch.
		String isHaveBill = isHaveBillByFappId(bizAppId);
		if(isHaveBill !=null) {
			super.refreshSelectedNodeData();
		}else {
			refreshTreeAndCard("");
		}
		getView().showSuccessNotification(ResManager.loadKDString("删除成功。","MyBizObjExtListOperatePlugin_5","bos-devportal-plugin",new Object[0]),
				1000);
		
	}
	
	/**
	 * Returns the business unit id from the first matching t_meta_bizunitrelform row, or null when
	 * there is none.
	 */
	private String getBizUnitIdByFid(String fid) {
		String sql = "SELECT fbizunitid FROM t_meta_bizunitrelform where fid = ?";
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fid",java.sql.Types.VARCHAR, fid);
		
		ResultSetHandler<String> action = new ResultSetHandler<String>() {
			public String handle(ResultSet rs) throws Exception {
				if (rs.next()) {
					return rs.getString(1);
				}
				return null;
			}
		};
		return DB.query(DBRoute.meta, sql, params, action);
	}
	
	
	/**
	 * Each log entry gets a fresh global id; any error is logged and swallowed so callers carry
	 * on.
	 */
	private void writeLog(String formId,String formNumber, MetaLogType type) {
		try{
			long fid = DB.genGlobalLongId();
			MetadataLogService logService =  (MetadataLogService)ServiceFactory.getService(MetadataLogService.class);
			logService.addMetaLog(formId,formNumber,type.getValue(),fid,MetaType.Form.getValue());
		}catch (Exception e) {
			log.error(ResManager.loadKDString("保存元数据日志失败，err：","MyBizObjExtListOperatePlugin_6","bos-devportal-plugin",new Object[0]) + ExceptionUtils.getExceptionStackTraceMessage(e));
			return;
		}

	}
	
	/**
	 * Runs only when the dialog returns a map whose "btnok" is "ok"; closing it any other way
	 * changes nothing.
	 */
	private void handlePublicBillCallBack(ClosedCallBackEvent event) {
		Map<String, Object> map = (Map<String, Object>) event.getReturnData();
		if (map != null) {
			Object btnok = map.get("btnok");
			if ("ok".equals(btnok)) {

				String formId = this.getPageCache().get("formid");
				
				try {
					// Deploy comes before clearing the cached extension, so the cache is cleared
					// only after the deploy returns.
					DesignerDataUtil.extDeploy(formId);
					DesignerDataUtil.clearBizExtCache(formId);
				} catch (Exception e) {
					String errMess = String.format(ResManager.loadKDString("数据库更新为已发布状态失败：%s","MyBizObjExtListOperatePlugin_7","bos-devportal-plugin",new Object[0]), e.getMessage());
					
					log.info(errMess);
					
					getView().showErrorNotification(errMess);
					return;
				}
				// This success notice is shown only when the deploy above did not throw,
				// because the catch returns.
				getView().showSuccessNotification(ResManager.loadKDString("发布成功。","MyBizObjExtListOperatePlugin_8","bos-devportal-plugin",new Object[0]),
						1000);

			  	// The view is refreshed at the cached current node after the sort reset.
			  	String currNodeId = this.getPageCache().get(CacheId_CurrNode);

			  	String orderby = (String) this.getModel().getValue("orderbyfield");
				if(!"default".equals(orderby)) {
					this.getModel().setValue("orderbyfield", "default");
				}
				refreshView(currNodeId, "", "");
			}
		}
	}
	
	/**
	 * Builds the test-view parameters from the dialog's returned fid and layout, and opens the
	 * test form only if building them did not throw.
	 */
	private void handleSimulationTestCallBack(ClosedCallBackEvent event) {
		Map<String, Object> map = (Map<String, Object>) event.getReturnData();
		if (map != null) {
			Object btnok = map.get("btnok");
			if ("ok".equals(btnok)) {
				FormShowParameter showParameter = new FormShowParameter();
				boolean isShowForm = true;
				try {
					String fid = (String) map.get("formId");
					String layouttype = (String) map.get("layouttypecombo");
					// A "form" layout (any case) is passed as an empty layout type.
					if("form".equalsIgnoreCase(layouttype)){
						layouttype="";
					}
					// The test view is always built with the "zh_CN" locale.
					showParameter = DesignerDataUtil.createTestViewShowParameter(fid, layouttype, "zh_CN");
					// Closing the test view routes back as "simulationTestOKCallBack".
					showParameter.setCloseCallBack(new CloseCallBack(this, "simulationTestOKCallBack"));
				} catch (Exception e) {
					isShowForm = false;
					String errMess = String.format(ResManager.loadKDString("调起模拟测试页面失败：%s","MyBizObjExtListOperatePlugin_9","bos-devportal-plugin",new Object[0]), e.getMessage());
					log.info(errMess);
					getView().showErrorNotification(errMess);
				}
				
				if(isShowForm){
					this.getView().showForm(showParameter);
				}
			}
			
		}
	}
	
	/**
	 * The return data is turned into text and parsed back, so only data whose text form is JSON
	 * yields a usable object.
	 */
	private void handlesimulationTestOKCallBack(ClosedCallBackEvent event) {
	  	if(event.getReturnData() == null) {
	  		return;
	  	}
		JSONObject jsonObject = (JSONObject)JSONObject.parse(String.valueOf(event.getReturnData()));
		log.info("=========handlesimulationTestOKCallBack--mapData:========"+event.getReturnData().toString());
		if (jsonObject != null) {
			
			Object btnok = jsonObject.get("btnok");
			// An "ok" result resets the sort and refreshes the view at the cached current node, as
			// after a publish.
			if ("ok".equals(btnok)) {
				String currNodeId = this.getPageCache().get(CacheId_CurrNode);
				log.info("=========handlesimulationTestOKCallBack--currNodeId:========"+currNodeId);
				String orderby = (String) this.getModel().getValue("orderbyfield");
				if(!"default".equals(orderby)) {
					this.getModel().setValue("orderbyfield", "default");
				}
				refreshView(currNodeId, "", "");
			}
			
		}
	}
	
	/**
	 * Reads the model type of the current row, or returns null when no row is selected.
	 */
	private String getSelectModelType(){
		String entryEntityKey = "entryentity";
		EntryGrid grid = (EntryGrid) this.getView().getControl(entryEntityKey);
		int[] selRows = grid.getSelectRows();
		if(selRows ==null || selRows.length < 1)
			return null;
		
		int index = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
		
		String modeltype = (String) this.getModel().getValue(Key_modeltype, index); 
		
		return modeltype;
	}
	
	/**
	 * Returns the fispublished text of the first matching t_meta_bizobj_ext row, or null when
	 * there is none; deleteCard compares it with "1".
	 */
	public String getIsPublishedByFid(String fid){
		String sql = "SELECT fispublished FROM t_meta_bizobj_ext where fid = ?";
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fid",java.sql.Types.VARCHAR, fid);
		ResultSetHandler<String> action = new ResultSetHandler<String>() {
			public String handle(ResultSet rs) throws Exception {
				if (rs.next()) {
					return rs.getString(1);
				}
				return null;
			}
		};
		return DB.query(DBRoute.meta, sql, params, action);
	}
	
	/**
	 * Looks up by app id and returns the fid of the first extension row found, or null when the
	 * app has none left.
	 */
	public String isHaveBillByFappId(String fappId){
		String sql = "SELECT fid FROM t_meta_bizobj_ext where fappId = ?";
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fappId",java.sql.Types.VARCHAR, fappId);
		ResultSetHandler<String> action = new ResultSetHandler<String>() {
			public String handle(ResultSet rs) throws Exception {
				if (rs.next()) {
					return rs.getString(1);
				}
				return null;
			}
		};
		return DB.query(DBRoute.meta, sql, params, action);
	}
	
	/**
	 * Despite its name, queries t_meta_formdesign by fid; a non-null result means a design record
	 * exists for the selected page.
	 */
	public String isBillExitsByFappId(String fid){
		String sql = "SELECT fid FROM t_meta_formdesign where fid = ?";
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fid",java.sql.Types.VARCHAR, fid);
		ResultSetHandler<String> action = new ResultSetHandler<String>() {
			public String handle(ResultSet rs) throws Exception {
				if (rs.next()) {
					return rs.getString(1);
				}
				return null;
			}
		};
		return DB.query(DBRoute.meta, sql, params, action);
	}
	
	/**
	 * Runs only when the creation dialog returns "ok"; it reloads the cached fid and reports
	 * success or the error message.
	 */
	private void handleCreateExtBillCallBack(ClosedCallBackEvent event) {
		Map<String, Object> map = (Map<String, Object>) event.getReturnData();
		if (map != null) {
			
			Object btnok = map.get("btnok");
			if ("ok".equals(btnok)) {

				String formId = this.getPageCache().get("formid");
				
				try {
					// reloadForm is not shown here; any exception it throws is reported to the
					// user, and the success notice below is skipped.
					reloadForm(formId);
				} catch (Exception e) {
					String errMess = String.format(ResManager.loadKDString("重新加载失败：%s","MyBizObjExtListOperatePlugin_11","bos-devportal-plugin",new Object[0]), e.getMessage());
					
					log.info(errMess);
					
					getView().showErrorNotification(errMess);
					return;
				}
				getView().showSuccessNotification(ResManager.loadKDString("重新加载成功。","MyBizObjExtListOperatePlugin_10","bos-devportal-plugin",new Object[0]),
						1000);

			  	// The cached current node is read but the value is not used.
			  	this.getPageCache().get(CacheId_CurrNode);

			  	// Unlike the publish callback, no refreshView follows this sort reset.
			  	String orderby = (String) this.getModel().getValue("orderbyfield");
				if(!"default".equals(orderby)) {
					this.getModel().setValue("orderbyfield", "default");
				}
			}
		}
	}

	
}
