/*
 * Runs a two-step wizard that creates a new script plugin record. On load it fills a card grid
 * with plugin kinds picked by the entrancetype parameter. Clicking next reads the focused card's
 * title and sets the script type, the forwarding methods to insert and their parameter counts.
 * Modal dialogs for picking a bound page or editing the methods report back through
 * closedCallBack. Save validates the input, builds a JavaScript skeleton, stores an
 * ide_pluginscript record, binds form-level types to the chosen page and returns the identifiers
 * to the parent view. The model field insertfun and the page-cache entry paramcounts must stay
 * aligned by position.
 */
package kd.bos.devportal.script.plugin;

import com.alibaba.fastjson.JSONArray;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.script.plugin.util.ScriptUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BizScriptNewGuidePlugin extends AbstractFormPlugin {

	/**
	 * Resource project for localized strings. btnnext matches card titles by loading the same keys
	 * through this constant, so the keys and project here must match those used when the grid is
	 * filled.
	 */
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	// 绑定关系字段
	private static final String PAGERELA = "pagerela";
	/**
	 * Key of the custom parameter that carries the business app id; the saved record uses it as a
	 * field name too.
	 */
	private static final String BIZAPPID = "bizappid";
	/**
	 * Grid entry holding one card row per plugin kind; its focused row drives btnnext.
	 */
	private static final String SCRIPTENTRYENTITY = "scriptentryentity";
	private static final String IMAGE = "image";
	private static final String TITLE = "title";
	private static final String FIRDESCRIPTION = "firdescription";
	private static final String SECDESCRIPTION = "secdescription";
	// 转发方法的参数个数
	private static final String PARAMCOUNTS = "paramcounts";
	// 脚本类型
	private static final String SCRIPTTYPE = "scripttype";
	/**
	 * Key of the custom parameter for the business unit id, reused as a field name on the record
	 * and in the data returned to the parent.
	 */
	private static final String BIZUNITID = "bizunitid";
	/**
	 * Model field for the script number; save lowercases it before storing and returning it.
	 */
	private static final String SCRIPTNUMBER = "scriptnumber";
	// 实体标识
	private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";

	/**
	 * The keys registered here must match the cases in click, or the button does nothing.
	 */
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { "btnnext", "save", PAGERELA, "before", "insertfun" });
	}

	/**
	 * The entrance type picks the card set. The save button is hidden when the app is not owned by
	 * the current developer, and save repeats that check.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

		FormShowParameter parameter = this.getView().getFormShowParameter();
		String entranceType = (String) parameter.getCustomParam("entrancetype");
		this.pluginCreateNewData(entranceType);
		String bizAppId = (String) parameter.getCustomParam(BIZAPPID);

		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "save" });
		}
	}

	/**
	 * PAGE_PLUGIN builds four cards and FUNC_PLUGIN builds five; any other value creates no rows.
	 * The titles set here are the strings btnnext compares against, so a title must change in both
	 * places together.
	 */
	public void pluginCreateNewData(String type) {

		if ("PAGE_PLUGIN".equals(type)) {
			int pageNum = 4;
			// Rows are created before the values are set, because setValue addresses rows 0 to 3
			// by index.
			this.getModel().batchCreateNewEntryRow(SCRIPTENTRYENTITY, pageNum);
			this.getModel().setValue(IMAGE, "/icons/pc/other/dongtaibiaodan_54_54.png", 0);
			this.getModel().setValue(TITLE, ResManager.loadKDString("表单插件", "BizScriptNewGuidePlugin_0", "bos-devportal-plugin", new Object[0]), 0);
			this.getModel()
					.setValue(FIRDESCRIPTION,ResManager.loadKDString("表单插件是插件的超类，包含了基本的页面交互","BizScriptNewGuidePlugin_9", "bos-devportal-plugin", new Object[0]), 0);
			this.getModel().setValue(SECDESCRIPTION, ResManager.loadKDString("处理逻辑插入。","BizScriptNewGuidePlugin_10", "bos-devportal-plugin", new Object[0]), 0);
			this.getModel().setValue(IMAGE, "/icons/pc/other/danju_54_54.png", 1);
			this.getModel().setValue(TITLE, ResManager.loadKDString("单据插件", "BizScriptNewGuidePlugin_1", "bos-devportal-plugin", new Object[0]), 1);
			this.getModel()
					.setValue(FIRDESCRIPTION,ResManager.loadKDString("负责处理单据界面交互逻辑的插件，如根据某些",
									"BizScriptNewGuidePlugin_11", "bos-devportal-plugin", new Object[0]), 1);
			this.getModel().setValue(SECDESCRIPTION,ResManager.loadKDString("字段值的变化来控制其他字段值等操作。",
									"BizScriptNewGuidePlugin_12", "bos-devportal-plugin", new Object[0]), 1);
			this.getModel().setValue(IMAGE, "/icons/pc/other/jichuziliao_54_54.png", 2);
			this.getModel().setValue(TITLE, ResManager.loadKDString("列表插件", "BizScriptNewGuidePlugin_2", "bos-devportal-plugin", new Object[0]), 2);
			this.getModel()
					.setValue(FIRDESCRIPTION,ResManager.loadKDString("负责处理列表界面交互逻辑的插件，如过滤条件",
							"BizScriptNewGuidePlugin_13", "bos-devportal-plugin", new Object[0]), 2);
			this.getModel().setValue(SECDESCRIPTION, ResManager.loadKDString("设置处理逻辑等操作。",
							"BizScriptNewGuidePlugin_14", "bos-devportal-plugin", new Object[0]), 2);
			this.getModel().setValue(IMAGE, "/icons/pc/other/baobiao_54_54.png", 3);
			this.getModel().setValue(TITLE, ResManager.loadKDString("移动端单据插件", "BizScriptNewGuidePlugin_7", "bos-devportal-plugin", new Object[0]), 3);
			this.getModel().setValue(FIRDESCRIPTION, "移动端单据页面交互处理逻辑插件，", 3);
			this.getModel().setValue(SECDESCRIPTION, ResManager.loadKDString("只能注册在移动端单据页面或布局来使用。", "BizScriptNewGuidePlugin_16",
					"bos-devportal-plugin", new Object[0]), 3);
		} else if ("FUNC_PLUGIN".equals(type)) {
			int layoutNum = 5;
			// Five rows; the last one (tool-class script) gets only an image and a title, with no
			// description lines.
			this.getModel().batchCreateNewEntryRow(SCRIPTENTRYENTITY, layoutNum);
			this.getModel().setValue(IMAGE, "/icons/pc/other/chaxun_54_54.png", 0);
			this.getModel().setValue(TITLE, ResManager.loadKDString("操作插件", "BizScriptNewGuidePlugin_3", "bos-devportal-plugin", new Object[0]), 0);
			this.getModel()
					.setValue(FIRDESCRIPTION,ResManager.loadKDString("负责操作执行时业务处理插件，如操作前、","BizScriptNewGuidePlugin_17", "bos-devportal-plugin", new Object[0]), 0);
			this.getModel().setValue(SECDESCRIPTION, ResManager.loadKDString("的复杂校验，只能在操作设置处注册使用。",
							"BizScriptNewGuidePlugin_18", "bos-devportal-plugin", new Object[0]), 0);
			this.getModel().setValue(IMAGE, "/icons/pc/other/dayinmoban_54_54.png", 1);
			this.getModel().setValue(TITLE, ResManager.loadKDString("测试用例插件", "BizScriptNewGuidePlugin_4", "bos-devportal-plugin", new Object[0]), 1);
			this.getModel()
					.setValue(FIRDESCRIPTION, ResManager.loadKDString("在单元测试用例中注册使用的插件，实现复",
							"BizScriptNewGuidePlugin_19", "bos-devportal-plugin", new Object[0]), 1);
			this.getModel().setValue(SECDESCRIPTION,ResManager.loadKDString("杂的测试功能等操作。", "BizScriptNewGuidePlugin_20",
							"bos-devportal-plugin", new Object[0]), 1);
			this.getModel().setValue(IMAGE, "/icons/pc/other/buju_54_54.png", 2);
			this.getModel().setValue(TITLE, ResManager.loadKDString("流程插件", "BizScriptNewGuidePlugin_5", "bos-devportal-plugin", new Object[0]), 2);
			this.getModel()
					.setValue(FIRDESCRIPTION, ResManager.loadKDString("在工作流流程设计时注册使用的插件，可实现",
							"BizScriptNewGuidePlugin_21", "bos-devportal-plugin", new Object[0]), 2);
			this.getModel().setValue(SECDESCRIPTION, ResManager.loadKDString("复杂的参与人计算等逻辑。",
							"BizScriptNewGuidePlugin_22", "bos-devportal-plugin", new Object[0]), 2);
			this.getModel().setValue(IMAGE, "/icons/pc/other/dongtaibiaodan_54_54.png", 3);
			this.getModel().setValue(TITLE, ResManager.loadKDString("WEB单据API插件", "BizScriptNewGuidePlugin_6",
					"bos-devportal-plugin", new Object[0]), 3);
			this.getModel()
					.setValue(FIRDESCRIPTION, ResManager.loadKDString("应用于Open API服务实现的插件，只能在",
							"BizScriptNewGuidePlugin_23", "bos-devportal-plugin", new Object[0]), 3);
			this.getModel().setValue(SECDESCRIPTION,ResManager.loadKDString("开放平台的AI服务、自定义API服务中注册使用。",
							"BizScriptNewGuidePlugin_24", "bos-devportal-plugin", new Object[0]), 3);
			this.getModel().setValue(IMAGE, "/icons/pc/other/guide_54-54.png", 4);
			this.getModel().setValue(TITLE, ResManager.loadKDString("工具类脚本插件", "BizScriptNewGuidePlugin_8", "bos-devportal-plugin", new Object[0]), 4);
		}
	}

	/**
	 * Routes each registered control key to its handler; unknown keys are ignored.
	 */
	@Override
	public void click(EventObject evt) {

		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case "btnnext":
			this.btnnext();
			break;
		case "before":
			this.before();
			break;
		case "insertfun":
			this.insertFunction();
			break;
		case PAGERELA:
			this.selectPageRelation();
			break;
		case "save":
			this.save();
			break;
		default:
			break;
		}
	}

	/**
	 * Handles the two modal dialogs opened by this form. When the dialog returns no data, the
	 * current fields stay as they were.
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		if (e.getReturnData() != null) {
			// The insert-method dialog returns comma-joined method names plus matching parameter
			// counts; both are stored so initFunctionContent can pair them by position.
			if ("insertfuncloseaction".equals(e.getActionId())) {
				@SuppressWarnings("unchecked")
				Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
				String selectMethod = returnData.get("methodname").toString();
				String paramCount = returnData.get("paramcount").toString();
				this.getModel().setValue("insertfun", selectMethod);
				this.getPageCache().put(PARAMCOUNTS, paramCount);
			} else if ("formCallBack".equals(e.getActionId())) {
				@SuppressWarnings("unchecked")
				Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
				String formId = (String) returnData.get("nodeid");
				String formName = (String) returnData.get("nodename");
				String formAppId = (String) returnData.get("appid");
				this.getModel().setValue(PAGERELA, formName);
				this.getModel().setValue("formid", formId);
				this.getModel().setValue("bizformappid", formAppId);
			}
		}
	}

	/**
	 * Opens the page picker as a modal dialog filtered to form-level entries of this app. Print
	 * models are excluded and runtime is false. The result arrives in closedCallBack under
	 * formCallBack.
	 */
	private void selectPageRelation() {
		String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
		DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp",
				"type");
		String bizAppType = appObj.getString("type");
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setFormId("bos_devportal_selectinfo");
		Map<String, Object> map = new HashMap<>();
		fsp.setCaption(ResManager.loadKDString("选择页面", "BizScriptNewGuidePlugin_25", "bos-devportal-plugin", new Object[0]));
		map.put("level", "form");
		map.put("visible", "all");
		map.put("deploystatus", "all");
		String scriptType = (String) this.getModel().getValue(SCRIPTTYPE);

		// For script type 9 (mobile bill plugin), only the three mobile model types may be picked;
		// they are passed as a JSON array string.
		if ("9".equals(scriptType)) {
			JSONArray modelTypeArr = new JSONArray();
			modelTypeArr.add("MobileFormModel");
			modelTypeArr.add("MobileBillFormModel");
			modelTypeArr.add("MobileListModel");
			map.put("formmodetype", modelTypeArr.toString());
		}

		// Apps of type 2 also limit the picker to unit types 2 and 3.
		if ("2".equals(bizAppType)) {
			map.put("unittype", "2,3");
		}

		map.put("appid", bizAppId);
		map.put("withoutprintmodel", "withoutprintmodel");
		map.put("runtime", Boolean.FALSE);
		fsp.setCustomParams(map);
		fsp.setCloseCallBack(new CloseCallBack(this, "formCallBack"));
		this.getView().showForm(fsp);
	}

	/**
	 * The steps run in this order: ownership check, validation, building the record, saving,
	 * logging, binding, then returning the data and closing. A failed check leaves the form open
	 * with a tip.
	 */
	private void save() {

		String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZAPPID);
		String bizUnitId = (String) this.getView().getFormShowParameter().getCustomParam(BIZUNITID);

		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
			// 应用不属于本人，不让修改
			this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
			return;
		}

		if (checkValidation()) {
			String scriptName = this.getModel().getValue("scriptname").toString();
			// The number is lowercased, so the class name, the stored number and the returned
			// number all use the lowercase form, matching the lowercase uniqueness check in
			// checkValidation.
			String scriptNumber = this.getModel().getValue(SCRIPTNUMBER).toString().toLowerCase();
			String className = DevportalUtil.getClassNameByBizUnitId(bizAppId, bizUnitId, scriptNumber);
			String scriptType = this.getModel().getValue(SCRIPTTYPE).toString();

			long creater = Long.parseLong(RequestContext.get().getUserId());
			// The current time is formatted to whole seconds and parsed back, which drops
			// milliseconds; the same value fills both createdate and modifydate.
			Timestamp createData = Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			long modifier = Long.parseLong(RequestContext.get().getUserId());

			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(IDE_PLUGINSCRIPT);
			String scriptId = Uuid8.generateShortUuid();
			dynamicObject.set("id", scriptId);
			dynamicObject.set("enginetype", "0");
			dynamicObject.set("txt_scriptname", scriptName);
			dynamicObject.set("txt_scriptnumber", scriptNumber);
			dynamicObject.set("classname", className);
			dynamicObject.set("cbox_script_type", scriptType);
			dynamicObject.set(BIZUNITID, bizUnitId);
			dynamicObject.set(BIZAPPID, bizAppId);
			// Validation guarantees a non-blank type, so only type 6 (tool-class script) skips the
			// generated skeleton.
			if (!"6".endsWith(scriptType)) {
				String content = this.initScriptContent();
				dynamicObject.set("txt_scriptcontext_tag", content);
			}
			// The main content field gets a single space; the generated skeleton goes only into
			// the tag field.
			dynamicObject.set("txt_scriptcontext", " ");
			dynamicObject.set("creater", creater);
			dynamicObject.set("createdate", createData);
			dynamicObject.set("modifier", modifier);
			dynamicObject.set("modifydate", createData);
			// A fresh object normally has no isv, so it is filled from the current ISV info.
			String isv = dynamicObject.getString("isv");
			if (StringUtils.isBlank(isv)) {
				isv = ISVService.getISVInfo().getId();
				dynamicObject.set("isv", isv);
			}

			AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });

			AppUtils.addLog(IDE_PLUGINSCRIPT, ResManager.loadKDString("保存", "BizScriptNewGuidePlugin_26", "bos-devportal-plugin", new Object[0]),
					ResManager.loadKDString("保存脚本",
							"BizScriptNewGuidePlugin_27", "bos-devportal-plugin", new Object[0]));

			// Form-level types 1, 2, 3 and 9 are bound to the picked form. checkValidation already
			// ensured pagerela is set for these types.
			if ("1".equals(scriptType) || "2".equals(scriptType) || "3".equals(scriptType) || "9".equals(scriptType)) {
				String formId = (String) this.getModel().getValue("formid");
				// 业务应用Id
				String formAppId = (String) this.getModel().getValue("bizformappid");
				KDEPlugin kdePlugin = new KDEPlugin();
				kdePlugin.bindScriptPlugin(scriptId, formId, formAppId, "DEVP");
			}
			// The parent receives number, id, unit id and type; the view closes only after the
			// data is handed back.
			Map<String, Object> returnData = new HashMap<>();
			returnData.put(SCRIPTNUMBER, scriptNumber);
			returnData.put("id", scriptId);
			returnData.put(BIZUNITID, bizUnitId);
			returnData.put(SCRIPTTYPE, scriptType);
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		}

	}

	/**
	 * Returns to the first step by reversing the panel switch that btnnext makes.
	 */
	private void before() {
		this.getView().setVisible(Boolean.FALSE, new String[] { "sourceattrflexpanel" });
		this.getView().setVisible(Boolean.TRUE, new String[] { "sourceflexpanel" });
	}

	/**
	 * Moves to the second step for the focused card. The card's title decides the script type, the
	 * default methods and their parameter counts.
	 */
	private void btnnext() {
		AbstractGrid grid = (AbstractGrid) this.getView().getControl(SCRIPTENTRYENTITY);
		int index = grid.getEntryState().getFocusRow();
		// A focus row of -1 means no card is selected, so the step does not advance.
		if (index == -1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一种插件类型。","BizScriptNewGuidePlugin_28",
							"bos-devportal-plugin", new Object[0]));
			return;
		}
		this.getView().setVisible(Boolean.FALSE, new String[] { "sourceflexpanel" });
		this.getView().setVisible(Boolean.TRUE, new String[] { "sourceattrflexpanel" });

		DynamicObject obj = this.getModel().getEntryRowEntity(SCRIPTENTRYENTITY, index);
		String title = obj.getString(TITLE);
		// The page-binding field is hidden by default and shown again only for the four form-level
		// kinds in the else branch.
		this.getView().setVisible(Boolean.FALSE, new String[] { PAGERELA });
		this.getView().setVisible(Boolean.TRUE, new String[] { "insertfun" });
		// 设置插入的方法
		if (!ResManager.loadKDString("表单插件", "BizScriptNewGuidePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]).equals(title)
				&& !ResManager.loadKDString("单据插件", "BizScriptNewGuidePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0])
						.equals(title)
				&& !ResManager.loadKDString("列表插件", "BizScriptNewGuidePlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0])
						.equals(title)
				&& !ResManager.loadKDString("移动端单据插件", "BizScriptNewGuidePlugin_7", BOS_DEVPORTAL_PLUGIN,
						new Object[0]).equals(title)) {
			if (ResManager.loadKDString("操作插件", "BizScriptNewGuidePlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]).equals(title)) {
				this.getModel().setValue("insertfun", "afterExecuteOperationTransaction,onAddValidators");
				// Counts line up with the method names by position: "1,1" gives each of the two
				// methods one parameter.
				this.getPageCache().put(PARAMCOUNTS, "1,1");
				this.getModel().setValue(SCRIPTTYPE, "4");
			} else if (ResManager.loadKDString("测试用例插件", "BizScriptNewGuidePlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0])
					.equals(title)) {
				this.getModel().setValue("insertfun", "initData");
				// initData takes no parameters, so buildParam produces an empty list for it.
				this.getPageCache().put(PARAMCOUNTS, "0");
				this.getModel().setValue(SCRIPTTYPE, "5");
			} else if (ResManager.loadKDString("流程插件", "BizScriptNewGuidePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]).equals(title)) {
				this.getModel().setValue("insertfun", "calcUserIds,formatFlowRecord,hasTrueCondition");
				this.getPageCache().put(PARAMCOUNTS, "1,1,1");
				this.getModel().setValue(SCRIPTTYPE, "7");
			} else if (ResManager.loadKDString("WEB单据API插件", "BizScriptNewGuidePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0])
					.equals(title)) {
				this.getModel().setValue("insertfun", "doAICommand,doCustomService");
				this.getPageCache().put(PARAMCOUNTS, "1,1");
				this.getModel().setValue(SCRIPTTYPE, "8");
			} else if (ResManager.loadKDString("工具类脚本插件", "BizScriptNewGuidePlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0])
					.equals(title)) {
				// The tool-class kind inserts no methods, so the method field is hidden and only
				// the type is set.
				this.getView().setVisible(Boolean.FALSE, new String[] { "insertfun" });
				this.getModel().setValue(SCRIPTTYPE, "6");
			}
		} else {

			// The form, bill, list and mobile bill kinds share seven lifecycle methods, each with
			// one parameter, and need a bound page.
			this.getView().setVisible(Boolean.TRUE, new String[] { PAGERELA });
			this.getModel().setValue("insertfun",
					"afterBindData,afterCreateNewData,click,closedCallBack,confirmCallBack,itemClick,registerListener");
			this.getPageCache().put(PARAMCOUNTS, "1,1,1,1,1,1,1");
			if (ResManager.loadKDString("表单插件", "BizScriptNewGuidePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]).equals(title)) {
				this.getModel().setValue(SCRIPTTYPE, "1");
			} else if (ResManager.loadKDString("单据插件", "BizScriptNewGuidePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]).equals(title)) {
				this.getModel().setValue(SCRIPTTYPE, "2");
			} else if (ResManager.loadKDString("列表插件", "BizScriptNewGuidePlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]).equals(title)) {
				this.getModel().setValue(SCRIPTTYPE, "3");
			} else if (ResManager.loadKDString("移动端单据插件", "BizScriptNewGuidePlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]).equals(title)) {
				this.getModel().setValue(SCRIPTTYPE, "9");
			}
		}
	}

	/**
	 * Runs the checks in order and stops at the first failure with a tip. It returns true only
	 * when every check passes.
	 */
	private boolean checkValidation() {

		String scriptName = this.getModel().getValue("scriptname").toString();
		String scriptNumber = this.getModel().getValue(SCRIPTNUMBER).toString();
		String scriptType = (String) this.getModel().getValue(SCRIPTTYPE);
		String pageRelation = (String) this.getModel().getValue(PAGERELA);

		if (StringUtils.isBlank(scriptName) || StringUtils.isBlank(scriptNumber)) {
			this.getView().showTipNotification(ResManager.loadKDString("脚本名称或编码不能为空。","BizScriptNewGuidePlugin_29",
							"bos-devportal-plugin", new Object[0]));
			return false;
		}
		if (StringUtils.isBlank(scriptType)) {
			this.getView().showTipNotification(ResManager.loadKDString("脚本类型不能为空。","BizScriptNewGuidePlugin_30",
							BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return false;
		}
		// Form-level types need a bound page before saving.
		if (("1".equals(scriptType) || "2".equals(scriptType) || "3".equals(scriptType) || "9".equals(scriptType))
				&& StringUtils.isBlank(pageRelation)) {
			this.getView().showTipNotification(ResManager.loadKDString("绑定关系不能为空。","BizScriptNewGuidePlugin_31",
							BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return false;
		}

		// The number must be one or more ASCII letters, digits or underscores; for example
		// "my_plugin1" passes and "my-plugin" fails.
		String regex = "[a-z0-9A-Z_]+";
		if (!Pattern.matches(regex, scriptNumber)) {
			this.getView().showTipNotification(ResManager.loadKDString("脚本编码只能以字母、数字和下划线组成。", "BizScriptNewGuidePlugin_32",
					BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return false;
		}

		// Uniqueness is checked across all ide_pluginscript records, not per app. The number is
		// compared in lowercase, so "MyPlugin" is rejected when "myplugin" exists. The name is
		// compared as typed.
		QFilter qNumber = new QFilter("txt_scriptnumber", "=", scriptNumber.toLowerCase());
		QFilter qName = new QFilter("txt_scriptname", "=", scriptName);
		QFilter[] filters = { qNumber };
		// 判断编码是否唯一
		if (QueryServiceHelper.exists(IDE_PLUGINSCRIPT, filters)) {
			this.getView().showTipNotification(ResManager.loadKDString("脚本编码已存在。",
							"BizScriptNewGuidePlugin_33", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return false;
		}
		filters = new QFilter[] { qName };
		// 判断名字是否唯一
		if (QueryServiceHelper.exists(IDE_PLUGINSCRIPT, filters)) {
			this.getView().showTipNotification(ResManager.loadKDString("脚本名称已存在。",
							"BizScriptNewGuidePlugin_34", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * The script text is the header comment followed by the plugin constructor.
	 */
	private String initScriptContent() {

		StringBuffer title = this.initTitleContent();
		StringBuffer mainContent = this.initMainContent();
		return title.append(mainContent).toString();
	}

	/**
	 * The header is a doc comment with the current user's name and today's date as yyyy-MM-dd.
	 */
	private StringBuffer initTitleContent() {

		StringBuffer sb = new StringBuffer();
		sb.append("/**\n").append("* @author ").append(RequestContext.get().getUserName()).append("\n")
				.append("* @date ").append(new SimpleDateFormat("yyyy-MM-dd").format(new Date())).append("\n")
				.append("*/\n");
		return sb;
	}

	/**
	 * Maps the numeric script type to a plugin class through ScriptUtil and reads that class's
	 * KSObject name, which is used as the JavaScript constructor. A non-numeric type or a class
	 * that cannot be found raises a KDException.
	 */
	private StringBuffer initMainContent() {

		String scriptType = this.getModel().getValue(SCRIPTTYPE).toString();
		String pluginJSName = "";
		try {
			Class pluginClass = Class.forName(ScriptUtil.getClassFullNameByIndex(Integer.parseInt(scriptType)));
			pluginJSName = ((KSObject) pluginClass.getAnnotation(KSObject.class)).name();
		} catch (NumberFormatException e1) {
			throw new KDException(BosErrorCode.deleteFailed, new Object[] {ResManager.loadKDString("元数据有依赖，删除失败。","BizScriptNewGuidePlugin_35",BOS_DEVPORTAL_PLUGIN, new Object[0])});
		} catch (ClassNotFoundException e2) {
			throw new KDException(BosErrorCode.deleteFailed, new Object[] {ResManager.loadKDString("元数据有依赖，删除失败。","BizScriptNewGuidePlugin_35",BOS_DEVPORTAL_PLUGIN, new Object[0])});
		}

		StringBuffer mainContent = new StringBuffer();
		// Produces "var plugin = new <name>({" and a newline, then the function bodies, then
		// "});".
		mainContent.append("var plugin = new ").append(pluginJSName).append("({").append("\n")
				.append(this.initFunctionContent()).append("});");
		return mainContent;
	}

	/**
	 * Builds one empty function per inserted method. An empty insertfun yields just a newline,
	 * giving "new <name>({\n\n});".
	 */
	private StringBuffer initFunctionContent() {

		String insertMethods = this.getModel().getValue("insertfun").toString();
		if ("".equals(insertMethods)) {
			return new StringBuffer("\n");
		}
		StringBuffer functionContent = new StringBuffer();
		// Methods and counts are paired by position, so paramcounts must hold at least as many
		// entries as insertfun has names.
		List<String> methods = Arrays.asList(insertMethods.split(","));
		List<String> paramCounts = Arrays.asList(this.getPageCache().get(PARAMCOUNTS).split(","));

		Iterator<String> iterator = methods.iterator();
		Iterator<String> paramIterator = paramCounts.iterator();
		// 拼装转发函数类容
		while (iterator.hasNext()) {
			// A comma and newline are written before every function except the first.
			if (!"".equals(functionContent.toString())) {
				functionContent.append(",").append("\n");
			}
			String methodName = iterator.next();
			int paramCount = Integer.parseInt(paramIterator.next());
			StringBuffer function = new StringBuffer();
			// For example, method initData with count 0 becomes a tab, "initData : function(){",
			// then a newline-tab line and a closing "}" on its own tab-indented line.
			function.append('\t').append(methodName).append(" : function(").append(buildParam(paramCount))
					.append("){").append("\n\t").append("\n\t}");
			functionContent.append(function);
		}
		functionContent.append('\n');
		return functionContent;
	}

	/**
	 * Builds the parameter list from a count: 0 gives an empty list and 1 gives "e". Larger counts
	 * number the names, so 3 gives "e1,e2,e3". A negative count gives an empty list because the
	 * loop never runs.
	 */
	private StringBuffer buildParam(int paramCount) {

		if (paramCount == 0) {
			return new StringBuffer();
		}
		if (paramCount == 1) {
			return new StringBuffer("e");
		}
		StringBuffer param = new StringBuffer();
		for (int i = 0; i < paramCount; i++) {
			if (i == 0) {
				param.append("e1");
			} else {
				param.append(",e").append(i + 1);
			}
		}
		return param;
	}

	// 插入方法
	private void insertFunction() {
		// Opens the insert-method dialog for the selected type's plugin class and passes the
		// current method list. The result comes back through closedCallBack as
		// insertfuncloseaction, which overwrites insertfun and paramcounts.
		String scriptType = (String) this.getModel().getValue(SCRIPTTYPE);
		// The type is set only by btnnext, so this stops the dialog from opening before a card has
		// been chosen.
		if (StringUtils.isBlank(scriptType)) {

			this.getView().showTipNotification(ResManager.loadKDString("请先选择插件类型。", "BizScriptNewGuidePlugin_36",
					BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		String pluginClassFullName = ScriptUtil.getClassFullNameByIndex(Integer.parseInt(scriptType));
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_insertmethod");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("classfullname", pluginClassFullName);
		parameter.setCustomParam("insertfun", this.getModel().getValue("insertfun"));
		parameter.setCloseCallBack(new CloseCallBack(this, "insertfuncloseaction"));
		this.getView().showForm(parameter);
	}
}
