/*
 * Collects a name, number and function group for a new page that inherits from a parent form, then
 * creates that page. afterCreateNewData fills defaults from the parent's name and number, plus the
 * app and group passed as custom params. The group field's button opens a chooser, and
 * closedCallBack writes the chosen group into the model. On OK, btnok checks permission and the
 * number, then builds a map for MetaDataUtil. In one transaction it creates and saves the
 * metadata, replaces the page's link to its function group, and pushes the page to the git
 * repository. The outcome goes back to the parent as a map with a success flag, and the view then
 * closes.
 */
package kd.bos.devportal.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.GitSaveMetadata;
import kd.bos.devportal.common.util.AppUtils;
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
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务层级，继承页面
 */
public class BizInheritPagePlugin extends AbstractFormPlugin implements ClickListener {
	/**
	 * BIZ_APPID ("bizAppId") names both the custom param and the model field, while KEY_BIZAPPID
	 * ("bizappid") is the key sent to the chooser and returned to the parent; the two must not be
	 * swapped.
	 */
	private final static String BIZUNITNAME = "bizunitname";
	private final static String INHNUMBER = "inhnumber";
	private final static String BIZ_APPID = "bizAppId";
	private final static String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private final static String BIZUNITID = "bizunitid";
	private final static String KEY_BIZAPPID = "bizappid";
	private final static String PARENTID = "parentId";
	private final static String DEVTYPE = "devType";
	private final static String KEY_SUCCESS = "success";
	/**
	 * Used only to record failures of the git save.
	 */
	private static final Log log = LogFactory.getLog(BizInheritPagePlugin.class);

	public void registerListener(EventObject e) {
		addClickListeners("btnok");
		TextEdit bizUnit = (TextEdit) this.getView().getControl(BIZUNITNAME);
		// A click on this text field's button reaches click with the key "bizunitname".
		bizUnit.addButtonClickListener(this);
	}

	public void afterCreateNewData(EventObject e) {
		String parentName = (String) this.getView().getFormShowParameter().getCustomParam("parentName");
		String parentNumber = (String) this.getView().getFormShowParameter().getCustomParam("parentNumber");
		// The default name puts the parent name into the localized "%s_继承" template, and the
		// default number appends "_inh" to the parent number. Both are then passed through
		// DevportalUtil helpers before being shown.
		String formDefaultName = String.format(
				ResManager.loadKDString("%s_继承", "BizInheritPagePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[] {}),
				parentName);
		String formDefaultNumber = parentNumber + "_inh";
		formDefaultNumber = DevportalUtil.autoIsvNumber(formDefaultNumber);
		formDefaultNumber = DevportalUtil.autoFormNumber(formDefaultNumber, "_inh");
		formDefaultName = DevportalUtil.autoFormName(formDefaultName);
		this.getView().getModel().setValue("inhname", formDefaultName);
		this.getView().getModel().setValue(INHNUMBER, formDefaultNumber);
		String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_APPID);
		String bizunitid = (String) this.getView().getFormShowParameter().getCustomParam(BIZUNITID);
		this.getModel().setValue(BIZ_APPID, bizAppId);
		this.getModel().setValue(BIZUNITID, bizunitid);

		// The group's display name and the app's cloud id are loaded here; the cloud id is stored
		// in the model and returned to the parent after a successful creation.
		AppFunctionPacketElement functionPacket = AppMetaServiceHelper.getFunctionPacketById(bizunitid, bizAppId,
				false);
		this.getModel().setValue(BIZUNITNAME, functionPacket.getName().getLocaleValue());
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		this.getModel().setValue("bizcloudId", appMeta.getBizCloudID());
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		if (INHNUMBER.equals(propertyName)) {
			// Only the first entry of the change set is used; the edited number is run through
			// autoIsvNumber and written back.
			String sourceNum = (String) e.getChangeSet()[0].getNewValue();
			sourceNum = DevportalUtil.autoIsvNumber(sourceNum);
			// The write-back sits between beginInit and endInit so that setting the field does not
			// run this handler again for its own change.
			this.getModel().beginInit();
			this.getModel().setValue(INHNUMBER, sourceNum);
			this.getModel().endInit();
		}
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		Map<String, String> ret = (Map<String, String>) e.getReturnData();
		// Null return data means the chooser closed without a selection, and the current group
		// stays.
		if (ret == null) {
			return;
		}
		String callBackID = e.getActionId();
		if (!"chooseunitcallback".equals(callBackID)) {
			return;
		}
		// The chooser returns the group as "id" and "name". Only the model is updated; chooseUnit
		// keeps passing the group from the custom params.
		String bizUnitId = ret.get("id");
		String bizUnitName = ret.get("name");
		this.getModel().setValue(BIZUNITID, bizUnitId);
		this.getModel().setValue(BIZUNITNAME, bizUnitName);
	}

	public void click(EventObject evt) {
		// The key is lowercased, so matching ignores case; "bizunitname" is the text field whose
		// button was registered.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		switch (key) {
		case "btnok":
			btnok();
			break;
		case BIZUNITNAME:
			chooseUnit();
			break;
		}
	}

	/**
	 * Opens the group chooser as a modal dialog. The app and current group come from the original
	 * custom params, and the result comes back through closedCallBack under the action id
	 * "chooseunitcallback".
	 */
	private void chooseUnit() {
		String appId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_APPID);
		String bizunitid = (String) this.getView().getFormShowParameter().getCustomParam(BIZUNITID);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_chosebizunit");
		parameter.setCaption(ResManager.loadKDString("选择功能分组", "BizInheritPagePlugin_1", BOS_DEVPORTAL_PLUGIN,
				new Object[] {}));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam(KEY_BIZAPPID, appId);
		parameter.setCustomParam("thisunitid", bizunitid);
		CloseCallBack callBack = new CloseCallBack(this, "chooseunitcallback");
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}

	private void btnok() {
		String bizAppId = (String) this.getModel().getValue(BIZ_APPID);
		// The permission check runs before any validation, so a caller without rights sees only
		// the permission tip.
		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
			this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
			return;
		}
		ILocaleString formName = (ILocaleString) this.getModel().getValue("inhname");
		String formNumber = (String) this.getModel().getValue(INHNUMBER);
		if (StringUtils.isBlank(formName)) {
			this.getView().showTipNotification(ResManager.loadKDString("字段“名称”不能为空。", "BizInheritPagePlugin_2",
					BOS_DEVPORTAL_PLUGIN, new Object[] {}));
			return;
		}

		if (StringUtils.isBlank(formNumber)) {
			this.getView().showTipNotification(ResManager.loadKDString("字段“编码”不能为空。", "BizInheritPagePlugin_3",
					BOS_DEVPORTAL_PLUGIN, new Object[] {}));
			return;
		}

		// Checks run in a fixed order and stop at the first failure: blank name, blank number,
		// "_mob" suffix, existing number, allowed characters, leading or trailing underscore, then
		// length.
		if (formNumber.endsWith("_mob")) {
			this.getView().showTipNotification(ResManager.loadKDString("表单标识不能用'_mob'做为后缀。", "BizInheritPagePlugin_9",
					BOS_DEVPORTAL_PLUGIN, new Object[] {}));
			return;
		}

		MetaDataUtil metaDataUtil = new MetaDataUtil();

		// The existence check runs before the format checks, so a number already in use is
		// reported even if it is malformed.
		boolean isExitAlready = metaDataUtil.checkNumber(formNumber);
		if (isExitAlready) {// 编码已存在
			this.getView().showTipNotification(ResManager.loadKDString("您输入的编码已存在，请重新输入。", "BizInheritPagePlugin_4",
					BOS_DEVPORTAL_PLUGIN, new Object[] {}));
			return;
		}

		// Examples: "my_page1" passes every check, "_page" passes this pattern but fails the
		// underscore check, and a 26-character number fails the length check.
		String regex = "[a-z0-9A-Z_]+";
		boolean flag = Pattern.matches(regex, formNumber);
		if (!flag) {
			this.getView().showTipNotification(ResManager.loadKDString("编码必须由字母、数字或下划线组成。",
					"BizInheritPagePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[] {}));
			return;
		}
		if (formNumber.startsWith("_") || formNumber.endsWith("_")) {
			this.getView().showTipNotification(ResManager.loadKDString("编码不能以下划线开头或结尾。",
					"BizInheritPagePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[] {}));
			return;
		}
		if (formNumber.length() > 25) {
			this.getView().showTipNotification(ResManager.loadKDString("编码长度不能大于25。",
					"BizInheritPagePlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[] {}));
			return;
		}

		String bizcloudId = (String) this.getModel().getValue("bizcloudId");
		String bizunitid = (String) this.getModel().getValue(BIZUNITID);
		String parentId = (String) this.getView().getFormShowParameter().getCustomParam(PARENTID);
		String modeltype = (String) this.getView().getFormShowParameter().getCustomParam("modeltype");
		Map<String, Object> map = new HashMap<String, Object>();
		// When the parent's id differs from its basedatafield id, the parent is a layout on
		// another entity. In that case the new page is marked as a layout on that same entity.
		if (StringUtils.isNotBlank(parentId)) {
			DynamicObject parentFormObject = BusinessDataServiceHelper.loadSingle(parentId, "bos_formmeta");
			String parentFormId = parentFormObject.getString("id");
			DynamicObject parentEntityObject = parentFormObject.getDynamicObject("basedatafield");
			String parentEntityId = parentEntityObject.getString("id");
			if (!parentFormId.equals(parentEntityId)) {
				map.put("entityId", parentEntityId);
				map.put("islayout", true);
			}
		}

		map.put(KEY_BIZAPPID, bizAppId);
		map.put(BIZUNITID, bizunitid);
		map.put("modelType", modeltype);
		map.put("id", formNumber);
		map.put("name", formName);
		map.put(PARENTID, parentId);
		// Only the first row is read; a parent whose FTYPE is "2" passes devType "2" on to the new
		// page, and any other value adds nothing.
		List<Map<String, Object>> formList = findParentAndType(parentId);
		if (formList.size() > 0) {
			Map<String, Object> form = formList.get(0);
			String devType = (String) form.get(DEVTYPE);
			if ("2".equals(devType)) {
				map.put(DEVTYPE, "2");
			}
		}

		Map<String, Object> message = new HashMap<String, Object>();
		Map<String, Object> save = new HashMap<String, Object>();

		// The model is marked unchanged before either path below closes the view.
		this.getModel().setDataChanged(false);
		String formId;
		// The metadata save, the relation rows and the git save share this transaction, and the
		// catch block rolls it back.
		try (TXHandle tx = TX.required("mdl_BizInheritPagePlugin_btnok")) {
			try {
				Map<String, Object> content = new HashMap<>();
				if ("PrintModel".equals(modeltype)) {
					content = metaDataUtil.createPrintModel(map);// 创建打印模板
				} else {
					content = metaDataUtil.createBlankModel(map);
				}
				save = metaDataUtil.save(content);
				// A save result with success set to false is turned into an exception so the catch
				// block rolls back. A result with no success key is treated as success.
				if (save.get(KEY_SUCCESS) != null && !(Boolean) save.get(KEY_SUCCESS)) {
					throw new RuntimeException();
				}

				formId = (String) content.get("id");

				// 删除原有的关系
				QFilter q1 = new QFilter("form", QCP.equals, formId);
				QFilter q2 = new QFilter("bizunit", QCP.equals, bizunitid);
				QFilter[] filters = new QFilter[] { q1, q2 };
				DeleteServiceHelper.delete("bos_devportal_unitrelform", filters);

				DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
				dObject.set("bizapp", bizAppId);
				dObject.set("bizunit", bizunitid);
				dObject.set("form", formId);
				SaveServiceHelper.save(new DynamicObject[] { dObject });
				// This call swallows its own errors, so a git failure neither rolls back the
				// transaction nor changes the success result.
				saveMetadataToRepository(bizAppId, formId);
			} catch (Exception e) {
				// 创建失败删除元数据
				tx.markRollback();
				message.put(KEY_SUCCESS, Boolean.FALSE);
				// If the save reported errors, the first ErrorInfo's text is returned; otherwise
				// the exception message is formatted into the generic "创建失败。%s" text.
				if (save.get(KEY_SUCCESS) != null && !(Boolean) save.get(KEY_SUCCESS) && save.get("errors") != null) {
					message.put("message", ((ArrayList<ErrorInfo>) save.get("errors")).get(0).getError());
				} else {
					message.put("message",
							String.format(ResManager.loadKDString("创建失败。%s", "BizInheritPagePlugin_8",
									BOS_DEVPORTAL_PLUGIN, new Object[] {}), e.getMessage()));
				}
				this.getView().returnDataToParent(message);
				this.getView().close();
				return;
			}
		}
		// The success map sends the new page id as bizpageid, with its cloud, app and group, so
		// the parent can locate the page.
		message.put(KEY_SUCCESS, Boolean.TRUE);
		message.put("bizcloudid", bizcloudId);
		message.put(KEY_BIZAPPID, bizAppId);
		message.put(BIZUNITID, bizunitid);
		message.put("bizpageid", formId);
		this.getView().returnDataToParent(message);
		this.getView().close();
	}

	/**
	 * Returns one map per T_META_FORMDESIGN row whose FID equals formId, with keys parentId,
	 * masterId, devType and formNumber. The list is empty when no row matches, and btnok reads
	 * only devType.
	 */
	private List<Map<String, Object>> findParentAndType(String formId) {
		String sql = "select FNUMBER,FMASTERID,FPARENTID,FTYPE from T_META_FORMDESIGN where FID = ?";
		List<Map<String, Object>> formList = DB.query(DBRoute.meta, sql, new Object[] { formId },
				new ResultSetHandler<List<Map<String, Object>>>() {
					public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
						List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(4);
						Map<String, Object> map = new HashMap<String, Object>(4);
						while (rs.next()) {
							map.put(PARENTID, rs.getString("FPARENTID"));
							map.put("masterId", rs.getString("FMASTERID"));
							map.put(DEVTYPE, rs.getString("FTYPE"));
							map.put("formNumber", rs.getString("FNUMBER"));
							list.add(map);
						}
						return list;
					}
				});
		return formList;

	}

	/**
	 * 保存元数据到仓库
	 */
	private void saveMetadataToRepository(String bizAppId, String id) {
		// The git session comes from the "sessionId" custom param; any exception is logged at info
		// level and not rethrown.
		try {
			GitSaveMetadata saveMetadata = new GitSaveMetadata();
			String gitSessionId = (String) this.getView().getFormShowParameter().getCustomParam("sessionId");
			saveMetadata.saveMetadataToRepository(gitSessionId, bizAppId, id, "page");
		} catch (Exception e) {
			log.info("git save metadata error", e);
		}

	}

}
