/*
 * Backs a dialog that copies a developer-portal page into a new form or print template.
 * afterCreateNewData fills the proposed name, code, app, function group and business cloud from
 * the opener's custom parameters. click routes the function-group field's button to a modal
 * picker, whose result closedCallBack writes back into the model. It also routes OK to btnok,
 * which validates the code and copies the page with a path chosen by model type. btnok always ends
 * by returning a result map to the parent view and closing.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.service.IFormDesignService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
* 复制页面
*
*/
public class BizCopyPagePlugin extends AbstractFormPlugin implements ClickListener  {

	private static final Log log = LogFactory.getLog(BizCopyPagePlugin.class);
	
	private static final String BIZUNITNAME = "bizunitname";
	/** 复制后的名称 */
	private static final String  COPYNAME = "copyname";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String KEY_COPYNUMBER = "copynumber";
	/** “表单标识”的后缀添加"_copy" */
	private static final String KEY_COPY = "_copy";
	/** 应用 */
	private static final String  BIZAPPID = "bizappid";
	private static final String  KEY_BIZUNITID = "bizunitid";
	private static final String  KEY_BIZCLOUND = "bizcloudid";
	/** 是否成功 */
	private static final String  KEY_SUCCESS = "success";
	private static final String  PARENTID = "parentId";
	
	/**
	 * Print design service shared by every instance of this plugin; it is created lazily by
	 * getOrCreateDesignService on the first print-template copy.
	 */
	private static IFormDesignService formDesignService;
	
	@Override
	public void initialize() {
		super.initialize();
		// Both the OK button and the button on the function-group text field report to this
		// plugin, so click must tell them apart by control key.
		addClickListeners(new String[] { "btnok" });
		TextEdit bizUnit = (TextEdit) this.getView().getControl(BIZUNITNAME);
		bizUnit.addButtonClickListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String pageName = (String) parameter.getCustomParam("pagename");
		String pageNumber = (String) parameter.getCustomParam("pagenumber");
		this.getModel().setValue(COPYNAME, String.format(ResManager.loadKDString("%s_复制", "BizCopyPagePlugin_0", BOS_DEVPORTAL_PLUGIN,new Object[0]), pageName));
		this.getModel().setValue(KEY_COPYNUMBER, pageNumber+KEY_COPY);
		String formDefaultName = String.format(ResManager.loadKDString("%s_复制", "BizCopyPagePlugin_0", BOS_DEVPORTAL_PLUGIN,new Object[0]), pageName);
		String formDefaultNumber = pageNumber+KEY_COPY;
		// The proposed code is adjusted twice: first by the ISV numbering helper, then by the
		// form-number helper given the "_copy" suffix. The name gets its own adjustment, and these
		// adjusted values replace the ones set just above.
		formDefaultNumber = DevportalUtil.autoIsvNumber(formDefaultNumber);
		formDefaultNumber = DevportalUtil.autoFormNumber(formDefaultNumber, KEY_COPY);
		formDefaultName = DevportalUtil.autoFormName(formDefaultName);
		this.getView().getModel().setValue(COPYNAME, formDefaultName);
		this.getView().getModel().setValue(KEY_COPYNUMBER, formDefaultNumber);
		String bizAppId = (String) (parameter.getCustomParam(BIZAPPID));
		String bizUnitId = (String) parameter.getCustomParam(KEY_BIZUNITID);
		this.getModel().setValue(BIZAPPID, bizAppId);
		this.getModel().setValue(KEY_BIZUNITID, bizUnitId);
		// The lookup can return null; the function-group name is then left unset while its id is
		// still stored.
		AppFunctionPacketElement functionPacket = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
		if (functionPacket != null) {
			this.getModel().setValue(BIZUNITNAME, functionPacket.getName().getLocaleValue());
		}
		// 获取业务云数据
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		this.getModel().setValue(KEY_BIZCLOUND, appMeta.getBizCloudID());
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		if (KEY_COPYNUMBER.equals(propertyName)) {
			// Only the first change in the set is read. The normalized code is written inside
			// beginInit/endInit so that the write is made in init mode and not as a further user
			// edit that would re-enter this handler.
			String sourceNum = (String) e.getChangeSet()[0].getNewValue();
			sourceNum = DevportalUtil.autoIsvNumber(sourceNum);
			this.getModel().beginInit();
			this.getModel().setValue(KEY_COPYNUMBER,sourceNum);
			this.getModel().endInit();
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		@SuppressWarnings("unchecked")
		Map<String,String> ret = (Map<String,String>) e.getReturnData();
		// Return data is only used for the function-group picker's action id. A picker closed
		// without a selection returns null and leaves the current group unchanged.
		if (ret != null && ("chooseunitcallback".equals(e.getActionId()))) {
			// 选择功能分组回调
			String bizUnitId = ret.get("id");
			String bizUnitName = ret.get("name");
			this.getModel().setValue(KEY_BIZUNITID, bizUnitId);
			this.getModel().setValue(BIZUNITNAME, bizUnitName);
		}
	}
	
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		// The key is lower-cased before matching, so a control key that differs from "btnok" or
		// "bizunitname" only in case still matches.
		switch (control.getKey().toLowerCase()) {
		case "btnok":
			btnok();
			break;
		case BIZUNITNAME:
			chooseUnit();
			break;
		default:
			break;
		}
	}
	
	private void chooseUnit() {
			// The picker gets the app and the group id the dialog was opened with, not any group
			// chosen since.
			String appId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
			String bizunitid = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BIZUNITID);
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_devp_chosebizunit");
			parameter.setCaption(ResManager.loadKDString("选择功能分组", "BizCopyPagePlugin_1", BOS_DEVPORTAL_PLUGIN,new Object[0]));
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("bizappid", appId);
			parameter.setCustomParam("thisunitid", bizunitid);
			CloseCallBack callBack = new CloseCallBack(this, "chooseunitcallback");
			parameter.setCloseCallBack(callBack);
			this.getView().showForm(parameter);
	}
	
	/**
	 * Checks run in a fixed order and each failure only shows a tip, keeping the dialog open. The
	 * order is: blank name, blank code, a "_mob" suffix, an existing code, characters outside
	 * letters/digits/underscore, a leading or trailing underscore, and length over 25. The
	 * existence check therefore runs before the format checks.
	 */
	private void btnok() {
		ILocaleString formName = (ILocaleString) this.getModel().getValue(COPYNAME);
		if (StringUtils.isBlank(formName)) {
			this.getView().showTipNotification(ResManager.loadKDString("字段“名称”不能为空。", "BizCopyPagePlugin_2", "bos-devportal-plugin",new Object[0]));
			return;
		}
		String formNumber = (String) this.getModel().getValue(KEY_COPYNUMBER);
		if (StringUtils.isBlank(formNumber)) {
			this.getView().showTipNotification(ResManager.loadKDString("字段“编码”不能为空。", "BizCopyPagePlugin_3", "bos-devportal-plugin",new Object[0]));
			return;
		}
		if(formNumber.endsWith("_mob")) {
			this.getView().showTipNotification(ResManager.loadKDString("表单标识不能用'_mob'做为后缀。", "BizCopyPagePlugin_9", "bos-devportal-plugin",new Object[0]));
			return;
		}
		MetaDataUtil metaDataUtil = new MetaDataUtil();
		if (metaDataUtil.checkNumber(formNumber)) {
			this.getView().showTipNotification(ResManager.loadKDString("您输入的编码已存在，请重新输入。", "BizCopyPagePlugin_4", "bos-devportal-plugin",new Object[0]));
			return;
		}
		String regex = "[a-z0-9A-Z_]+";
	    boolean flag = Pattern.matches(regex, formNumber);
	    if(!flag){
	    	this.getView().showTipNotification(ResManager.loadKDString("编码必须由字母、数字或下划线组成。", "BizCopyPagePlugin_5", "bos-devportal-plugin",new Object[0]));
			return;
	    } else if(formNumber.startsWith("_") || formNumber.endsWith("_")){
	    	this.getView().showTipNotification(ResManager.loadKDString("编码不能以下划线开头或结尾。", "BizCopyPagePlugin_6", "bos-devportal-plugin",new Object[0]));
			return;
	    }
	    // A 26-character code is rejected; 25 characters pass.
	    if(formNumber.length() > 25) {
	    	this.getView().showTipNotification(ResManager.loadKDString("编码长度不能大于25。", "BizCopyPagePlugin_7", "bos-devportal-plugin",new Object[0]));
	    	return;
	    }
		Map<String, Object> message = new HashMap<>();
		Map<String, Object> result = new HashMap<>();
		String bizFormId = (String) this.getView().getFormShowParameter().getCustomParam("bizformid");
		String bizUnitId = (String) this.getModel().getValue(KEY_BIZUNITID);
		String bizAppId = (String) this.getModel().getValue(BIZAPPID);
		String bizCloudId = (String) this.getModel().getValue(KEY_BIZCLOUND);
		// The source form's metadata decides the copy path. Only PrintModel, BillFormModel and
		// BaseFormModel continue; any other type returns success=false to the parent and closes.
		AbstractMetadata meta = MetadataDao.readMeta(bizFormId, MetaCategory.Form);
		String modelType = meta.getModelType();
		
		// 仅支持复制套打模板、单据和基础资料类型的表单
		if(!(StringUtils.equals(modelType,"PrintModel") || StringUtils.equals(modelType,"BillFormModel") || StringUtils.equals(modelType,"BaseFormModel"))) {
			message.put("success", false);
			message.put("message", ResManager.loadKDString("不支持复制该类型表单。", "BizCopyPagePlugin_12", "bos-devportal-plugin",new Object[0]));
			getView().returnDataToParent(message);
			getView().close();
			return ;
		}
		
		// 复制页面有可能是套打模板
		if(StringUtils.equals(modelType,"PrintModel")) {
			
			// The print-template copy runs inside a required transaction. On an exception it is
			// marked for rollback and a failure message goes back to the parent. When the copy
			// returns normally, the handle closes and control falls through to the common success
			// message below.
			try (TXHandle printTx = TX.required("mdl_BizCopyPagePlugin_btnok")) {
			    // 复制套打模板
				try {
					Map<String,Object> params = new HashMap<>();
					params.put("bizFormId",bizFormId);
					params.put("bizAppId",bizAppId);
					params.put("bizUnitId",bizUnitId);
					params.put("formNumber",formNumber);
					params.put("tplName",formName.getLocaleValue());

					result = getOrCreateDesignService().copyPrintMetadata(params);
					
				}catch (Exception e) {
					log.error(e);
					printTx.markRollback();
					message.put(KEY_SUCCESS, false);
					// The first error is used only when the result explicitly carries
					// success=false together with an error list. In every other case a generic
					// "creation failed" message is sent.
					if(result.get(KEY_SUCCESS) != null && !(boolean) result.get(KEY_SUCCESS)
							   && result.get("errors") != null) {
						@SuppressWarnings("unchecked")
						List<ErrorInfo> errors = (ArrayList<ErrorInfo>) result.get("errors");
						message.put("message", errors.get(0).getError());
					}else {
						message.put("message", ResManager.loadKDString("创建失败。", "BizCopyPagePlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]));
					}
					this.getView().returnDataToParent(message);
					this.getView().close();
					return;
				}
			}
			
		}else {
			FormMetadata formMetadata = (FormMetadata) meta;
			// Only forms whose id equals their entity id are copied; any other form is refused
			// with the same unsupported-type message.
			if(!StringUtils.equals(formMetadata.getId(),formMetadata.getEntityId())) {
				message.put(KEY_SUCCESS, false);
				message.put("message", ResManager.loadKDString("不支持复制该类型表单。", "BizCopyPagePlugin_12", "bos-devportal-plugin",new Object[0]));
				this.getView().returnDataToParent(message);
				this.getView().close();
				return;
			}
			// The parameters ask for a blank model built as a copy of the source form. The new
			// code serves as the id, the source form is both srcFormId and entityId, and the
			// source's parentId is carried over.
			Map<String,Object> params = new HashMap<>();
			params.put(BIZAPPID,bizAppId);
			params.put(KEY_BIZUNITID,bizUnitId);
			params.put("modelType",modelType);
			params.put("id",formNumber);
			params.put("name",formName);
			params.put("srcFormId",bizFormId);
			params.put("islayout",Boolean.FALSE);
			params.put("entityId",bizFormId);
			params.put("isCopy",Boolean.TRUE);
			params.put(PARENTID,meta.getParentId());
			// 创建新表单元数据
			Map<String, Object> designerData = metaDataUtil.createBlankModel(params);
		    result = metaDataUtil.save(designerData);
		    // The save result must contain a Boolean "success" entry, because it is unboxed
		    // directly here.
		    boolean isSuccess = (boolean) result.get("success");
		    if(!isSuccess) {
		    	message.put(KEY_SUCCESS, false);
		    	message.put("message", ResManager.loadKDString("复制失败。", "BizCopyPagePlugin_13", "bos-devportal-plugin",new Object[0]));
		    	this.getView().returnDataToParent(message);
				this.getView().close();
				return ;
		    }
			//和应用建立关联关系
			try (TXHandle formTx =  TX.required()) {
				DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
				dObject.set("bizapp", bizAppId);
				dObject.set("bizunit",bizUnitId);
				dObject.set("form", designerData.get("id"));
				SaveServiceHelper.save(new DynamicObject[] {dObject});
			} 
		    // The new form's id is copied into the result so that both copy paths hand the parent
		    // a page id under the same key.
		    result.put("id", designerData.get("id"));
		    
		}
	    // The parent receives success, the business cloud, app and function-group ids, and the new
	    // page id under "bizpageid". For print templates the id is whatever copyPrintMetadata
	    // returned under "id".
	    message.put(KEY_SUCCESS, result.get(KEY_SUCCESS));
		message.put(KEY_BIZCLOUND, bizCloudId);
		message.put(BIZAPPID, bizAppId);
		message.put(KEY_BIZUNITID, bizUnitId);
		message.put("bizpageid", result.get("id"));
		this.getView().returnDataToParent(message);
		this.getView().close();
	}

	/**
	 * The service class is looked up by name through TypesContainer and cast to
	 * IFormDesignService. Once created, it is reused for later calls.
	 */
	private IFormDesignService getOrCreateDesignService() {
		if (formDesignService == null) {
			formDesignService =  (IFormDesignService)TypesContainer.createInstance("kd.bos.designer.PrintDesignerService");
		}
		return formDesignService;
	}
}
