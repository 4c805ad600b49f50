/*
 * A form plugin drives a two-step wizard that creates a PC or mobile layout for a chosen entity in
 * a dev-portal app. When a new record is created, the form is filled from the opener's custom
 * parameters. The "next" button validates name, number and entity, then opens the field-selection
 * form modally. closedCallBack receives that form's result, checks it, and dispatches to
 * newPCLayout or newMobileLayout according to the opener's "modelType" parameter. Both paths save
 * metadata, return a result map to the parent and close this view. The entity picker is scoped to
 * the app's master id through getOriBizAppId.
 */
package kd.bos.newdevportal.page;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.formtemplate.FormTemplateUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.devportal.util.PageBuilder;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 创建布局插件
 */
public class CreateLayoutPlugin extends AbstractFormPlugin
		implements RowClickEventListener, SelectRowsEventListener, BeforeF7SelectListener {

	private static final String PC = "pc";
	private static final String MOBILE = "mobile";
	private static final String NEXT = "next";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String APP = "app";
	private static final String UNIT = "unit";
	private static final String ENTITY = "entity";
	private static final String AUTO_CRE_LIST = "autocrelist";
	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

	private static final Log LOG = LogFactory.getLog(CreateLayoutPlugin.class);

	private static final String SUCCESS = "success";
	private static final String ERRORS = "errors";
	private static final String MESSAGE = "message";
	private static final String BOS_FORMMETA = "bos_formmeta";
	private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
	private static final String BIZAPP = "bizapp";
	private static final String BIZUNIT = "bizunit";
	private static final String FORMID = "formid";
	private static final String FORMNAME = "formname";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	@Override
	public void registerListener(EventObject e) {
		// Click listeners are added for pc, mobile and next, but click only acts on the next key;
		// the other keys fall through to the default branch.
		this.addClickListeners(new String[] { PC, MOBILE, NEXT });
		// Registering on the entity basedata field lets beforeF7Select pass the app node id to the
		// entity picker before it opens.
		BasedataEdit bsdPrintTpl = this.getView().getControl(ENTITY);
		bsdPrintTpl.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// bizAppId and bizUnitId must be supplied by the opener as custom parameters; they are
		// reused in closedCallBack and beforeF7Select.
		String bizAppId = (String) showParameter.getCustomParam("bizAppId");
		String bizUnitId = (String) showParameter.getCustomParam("bizUnitId");
		QFilter[] qFilter = { new QFilter("id", "=", bizAppId) };
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
				NAME, qFilter);

		// Takes the first cached app row; if no app matched the id, the map is empty and get(0)
		// throws IndexOutOfBoundsException.
		DynamicObject appInfo = new ArrayList<>(map.values()).get(0);

		this.getModel().setValue(APP, appInfo.get(NAME).toString());
		String bizUnitName = DevportalUtil.getBizUnitNameById(bizAppId, bizUnitId);
		this.getModel().setValue(UNIT, bizUnitName);
		// Automatic list creation is preset to true for every new layout.
		this.getModel().setValue(AUTO_CRE_LIST, Boolean.TRUE);
		this.getModel().setValue("textareafield",
				this.getView().getFormShowParameter().getCustomParam("description"));
		// The image control takes its URL straight from the opener's imageUrl custom parameter,
		// and textareafield takes the description parameter.
		IImage image = (IImage) this.getControl("imageUrl");
		image.setUrl((String) this.getView().getFormShowParameter().getCustomParam("imageUrl"));
	}

	/**
	 * 点击事件
	 * 
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// Only NEXT leads anywhere; it starts the field-selection step.
		switch (key) {
		case NEXT:
			this.next();
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// The action id must match the CloseCallBack created in next(), so closes of other child
		// forms are ignored.
		if ("layoutPageFieldSelectClose".equals(e.getActionId())) {
			Object returnData = e.getReturnData();
			if (returnData instanceof Map) {
				// Lenient parse: a missing or non-"true" isBack value becomes false, so processing
				// continues unless the child explicitly sent true.
				boolean isCancel = Boolean.parseBoolean(String.valueOf(((Map) returnData).get("isBack")));
				if (isCancel) {
					return;
				}
				String bizAppId = this.getView().getFormShowParameter().getCustomParam("bizAppId").toString();
				String bizUnitId = this.getView().getFormShowParameter().getCustomParam("bizUnitId").toString();
				// The selected entity's modelType is passed to newPCLayout as the MetadataWriter
				// model type; it is not used on the mobile path.
				String modelType = ((DynamicObject) this.getModel().getValue(ENTITY))
						.getString("modelType");
				String layoutNumber = this.getModel().getValue(NUMBER).toString();
				// 自动增加开发者编码
				layoutNumber = DevportalUtil.autoIsvNumber(layoutNumber);
				ILocaleString layoutName = (ILocaleString) this.getModel().getValue(NAME);
				// 校验资源归属
				if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
					this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
					return;
				}

				// 校验布局名称、布局编码
				StringBuilder errorMsg = PageBuilder.validateNameAndNumber(layoutNumber, layoutName, false);
				if (StringUtils.isNotBlank(errorMsg)) {
					this.getView().showTipNotification(errorMsg.toString());
					return;
				}

				String srcId = (String) ((Map) returnData).get("srcId");
				// An empty fieldIds list means no fields were picked, and each path then builds a
				// blank layout instead of one based on a template.
				List<String> fieldIds = (List<String>) ((Map) returnData).get("fieldIds");
				OperateOption option = OperateOption.create();
				String entityId = ((DynamicObject) this.getModel().getValue(ENTITY))
						.getString("dentityid");
				// The option carries entityId and the JSON field list; only the PC path receives
				// it, where LayoutTemplateUtil.createMeta consumes it.
				option.setVariableValue("entityId", entityId);
				option.setVariableValue("fieldIds", SerializationUtils.toJsonString(fieldIds));
				String terminalType = this.getView().getFormShowParameter().getCustomParam("modelType")
						.toString();
				// The terminal type comes from the opener's modelType parameter; a value other
				// than layoutmobile or layoutpc creates nothing and leaves the view open.
				if ("layoutmobile".equals(terminalType)) {
					newMobileLayout(bizAppId, layoutName, entityId, layoutNumber, bizUnitId, fieldIds,
							((Map) returnData).get("mobileInfo"));
				} else if ("layoutpc".equals(terminalType)) {
					newPCLayout(fieldIds, srcId, option, layoutName, layoutNumber, entityId, bizAppId, modelType,
							bizUnitId);
				}
			}
		}
	}

	/**
	 * 创建pc端布局
	 * 
	 * @param fieldIds
	 * @param srcId
	 * @param option
	 * @param layoutName
	 * @param layoutNumber
	 * @param entityId
	 * @param bizAppId
	 * @param modelType
	 * @param bizUnitId
	 */
	private void newPCLayout(List<String> fieldIds, String srcId, OperateOption option, ILocaleString layoutName,
			String layoutNumber, String entityId, String bizAppId, String modelType, String bizUnitId) {
		// No fields selected: a blank model is generated from this parameter map and saved through
		// MetaDataUtil.
		if (fieldIds.isEmpty()) {
			Map<String, Object> map = new HashMap<>(9);
			map.put("pagetype", "Empty");
			map.put("bizappid", bizAppId);
			map.put("islayout", true);
			LocaleString formName = new LocaleString();
			// The name is copied into a fresh LocaleString rather than stored as the model's own
			// ILocaleString.
			formName.putAll(layoutName);
			map.put("name", formName);
			map.put("entityId", entityId);
			map.put("id", layoutNumber);
			map.put("modelType", modelType);
			map.put("isRuntime", true);
			map.put("bizunitid", bizUnitId);
			MetaDataUtil metadataUtil = new MetaDataUtil();
			// This empty map is replaced right away by the result of createBlankModel.
			Map<String, Object> content = new HashMap<>(16);
			// 生成空白布局
			content = metadataUtil.createBlankModel(map);
			// 保存布局
			metadataUtil.save(content);
			// The saved content's id becomes the form id that is linked to the business unit and
			// returned to the parent.
			String formId = (String) content.get("id");
			this.getView().returnDataToParent(buildUnitRelform(new HashMap<>(), formId, bizAppId, bizUnitId, layoutName));
			this.getView().close();
		} else {
			// This flag must be set before createMeta, which builds the metadata from srcId with
			// the option's entityId and fieldIds.
			option.setVariableValue("onlyPcLayout", "true");
			FormMetadata meta = LayoutTemplateUtil.createMeta(srcId, option);

			// 更新部分元数据属性
			LocaleString formName = new LocaleString();
			formName.putAll(layoutName);
			// The generated metadata is given the user's key, name, source entity and app,
			// overriding what it got from the template source.
			meta.setKey(layoutNumber);
			meta.setName(formName);
			meta.setSrcBizObjId(entityId);
			meta.setBizappId(bizAppId);
			MetadataWriter writer = new MetadataWriter(modelType);
			// Saved with the entity's model type; meta.getId() is read afterwards to build the
			// unit relation record.
			writer.save(new AbstractMetadata[] { meta });
			this.getView().returnDataToParent(buildUnitRelform(new HashMap<>(), meta.getId(), bizAppId, bizUnitId, layoutName));
			this.getView().close();
		}
	}

	/**
	 *
	 * 创建移动端布局
	 *
	 * @param bizAppId
	 * @param layoutName
	 * @param entityId
	 * @param layoutNumber
	 * @param bizUnitId
	 * @param fieldIds
	 * @param mobileInfo
	 */
	@SuppressWarnings("unchecked")
	private void newMobileLayout(String bizAppId, ILocaleString layoutName, String entityId, String layoutNumber,
			String bizUnitId, List<String> fieldIds, Object mobileInfo) {
		if (fieldIds.isEmpty()) {
			Map<String, Object> params = new HashMap<>(16);
			params.put("pagetype", "Empty");
			params.put("bizappid", bizAppId);
			params.put("islayout", true);
			// 支持多语言 国际化
			params.put("name", layoutName);
			params.put("entityId", entityId);
			params.put("id", layoutNumber);
			params.put("modelType", "MobileBillFormModel");
			params.put("bizunitid", bizUnitId);
			// buildNewLayout creates and saves the blank mobile layout and returns the message
			// map; the ids added below let the parent locate the new page.
			Map<String, Object> message = DevportalUtil.buildNewLayout(params, bizAppId, bizUnitId, this.getView(), false);
			message.put("bizAppId", bizAppId);
			message.put("bizUnitId", bizUnitId);
			// bizPageId mirrors the formid entry of the returned message.
			message.put("bizPageId", message != null ? message.get(FORMID) : "");
			this.getView().returnDataToParent(message);
			this.getView().close();
		} else {
			// 字段选择页面返回的移动端布局信息
			Map<String, Object> map = new HashMap<>(16);
			// With no mobileInfo the map stays empty, so billfield, entryfield and entryentityid
			// are all read as null.
			if (mobileInfo != null) {
				map = (Map<String, Object>) mobileInfo;
			}
			try {
				// The mobile bill template is loaded by form id; its reflective creation is why
				// the catch below handles class-loading exceptions.
				FormTemplateUtil templateUtil = FormTemplateUtil
						.getTemplateUtil("bos_devp_tplmobbill");
				Map<String, Object> metaInfo = new HashMap<>(16);
				// 模板ID
				metaInfo.put("formTemplateId", templateUtil.getTemplateId());
				// 移动表单名称
				metaInfo.put("name", layoutName);
				// 移动表单编码
				metaInfo.put("number", layoutNumber);
				// 单据实体ID
				metaInfo.put("pagemetaid", entityId);
				MetaCategory category = MetaCategory.Entity;
				// Runtime entity metadata turns the selected field ids into Field objects for the
				// template.
				EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, category);
				// 获取当前选择的表头字段
				List<String> billFields = (List<String>) map.get("billfield");
				if (StringUtils.isNotBlank(billFields)) {
					// 表头字段集合
					JSONArray billArray = new JSONArray();
					// Each id that resolves is wrapped as {"Field": field}; unresolved ids are
					// skipped, so ids [a, b] with b missing give a one-element array.
					for (Object billfieldid : billFields) {
						String id = (String) billfieldid;
						Field<?> billField = meta.getFieldById(id);
						JSONObject billObject = new JSONObject();
						if (billField != null) {
							billObject.put("Field", billField);
							billArray.add(billObject);
						}
					}
					metaInfo.put("billfield", billArray);
				}
				// 分录字段、分录实体
				List<String> entryFields = (List<String>) map.get("entryfield");
				if (StringUtils.isNotBlank(entryFields)) {
					JSONArray entryArray = new JSONArray();
					// Entry fields go through the same lookup against the whole entity metadata,
					// with the same skipping of unknown ids.
					for (Object entryfieldid : entryFields) {
						String id = (String) entryfieldid;
						Field<?> entryField = meta.getFieldById(id);
						JSONObject entryObject = new JSONObject();
						if (entryField != null) {
							entryObject.put("Field", entryField);
							entryArray.add(entryObject);
						}
					}
					metaInfo.put("entryfield", entryArray);
				}
				// 获取当前选择的分录实体
				String entryentityId = (String) map.get("entryentityid");
				// 获取当前选择的分录实体ID
				metaInfo.put("entryentityid", entryentityId);
				// saveMetadata receives the app and unit under the bizapp and bizunit keys.
				Map<String, Object> params = new HashMap<>(16);
				params.put(BIZAPP, bizAppId);
				params.put(BIZUNIT, bizUnitId);
				// The app id is set on the built metadata before saving so the layout belongs to
				// the current app.
				AbstractMetadata metadata = templateUtil.builderMetadata(metaInfo);
				metadata.setBizappId(bizAppId);
				templateUtil.saveMetadata(metadata, params);
				// The message uses the same keys as buildUnitRelform, but this path writes no unit
				// relation record itself and leaves that to saveMetadata and its params.
				Map<String, Object> message = new HashMap<>();
				message.put(FORMID, metadata.getId());
				message.put(SUCCESS, Boolean.TRUE);
				message.put(MESSAGE, ResManager.loadKDString("创建成功。",
						"BizPageNewTempMobPlugin_3", BOS_DEVPORTAL_PLUGIN));
				message.put("bizAppId", bizAppId);
				message.put("bizUnitId", bizUnitId);
				message.put("bizPageId", metadata.getId());
				message.put(FORMNAME, layoutName);
				this.getView().returnDataToParent(message);
				this.getView().close();
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				// Template instantiation failures are only logged: nothing is returned to the
				// parent and the view stays open.
				LOG.error(e.getMessage());
			}
		}
	}

	/**
	 * 构建业务单元与表单的关系
	 * 
	 * @param message
	 * @param formId
	 * @param bizAppId
	 * @param bizUnitId
	 * @param name
	 * @return
	 */
	protected Map<String, Object> buildUnitRelform(Map<String, Object> message, String formId, String bizAppId,
			String bizUnitId, ILocaleString name) {
		// 日志
		AppUtils.addLog(BOS_FORMMETA,
				ResManager.loadKDString("保存", "CreateLayoutPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN),
				ResManager.loadKDString("保存表单布局", "CreateLayoutPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));

		// A relation record links the new form to its app and business unit; it is saved between
		// the two log entries.
		DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
		// 所属应用ID
		dObject.set(BIZAPP, bizAppId);
		// 所属业务单元ID
		dObject.set(BIZUNIT, bizUnitId);
		// 页面id
		dObject.set("form", formId);
		// 保存 自定义表单配置
		SaveServiceHelper.save(new DynamicObject[] { dObject });
		// 日志
		AppUtils.addLog(BOS_FORMMETA,
				ResManager.loadKDString("保存", "CreateLayoutPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN),
				ResManager.loadKDString("创建成功。", "CreateLayoutPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
		// The parent reads formid, formname, success, message and the bizAppId/bizUnitId/bizPageId
		// trio from this map.
		message.put(FORMID, formId);
		message.put(FORMNAME, name);
		message.put(SUCCESS, Boolean.TRUE);
		message.put(MESSAGE, ResManager.loadKDString("创建成功。", "CreateLayoutPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
		message.put("bizAppId", bizAppId);
		message.put("bizUnitId", bizUnitId);
		message.put("bizPageId", formId);
		return message;
	}

	/**
	 * 下一步
	 * 
	 */
	private void next() {
		ILocaleString name = (ILocaleString) this.getModel().getValue(NAME);
		String number = (String) this.getModel().getValue(NUMBER);
		// Checks run in a fixed order: both blank gives one combined tip, then name, then number,
		// then entity, and the first failure returns.
		if (StringUtils.isBlank(name) && StringUtils.isBlank(number)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("布局编码、布局名称不能为空。",
							"CreateLayoutPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN));
			return;
		}
		if (StringUtils.isBlank(name)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("布局名称不能为空。",
							"CreateLayoutPlugin_8", BOS_DEVPORTAL_NEW_PLUGIN));
			return;
		}
		if (StringUtils.isBlank(number)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("布局编码不能为空。",
							"CreateLayoutPlugin_9", BOS_DEVPORTAL_NEW_PLUGIN));
			return;
		}
		if (StringUtils.isBlank(this.getModel().getValue(ENTITY))) {
			this.getView().showTipNotification(ResManager.loadKDString("所属实体不能为空。",
					"CreateLayoutPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN));
			return;
		}
		String bosDevpnFieldsel = "bos_devpn_fieldsel";
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(bosDevpnFieldsel);
		// The field-selection form gets the entity's model type, the entity id and the terminal
		// type so it can offer the right fields.
		showParameter.setCustomParam("modelType",
				((DynamicObject) this.getModel().getValue(ENTITY)).getString("modelType"));
		showParameter.setCustomParam("entityId",
				((DynamicObject) this.getModel().getValue(ENTITY)).getString("dentityid"));
		showParameter.setCustomParam("terminalType",
				this.getView().getFormShowParameter().getCustomParam("modelType").toString());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The close callback id ties the child form's result to the handler in closedCallBack.
		CloseCallBack callBack = new CloseCallBack(this, "layoutPageFieldSelectClose");
		showParameter.setCloseCallBack(callBack);
		this.getView().showForm(showParameter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		if (NUMBER.equals(property)) {
			// Only the first change in the set is read, and the value is normalized with
			// autoIsvNumber.
			String number = (String) e.getChangeSet()[0].getNewValue();
			number = DevportalUtil.autoIsvNumber(number);
			// Writing inside beginInit/endInit keeps this setValue from raising propertyChanged
			// again and looping.
			this.getModel().beginInit();
			this.getModel().setValue(NUMBER, number);
			this.getModel().endInit();
		}
	}

	public void beforeF7Select(BeforeF7SelectEvent event) {
		FormShowParameter showParameter = event.getFormShowParameter();
		String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizAppId");
		// 取应用的原始id（fmasterid），取不到时沿用当前id
		bizAppId = getOriBizAppId(bizAppId);

		// Only list-style pickers get currentNodeId; other show parameters are left unchanged.
		if (showParameter instanceof ListShowParameter) {
			ListShowParameter listShowParameter = (ListShowParameter) showParameter;
			listShowParameter.setCustomParam("currentNodeId", bizAppId);
		}
	}

	/**
	 * 获取原始bizAppId
	 * 
	 * @param appId
	 * @return
	 */
	private String getOriBizAppId(String appId) {
		// Starts empty so a query that returns no rows falls back to appId below.
		String oriBizAppId = "";
		SqlParameter[] params = new SqlParameter[1];
		// Binds appId to the single placeholder in the query, which matches it against fid.
		params[0] = new SqlParameter(":fmasterid", java.sql.Types.VARCHAR,	appId);

		String sql = "select fmasterid from t_meta_bizapp where fid=?";
		try {

			oriBizAppId = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<String>() {
				@Override
				public String handle(ResultSet rs) throws SQLException {
					String oriBizAppId = "";
					// If several rows match, the last row's fmasterid wins; a NULL column gives
					// null, which the blank check then replaces with appId.
					while (rs.next()) {
						oriBizAppId = rs.getString(1);
					}
					return oriBizAppId;
				}
			});

		} catch (Exception e) {
			// Any database failure is rethrown as a KDException with the SQL error code instead of
			// falling back to appId.
			throw new KDException(e, BosErrorCode.sQL);
		}
		if (StringUtils.isBlank(oriBizAppId)) {
			oriBizAppId = appId;
		}
		return oriBizAppId;

	}
}
