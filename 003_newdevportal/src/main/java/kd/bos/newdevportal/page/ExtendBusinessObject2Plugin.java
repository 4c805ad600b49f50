/*
 * Drives a dialog that creates an extension page for an existing form. On creation it fills the
 * name, a derived number, the app name and the function group from custom params and cached
 * lookups. The target app id and group id go into the page cache, and the group can be changed
 * through a modal picker whose close callback rewrites the same cache key. Clicking OK checks that
 * the source form may be extended and has not been extended yet, then validates name and number.
 * It then saves blank page metadata plus a group-to-form link inside transactions and hands a
 * result map back to the parent view before closing.
 */
package kd.bos.newdevportal.page;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.devportal.util.PageBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class ExtendBusinessObject2Plugin extends AbstractFormPlugin {
	private static final String OK = "ok";
	private static final String ID = "id";
	private static final String BTN_LAST = "last";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String APP = "app";
	private static final String TYPE = "type";
	private static final String FUN_GROUP = "fungroup";
	private static final String DESC = "desc";
	private static final String FORM_ID = "formid";
	/**
	 * Page-cache key for the chosen function group id; written by afterCreateNewData and
	 * closedCallBack, read by confirm, because the field itself only holds the group's name.
	 */
	private static final String BIZ_FUN_UNIT_ID = "bizFunUnitId";
	private static final String KEY_SUCCESS = "success";
	private static final String KEY_ERRORS = "errors";
	private static final String KEY_MESSAGE = "message";
	private static final String PAGE_TYPE = "pageType";
	/**
	 * Custom param carrying an explicit extension app id; when present it takes precedence over
	 * the getExtBizAppId lookup.
	 */
	private static final String KEY_BIZ_EXT_APP_ID = "bizExtAppId";
	// 功能分组返回
	private static final String FUN_GROUP_INFO_CALL_BACK = "funGroupInfoCallBack";
	
	/**
	 * Resource project passed to every ResManager.loadKDString call in this class.
	 */
	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

	private static final Log LOGGER = LogFactory.getLog(ExtendBusinessObject2Plugin.class);

	@Override
	public void registerListener(EventObject e) {
		// click dispatches only on these three keys.
		addClickListeners(OK, FUN_GROUP, BTN_LAST);
	}

	/**
	 * Reads the caller's custom params, resolves the target app and the source form's group, and
	 * writes all initial field values; the cached app and group ids are what confirm later relies
	 * on.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String name = (String) showParameter.getCustomParam(NAME);
		String number = (String) showParameter.getCustomParam(NUMBER);
		String formId = (String) showParameter.getCustomParam("parentId");
		String bizAppId = (String) showParameter.getCustomParam(APP);
		String extAppId = (String) showParameter.getCustomParam(KEY_BIZ_EXT_APP_ID);
		String app = "";
		// An explicit extension app id wins; otherwise the original app id is mapped to its
		// extension app, or kept unchanged when none exists.
		if (StringUtils.isNotBlank(extAppId)) {
			app = extAppId;
		}else{
			app = getExtBizAppId(bizAppId);
		}
		// Cached so confirm uses exactly the app id resolved here instead of recomputing it.
		this.getPageCache().put("bizAppId_cache",app);
		// The number is derived in three passes: extended number, then the "_ext" form suffix,
		// then ISV normalization (the same call propertyChanged applies to user edits).
		String formDefaultNumber = AppUtils.autoExtendedNumber(number);
		formDefaultNumber = DevportalUtil.autoFormNumber(formDefaultNumber,"_ext");
		formDefaultNumber = DevportalUtil.autoIsvNumber(formDefaultNumber);
		getModel().setValue(NAME, name);
		getModel().setValue(NUMBER, formDefaultNumber);
		// 业务应用名称
		QFilter[] qFilter = new QFilter[] { new QFilter(ID, "=", app) };
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "name", qFilter);
		// Expects the app id to resolve to at least one record; the name of the first loaded
		// record is shown in the APP field.
		DynamicObject appInfo = (DynamicObject) new ArrayList(map.values()).get(0);
		getModel().setValue(APP, appInfo.get("name").toString());
		// Finds the group the source form is linked to in the same unit-to-form table that
		// createBlankModel writes for the new page.
		QFilter[] qFilters = new QFilter[] { new QFilter("form", "=", formId) };
		Map<Object, DynamicObject> mapUnit = BusinessDataServiceHelper
				.loadFromCache("bos_devportal_unitrelform", "bizunit", qFilters);
		DynamicObject unitInfo = (DynamicObject) new ArrayList(mapUnit.values()).get(0);
		String bizUnitId = String.valueOf(unitInfo.get("bizunit"));
		String bizUnitName = "";
		try {
			// Name lookup uses the original app id from the params, not the resolved extension
			// app.
			bizUnitName = DevportalUtil.getBizUnitNameById(bizAppId, bizUnitId);
		} catch (NullPointerException exception) {
			// 查不到该功能分组时，取首页功能分组
			JSONArray array = DevportalUtil.getUnitListData(bizAppId);
			// With no groups at all the method returns here, leaving the group field, the cached
			// group id and the page-type captions unset.
			if (array.isEmpty()) {
				return;
			}
			// Falls back to the group whose localized name equals the home-page label; if several
			// match, the last one wins, and if none match the id stays the source form's group
			// with an empty name.
			for (int i = 0; i < array.size(); i++) {
				if (ResManager
						.loadKDString("首页", "ExtendBusinessObject2Plugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])
						.equals(((Map) array.get(i)).get(NAME))) {
					bizUnitId = (String) ((Map) array.get(i)).get(ID);
					bizUnitName = ResManager.loadKDString("首页", "ExtendBusinessObject2Plugin_0",
							BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
				}

			}
		}
		getModel().setValue(FUN_GROUP, bizUnitName);
		// 保存功能分组的ID
		this.getView().getPageCache().put(BIZ_FUN_UNIT_ID, bizUnitId);

		// Captions are adjusted last, after all field values are in place.
		setPageTypeField();
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (FUN_GROUP.equals(key)) {
			// The picker is scoped to the original app id from the params, not the cached
			// extension app id.
			String appId = (String) this.getView().getFormShowParameter().getCustomParam(APP);
			getFunctionUnit(appId);
		} else if (OK.equals(key)) {
			confirm();
		} else if (BTN_LAST.equals(key)) {
			// 返回页面“上一步”
			this.getView().returnDataToParent(BTN_LAST);
			this.getView().close();
		}
	}

	/**
	 * Gatekeeper for the OK button: runs the two extension checks against the source form and only
	 * then calls saveFormAndBindForm.
	 */
	private void confirm() {
		// 获取要进行扩展的业务应用id
		String extBizAppId = this.getPageCache().get("bizAppId_cache");

		//获取选择的功能分组的ID
		String oriBizUnitId = this.getView().getPageCache().get(BIZ_FUN_UNIT_ID);

		String oriFormId = (String) this.getView().getFormShowParameter().getCustomParam("parentId");
		String modelType = (String) this.getView().getFormShowParameter().getCustomParam(TYPE);
		// 查询原页面对象中是否允许被扩展
		DynamicObject oriForm = BusinessDataServiceHelper.loadSingleFromCache(oriFormId, "bos_formmeta", "isextended");
		// A source form with no metadata record is treated as extendable.
		boolean isExtended = oriForm == null ? true : oriForm.getBoolean("isextended");
		if (!isExtended) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("本页面不允许被扩展。", "ExtendBusinessObject2Plugin_1",
							BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
			return;
		}

		// 查询原页面已扩展的数量，已扩展过则提示只允许扩展1次
		String count = DevportalUtil.getParallelExtCountByIsv(oriFormId, "bos_formmeta", "parentid");
		// The count comes back as a string; anything other than "0", including null, blocks
		// creation.
		if (!"0".equals(count)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("该页面只允许扩展1次。", "ExtendBusinessObject2Plugin_2",
							BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
			return;
		}
		saveFormAndBindForm(oriBizUnitId, extBizAppId, oriFormId, modelType);
	}
	
	/**
	 * Maps an app id to the fid of a t_meta_bizapp row whose fmasterid equals it. The handler
	 * keeps overwriting, so with several rows the last one read wins. With no row or a blank value
	 * the input id is returned unchanged, and any query failure is rethrown as a KDException.
	 */
	public String getExtBizAppId(String id){	
		String extBizAppId = "";
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fmasterid", 12, id);
		String sql = "select fid from t_meta_bizapp where fmasterid=?";
		try {
			extBizAppId = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<String>() {
				@Override
				public String handle(ResultSet rs) throws SQLException {
					String extBizAppId = "";
					while (rs.next()){
						extBizAppId = rs.getString(1);
					}
					return extBizAppId;
				}
			});
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL, new Object[] {});
		}
		if (StringUtils.isBlank(extBizAppId)){
			extBizAppId = id;
		}
		return extBizAppId;
	}

	/**
	 * Validates the entered name and number, creates the page, and reports the outcome to the
	 * parent view.
	 */
	private void saveFormAndBindForm(String oriUnitId, String extBizAppId, String oriFormId, String modelType) {
		String extPageNumber = (String) getModel().getValue(NUMBER);
		ILocaleString extPageName = (ILocaleString) getModel().getValue(NAME);
		// The created page uses this ISV-normalized number, while validation below checks the
		// number as stored in the model.
		extPageNumber = DevportalUtil.autoIsvNumber(extPageNumber);

		ILocaleString name = (ILocaleString) getModel().getValue(NAME);
		String number = (String) getModel().getValue(NUMBER);

		StringBuilder errorMsg = PageBuilder.validateNameAndNumber(number, name, false);
		if (StringUtils.isNotBlank(errorMsg)) {
			this.getView().showTipNotification(errorMsg.toString());
			return;
		}
		// Clears the model's changed flag before the view is closed below.
		this.getModel().setDataChanged(false);
		// The cloud id is only used in the success payload.
		String bizcloudId = AppMetaServiceHelper.loadAppMetadataFromCacheById(extBizAppId, false).getBizCloudID();

		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String formId = (String) showParameter.getCustomParam(FORM_ID);
		
		// 传入的页面类型
		String pageType = (String) showParameter.getCustomParam(PAGE_TYPE);
		
		Map<String, Object> messageMap = new HashMap<String, Object>(16);
		String entityId = "";
		String bizpageId = "";
		try (TXHandle tx = TX.required("mdl_ExtendBusinessObject2Plugin_saveFormAndBindForm")) {
			// The same entityId param is also read again inside createBlankModel; here it becomes
			// the srcBizObjId value.
			entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
			bizpageId = createBlankModel(oriUnitId, extBizAppId, oriFormId, entityId, modelType, extPageName,
					extPageNumber, messageMap);
		} catch (Exception e) {
			LOGGER.error(e);
			messageMap.put(KEY_SUCCESS, Boolean.FALSE);
			messageMap.put(KEY_MESSAGE, ResManager.loadKDString("创建失败。", "ExtendBusinessObject2Plugin_5",
					BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
		}
		// 创建失败，返回错误信息
		if (messageMap.get(KEY_MESSAGE) != null) {
			// Both branches return app, group and page ids; on success they are also nested with
			// the cloud id under "data".
			messageMap.put("bizappid", extBizAppId);
			messageMap.put("bizunitid", oriUnitId);
			messageMap.put("bizpageid", bizpageId);
			this.getView().returnDataToParent(messageMap);
			this.getView().close();
		} else {
			// 创建成功，关闭弹窗
			messageMap.put("bizappid", extBizAppId);
			messageMap.put("bizunitid", oriUnitId);
			messageMap.put("bizpageid", bizpageId);
			messageMap.put(KEY_SUCCESS, Boolean.TRUE);
			messageMap.put(KEY_MESSAGE,
					ResManager.loadKDString("创建成功。", "ExtendBusinessObject2Plugin_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
			JSONObject arg = new JSONObject();
			arg.put("bizcloudid", bizcloudId);
			arg.put("bizappid", extBizAppId);
			arg.put("bizunitid", oriUnitId);
			arg.put("bizpageid", bizpageId);
			messageMap.put("data", arg);
			this.getView().returnDataToParent(messageMap);
			this.getView().close();
		}
	}

	/**
	 * 创建空白页面的业务元数据模型
	 */
	private String createBlankModel(String oriUnitId, String extBizAppId, String oriFormId, String oriEntityId,
			String modelType, ILocaleString extPageName, String extPageNumber, Map<String, Object> message) {
		// Assembles the input map for MetaDataUtil.createBlankModel; the page number travels under
		// the key "id", and devType is fixed to "2".
		Map<String, Object> map = new HashMap<>(16);
		// 应用
		map.put("bizappid", extBizAppId);
		// 功能分组
		map.put("bizunitid", oriUnitId);
		// 名称
		map.put("name", extPageName);
		// 编码
		map.put(ID, extPageNumber);
		// 页面类型
		map.put("modelType", modelType);
		// 继承自
		map.put("parentId", oriFormId);
		// 开发方式
		map.put("devType", "2");
		// 选择业务对象
	    String parentEntityId = (String)getView().getFormShowParameter().getCustomParam("entityId");
	    // A null entityId param throws here, before any transaction; saveFormAndBindForm's catch
	    // then reports the generic failure message.
	    if (!parentEntityId.equals(oriFormId)) {
	    	  // Both keys carry the entityId custom param, since the caller passes that same value
	    	  // as oriEntityId.
	    	  map.put("entityId", parentEntityId);
	          map.put("srcBizObjId", oriEntityId);
	    }
	    
	    
		Map<String,Object> save = new HashMap<>(16);
		// 在此调一遍save方法，创建页面，如果有问题，报错会由产品组完整的解析
        String formId="";
		try (TXHandle tx = TX.required("mdl_ExtendBusinessObject2Plugin_createBlankModel")) {
			try {
				MetaDataUtil metaDataUtil = new MetaDataUtil();
				Map createBlankModel = metaDataUtil.createBlankModel(map);
				save = metaDataUtil.save(createBlankModel);
				// Save reported failure: the first ErrorInfo text is used when errors exist,
				// otherwise the name-based message, and "" is returned before any group link is
				// written.
				if (save.get("success") != null && !(boolean) save.get("success")) {
					message.put(KEY_SUCCESS, Boolean.FALSE);
					if (save.get("success") != null && !(boolean) save.get("success") && save.get(KEY_ERRORS) != null) {
						message.put(KEY_MESSAGE, ((ErrorInfo) ((ArrayList) save.get(KEY_ERRORS)).get(0)).getError());
					} else {
						message.put(KEY_MESSAGE, String.format(ResManager.loadKDString("【%s】创建失败。",
								"ExtendBusinessObject2Plugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), extPageName));
					}
					return formId;
				}
				// The new page's id is read from the model map once save has succeeded; it becomes
				// the form id of the group link.
				formId = (String) createBlankModel.get(ID);
				// Links the new page to the extension app and the chosen group, so it appears
				// under that group.
				DynamicObject newUnitrelform = BusinessDataServiceHelper
						.newDynamicObject("bos_devportal_unitrelform");
				newUnitrelform.set("bizapp", extBizAppId);
				newUnitrelform.set("bizunit", oriUnitId);
				newUnitrelform.set("form", formId);
				MainEntityType unitrelformEntityType = EntityMetadataCache
						.getDataEntityType("bos_devportal_unitrelform");
				BusinessDataServiceHelper.save(unitrelformEntityType, new DynamicObject[] { newUnitrelform });
			} catch(NullPointerException nullPointerException)  {
				// A NullPointerException rolls back the transaction and always gets the generic
				// failure text.
				tx.markRollback();
				LOGGER.error(nullPointerException);
				message.put(KEY_SUCCESS, Boolean.FALSE);
				message.put(KEY_MESSAGE, ResManager.loadKDString("创建失败。", "ExtendBusinessObject2Plugin_5",
						BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
				return formId;
			}catch (Exception e) {
				tx.markRollback();
				LOGGER.error(e);
				message.put(KEY_SUCCESS, Boolean.FALSE);
				// Other exceptions roll back; if save had already returned errors, the first one
				// is shown, otherwise the name-based message.
				if (save.get("success")!=null&&!(boolean)save.get("success")&& save.get(KEY_ERRORS)!=null) {
					message.put(KEY_MESSAGE, ((ErrorInfo)((ArrayList)save.get(KEY_ERRORS)).get(0)).getError());
				}else{
					message.put(KEY_MESSAGE, String.format(ResManager.loadKDString("【%s】创建失败。", "ExtendBusinessObject2Plugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), extPageName));
				}
				return formId;
			}
		}
		return formId;
	}

	/** 获取当前选中应用下的功能分组 */
	private void getFunctionUnit(String bizAppId) {
		// Opens the group picker as a modal form; its result arrives in closedCallBack under
		// FUN_GROUP_INFO_CALL_BACK.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devpn_fungroup");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam(APP, bizAppId);
		parameter.setCloseCallBack(new CloseCallBack(this, FUN_GROUP_INFO_CALL_BACK));
		this.getView().showForm(parameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// A picker closed without a selection returns null and keeps the previously chosen group.
		if(event.getReturnData() == null){
			return;
		}
		String actionId = event.getActionId();
		//功能分组选择返回
		if(FUN_GROUP_INFO_CALL_BACK.equals(actionId)){
			Map<String, Object> data = (Map<String, Object>)event.getReturnData();
			// The picker's result holds the chosen group under "selectFunUnit" with id and name
			// entries.
			Map<String, Object> dataMap = (Map<String, Object>) data.get("selectFunUnit");
			String unitId = (String) dataMap.get(ID);
			String unitName = (String) dataMap.get(NAME);
			getModel().setValue(FUN_GROUP, unitName);
			// 保存功能分组的ID
			this.getView().getPageCache().put(BIZ_FUN_UNIT_ID, unitId);
		}
	}

	/**
	 * 根据传递过来的页面类型修改编码/名称字段的显示文本
	 */
	private void setPageTypeField() {
		String pageType = (String) this.getView().getFormShowParameter().getCustomParam(PAGE_TYPE);
		// Only "1", "2" and "3" are recognized; a blank or any other page type keeps the form's
		// default captions.
		if (StringUtils.isNotBlank(pageType)) {
			switch (pageType) {
			// 业务页面
			case "1":
				setFieldCaption(
						ResManager.loadKDString("页面编码", "ExtendBusinessObject2Plugin_6", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
						ResManager.loadKDString("页面名称", "ExtendBusinessObject2Plugin_7", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
				break;
			// 报表
			case "2":
				setFieldCaption(
						ResManager.loadKDString("报表编码", "ExtendBusinessObject2Plugin_8", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
						ResManager.loadKDString("报表名称", "ExtendBusinessObject2Plugin_9", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
				break;
			// 参数
			case "3":
				setFieldCaption(
						ResManager.loadKDString("参数编码", "ExtendBusinessObject2Plugin_10", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
						ResManager.loadKDString("参数名称", "ExtendBusinessObject2Plugin_11", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
				break;
			// 其他类型保持默认文本
			default:
				break;
			}
		}
	}

	/**
	 * 修改扩展页面编号/名称字段显示文本
	 */
	private void setFieldCaption(String number, String name) {
		// Only the zh_CN caption entry is supplied for each of the two fields.
		Map<String, Object> numberCaption = new HashMap<>(1);
		numberCaption.put("zh_CN", number);
		Map<String, Object> numberProp = new HashMap<>(1);
		numberProp.put("caption", numberCaption);
		this.getView().updateControlMetadata(NUMBER, numberProp);

		Map<String, Object> nameCaption = new HashMap<>(1);
		nameCaption.put("zh_CN", name);
		Map<String, Object> nameProp = new HashMap<>(1);
		nameProp.put("caption", nameCaption);
		this.getView().updateControlMetadata(NAME, nameProp);
	}
	
	/**
	 * Re-normalizes any typed number through autoIsvNumber.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		if (NUMBER.equals(property)) {
			// Only the first entry of the change set is used.
			String number = (String) e.getChangeSet()[0].getNewValue();
			number = DevportalUtil.autoIsvNumber(number);
			// Writing between beginInit and endInit keeps this setValue from firing
			// propertyChanged again and looping.
			this.getModel().beginInit();
			this.getModel().setValue(NUMBER, number);
			this.getModel().endInit();
		}
	}
}
