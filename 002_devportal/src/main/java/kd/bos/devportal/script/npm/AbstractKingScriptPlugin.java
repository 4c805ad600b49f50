/*
 * Provides the shared base for the script registration and editing forms. Subclasses call check
 * before saving; it reports problems through showNotification, and when the action came from the
 * code editor, sendMessage also answers the editor on the matching response channel. The remaining
 * helpers derive script settings from the form show parameters: the bound page (bizpagenumber),
 * its metadata id, its business unit, the script type and the default template. They also build
 * the lowercase script path and the plugin entry that is handed back to the parent list.
 */
package kd.bos.devportal.script.npm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.events.KingScriptEditorListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 脚本（KingScript）注册与编辑界面的公共基类：脚本编码校验、脚本路径与类型、模板、编辑器代码，以及返回父页面的插件信息。
 */
public abstract class AbstractKingScriptPlugin extends AbstractFormPlugin implements KingScriptEditorListener {

	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	/** 代码编辑器控件Key */
	protected static final String CODE_EDITOR = "kingscripteditap";
	/** 脚本插件在插件列表中的类型 */
	private static final int PLUGIN_TYPE_KINGSCRIPT = 4;
	/**
	 * Pattern.matches tests the whole string, which must be one or more ASCII letters, digits or
	 * underscores; for example sal_order1 passes and sal-order fails.
	 */
	private static final String NUMBER_REGEX = "[a-z0-9A-Z_]+";

	/** 脚本版本的时间精度：秒 */
	protected final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** 记录打开方式：从设计器（带页面编码）打开为 designer，否则为 devportal */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Later events read this page cache value to learn how the form was opened; a blank or
		// missing bizpagenumber counts as devportal.
		String formNumber = (String) getView().getFormShowParameter().getCustomParam("bizpagenumber");
		getPageCache().put("editorOpenType", StringUtils.isNotBlank(formNumber) ? "designer" : "devportal");
	}

	/** 编辑器动作，子类按需处理 */
	@Override
	public void codeEditorAction(kd.bos.form.control.events.KingScriptEditorEvent e) {
	}

	/**
	 * 保存前校验：脚本编码、名称必填，编码只能由字母、数字和下划线组成。
	 *
	 * @param param 编辑器动作参数，界面按钮触发时为空
	 */
	protected boolean check(Map<String, Object> param) {
		String number = (String) getModel().getValue("scriptnumber");
		String name = (String) getModel().getValue("scriptname");
		// Blank values fail here first, so Pattern.matches never receives a null number.
		if (StringUtils.isBlank(number) || StringUtils.isBlank(name)) {
			showNotification(param, ResManager.loadKDString("脚本名称或编码不能为空。", "BizScriptNewGuidePlugin_29",
					BOS_DEVPORTAL_PLUGIN), ErrorLevel.Warning);
			return false;
		}
		if (!Pattern.matches(NUMBER_REGEX, number)) {
			// Focus moves to the number field only for the format error; the empty-field case
			// leaves focus where it is.
			setFocus("scriptnumber");
			showNotification(param, ResManager.loadKDString("脚本编码只能以字母、数字和下划线组成。", "BizScriptNewGuidePlugin_32",
					BOS_DEVPORTAL_PLUGIN), ErrorLevel.Warning);
			return false;
		}
		return true;
	}

	/**
	 * 提示信息：界面按钮触发时以通知显示；编辑器动作触发时同时回复编辑器该动作的结果。
	 */
	protected void showNotification(Map<String, Object> param, String msg, ErrorLevel level) {
		// Info maps to a success notification and Error to an error notification; every other
		// level, including the Warning used by check, shows a tip.
		if (level == ErrorLevel.Info) {
			getView().showSuccessNotification(msg);
		} else if (level == ErrorLevel.Error) {
			getView().showErrorNotification(msg);
		} else {
			getView().showTipNotification(msg);
		}
		if (param != null) {
			// The editor is answered only when the action carried parameters. success is true and
			// code is 0 only for Info; any other level sends false and -1.
			sendMessage(param, msg, level == ErrorLevel.Info, level == ErrorLevel.Info ? "0" : "-1");
		}
	}

	/**
	 * 回复编辑器一个动作的结果：调试协议回复到 codeEditorDebugProtocolResponse，其余动作回复到 codeEditorActionResponse。
	 */
	protected void sendMessage(Map<String, Object> args, String msg, boolean success, String code) {
		Map<String, Object> response = new HashMap<>(8);
		response.put("id", args.get("id"));
		response.put("debugId", args.get("debugId"));
		response.put("method", args.get("method"));
		response.put("success", success);
		response.put("code", code);
		response.put("message", msg);
		// The presence of a debugId key, even with a null value, routes the reply to the debug
		// protocol channel. id, debugId and method are copied from the request unchanged.
		String method = args.containsKey("debugId") ? "codeEditorDebugProtocolResponse" : "codeEditorActionResponse";
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(CODE_EDITOR, method, new Object[] { response });
	}

	/** 编辑器中的代码 */
	protected String getCode() {
		KingScriptEdit edit = getControl(CODE_EDITOR);
		// Gives an empty string instead of null when the editor control is absent or holds no
		// text, so callers can use the result directly.
		return edit == null || edit.getText() == null ? "" : edit.getText();
	}

	protected void setFocus(String key) {
		// A missing control is ignored, so callers need not check that the key exists on this
		// form.
		Control control = getControl(key);
		if (control != null) {
			control.focus();
		}
	}

	/**
	 * 返回父页面（插件注册列表）的脚本插件信息
	 */
	protected void returnDataToParent(String bizAppId, String scriptId, String className, String description,
			boolean enable) {
		// The map becomes the parent's return data; Type is always 4 for a script plugin, and FPK
		// carries the script id.
		Map<String, Object> plugin = new HashMap<>(8);
		plugin.put("ClassName", className);
		plugin.put("Enabled", enable);
		plugin.put("Description", description);
		plugin.put("Type", PLUGIN_TYPE_KINGSCRIPT);
		plugin.put("FPK", scriptId);
		plugin.put("BizAppId", bizAppId);
		getView().returnDataToParent(plugin);
	}

	/** 脚本绑定的页面（父页面传来的页面编码），找不到时为空 */
	protected DynamicObject getForm() {
		String formNumber = (String) getView().getFormShowParameter().getCustomParam("bizpagenumber");
		if (StringUtils.isBlank(formNumber)) {
			return null;
		}
		// The page is found by its number, not its id; the result is null when no row matches.
		return BusinessDataServiceHelper.loadSingle("bos_formmeta", "id,number,bizappid,modeltype",
				new QFilter[] { new QFilter("number", "=", formNumber) });
	}

	/** 设计器中的元数据ID：父页面传来的 id，没有时为绑定页面的ID */
	protected String getMetaId() {
		// An explicit id parameter wins. Otherwise the page found by bizpagenumber supplies the
		// id, and the result is null when neither is available.
		String id = (String) getView().getFormShowParameter().getCustomParam("id");
		if (StringUtils.isNotBlank(id)) {
			return id;
		}
		DynamicObject form = getForm();
		return form == null ? null : form.getString("id");
	}

	/** 当前打开的子设计器名称（列表、移动端等），主设计器为空 */
	protected String getSubDesignerName() {
		IFormView parent = getView().getParentView();
		// The result is null when the form was opened without a parent view.
		return parent == null ? null : new PropertyEditHelper().getSubDesignerName(parent);
	}

	/** 页面所在的业务单元（功能分组）ID，未分组时为空字符串 */
	protected String getBizunit(String formId) {
		// A blank form id and a page with no relation row both give an empty string.
		if (StringUtils.isBlank(formId)) {
			return "";
		}
		DynamicObject rel = BusinessDataServiceHelper.loadSingle("bos_devportal_unitrelform", "bizunit",
				new QFilter[] { new QFilter("form", "=", formId) });
		return rel == null ? "" : rel.getString("bizunit");
	}

	/**
	 * 脚本在模块内的路径：业务云编码、应用编码、脚本编码以分隔符连接，小写。
	 */
	protected String getClassName(String bizAppId, String scriptNumber, String separator) {
		// Both lookups read from caches. For cloud number cl, app number Ap1, script Edit and
		// separator "/", the result is cl/ap1/edit; a missing cloud row leaves the leading part
		// empty, giving /ap1/edit.
		AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		DynamicObject cloud = BusinessDataServiceHelper.loadSingleFromCache(app.getBizCloudID(), "bos_devportal_bizcloud",
				"number");
		String cloudNumber = cloud == null ? "" : cloud.getString("number");
		return (cloudNumber + separator + app.getNumber() + separator + scriptNumber).toLowerCase();
	}

	/** 脚本所属的模块：当前开发商标识 */
	protected String getModule(String bizAppId) {
		return ISVService.getISVInfo().getId();
	}

	/**
	 * 脚本类型（ScriptUtil 的类型序号）：操作插件过滤时为操作插件，否则按页面模型类型。
	 */
	protected String getScriptType(String modelType) {
		String filter = (String) getView().getFormShowParameter().getCustomParam("scripttypefilter");
		// The operate filter overrides any model type and gives the operation plugin value 4, even
		// for a bill page.
		if ("operate".equalsIgnoreCase(filter)) {
			return "4";
		}
		// No model type, or an unlisted one, gives the form plugin value 1. The values match
		// ScriptType: for example, BillListModel gives 3 (ListPlugin) and MobileFormModel gives 9
		// (MobBillPlugin).
		if (modelType == null) {
			return "1";
		}
		switch (modelType) {
		case "BillFormModel":
		case "BaseFormModel":
			return "2";
		case "ListModel":
		case "BillListModel":
			return "3";
		case "MobileBillFormModel":
		case "MobileFormModel":
			return "9";
		case "PrintModel":
			return "12";
		default:
			return "1";
		}
	}

	/** 代码模板：父页面指定的模板脚本，否则为该类型脚本的模板 */
	protected String getTemplateId() {
		String templateId = (String) getView().getFormShowParameter().getCustomParam("templateid");
		if (StringUtils.isNotBlank(templateId)) {
			return templateId;
		}
		// The modelType parameter takes priority. The bound page's model type is used only when
		// that parameter is blank, and if neither exists getScriptType falls back to 1.
		String modelType = (String) getView().getFormShowParameter().getCustomParam("modelType");
		DynamicObject form = getForm();
		if (StringUtils.isBlank(modelType) && form != null) {
			modelType = form.getString("modeltype");
		}
		// Looks for a row flagged istemplate with the matching script type; the result is null
		// when no template of that type exists.
		DynamicObject template = BusinessDataServiceHelper.loadSingle("ide_pluginscript", "id",
				new QFilter[] { new QFilter("istemplate", "=", Boolean.TRUE),
						new QFilter("cbox_script_type", "=", getScriptType(modelType)) });
		return template == null ? null : template.getString("id");
	}

	/** 脚本头注释：作者与日期 */
	protected StringBuffer initTitleContent() {
		// Uses a separate date-only formatter, not the seconds-precision field, so the header
		// shows only the day. It returns the buffer so callers can keep appending the script body.
		StringBuffer sb = new StringBuffer();
		sb.append("/**\n").append("* @author ").append(RequestContext.get().getUserName()).append("\n")
				.append("* @date ").append(new SimpleDateFormat("yyyy-MM-dd").format(new Date())).append("\n")
				.append("*/\n");
		return sb;
	}
}
