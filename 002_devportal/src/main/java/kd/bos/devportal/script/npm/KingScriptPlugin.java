/*
 * Backs a form for editing one stored script record (entity ide_pluginscript): it loads an
 * existing script or a template into the code editor, saves new or changed scripts, and answers
 * requests from the editor control. The page cache carries the state the handlers share: script
 * id, class path, view status, last saved code and the modify time seen at open or last save.
 * Saving runs check first, which refuses on a version conflict, an ISV mismatch or a running debug
 * session, and then takes addNew or update. In edit mode setCodeEditorConfig takes a mutex lock
 * and tells the editor whether editing and debugging are allowed.
 */
package kd.bos.devportal.script.npm;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.events.KingScriptEditorEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.kingscript.debug.endpoint.DebugServerEndpoint;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.ModuleExports;
import kd.sdk.kingscript.exception.EnginePoolNotReadyException;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;

public class KingScriptPlugin extends AbstractKingScriptPlugin {

	/**
	 * Shared by all instances of this plugin.
	 */
	private static Log logger = LogFactory.getLog(KingScriptPlugin.class);

	/**
	 * Resource project name passed to every ResManager.loadKDString call here to look up localized
	 * messages.
	 */
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	// 确认——>保存并返回上级页面
	private static final String OK = "ok";
	// 保存
	private static final String SAVE = "save";
	// 退出
	private static final String EXIT = "exit";
	// 导出
	private static final String EXPORT = "export";
	/**
	 * Export icon key; click handles it the same way as EXPORT.
	 */
	private static final String EXPORTICON = "exporticon";
	// 入门指南
	private static final String GUIDE = "guide";
	/**
	 * Label key for the guide; click handles it the same way as GUIDE.
	 */
	private static final String GUIDE_LABEL = "guidelabel";
	// 代码编辑器控件Key
	private static final String CODE = "kingscripteditap";

	// 编辑器动作code
	private static final String ACTION_SCRIPT_CODE_SAVE = "saveCodeEditorCont";
	/**
	 * Editor action asking for the export list of named modules; handled by listModuleExports.
	 */
	private static final String ACTION_SCRIPT_LISTMODULE_EXPORTS = "listModuleExports";

	/**
	 * Callback id of the unsaved-changes confirm box opened on exit; confirmCallBack closes the
	 * view only for this id.
	 */
	private static final String CONFIRM_CALL_BACK_EDITOR_SAVE = "editorSaveCallBack";
	
	/**
	 * Editor action asking for its configuration; handled by setCodeEditorConfig.
	 */
	private static final String GET_CODEEDITOR_CONFIG="getCodeEditorConfig";

	/**
	 * Editor action carrying a debugger protocol message; handled by sendCodeEditorDebugProtocol.
	 */
	private static final String SEND_CODE_EDITOR_DEBUG_PROTOCOL = "sendCodeEditorDebugProtocol";

	@SuppressWarnings("unchecked")
	@Override
	public void registerListener(final EventObject evt) {
		// Every button key that click switches on must be registered here, or its click never
		// arrives.
		this.addClickListeners(new String[] { OK, EXIT, SAVE, EXPORT, EXPORTICON, GUIDE, GUIDE_LABEL });
		// Registers this plugin as the editor's listener so codeEditorAction receives save, module
		// export, config and debug requests.
		KingScriptEdit edit = this.getControl(CODE);
		edit.addScriptEditorListener(this);
	}


	@Override
	public void afterCreateNewData(EventObject evt) {
		super.afterCreateNewData(evt);
		// 1.获取父页面传递的参数：业务应用id，脚本id
		// 2.根据脚本id，更新脚本名称，脚本编号，描述，编辑器代码
		// 3.脚本id为空时，加载代码模版
		String id = (String) this.getView().getFormShowParameter().getCustomParam("bizscriptid");
		// 部分引用的脚本参数
		Object pluginstr = this.getView().getFormShowParameter().getCustomParam("plugin");
		// A direct script id takes priority; otherwise a plugin map from the caller supplies the
		// id under FPK; with neither, the page opens as a new script built from a template.
		if (StringUtils.isNotBlank(id)) {
			// 脚本ID不为空时
			loadScript(id);
		} else if (pluginstr instanceof Map) {
			// The plugin map is also read again by beforeClosed, which adds the current
			// description to it and returns it to the parent.
			Map<String, Object> pluginMap = (Map<String, Object>) pluginstr;
			id = (String) pluginMap.get("FPK");
			loadScript(id);
		} else {
			// 点击列表新增，加载表单描述以及代码模版等信息
			String templateId = getTemplateId();
			if (StringUtils.isNotBlank(templateId)) {
				DynamicObject scriptObj = BusinessDataServiceHelper.loadSingle(templateId, "ide_pluginscript");
				// A missing template record gives empty content, so the editor gets only the title
				// text from initTitleContent.
				String content = scriptObj == null ? "" : scriptObj.getString("txt_scriptcontext_tag");
				StringBuffer title = initTitleContent();
				title.append(content);
				setCode(title.toString());
			} 
		}

		// loadScript sets viewStatus to edit, so here the script number is locked only when an
		// existing script was opened.
		String viewStatus = getPageCache().get("viewStatus");
		if ("edit".equals(viewStatus)) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "scriptnumber" });
		}
	}



	/**
	 * 根据脚本ID加载脚本内容、名称、编码、描述、编辑器代码加载到编辑器界面，适用于脚本ID不为空时
	 * 
	 * @param id 脚本ID
	 */
	private void loadScript(String id) {
		// A blank id loads nothing and leaves the cache untouched, so the page then behaves as a
		// new script.
		if (StringUtils.isNotBlank(id)) {
			// 获取脚本相关信息
			DynamicObject scriptObj = BusinessDataServiceHelper.loadSingle(id, "ide_pluginscript");
			String name = scriptObj.getString("txt_scriptname");
			String number = scriptObj.getString("txt_scriptnumber");
			String description = scriptObj.getString("description");
			String content = scriptObj.getString("txt_scriptcontext_tag");
			String className = scriptObj.getString("classname");
			scriptObj.getString("bizappid");
			// 保存脚本id、路径
			getPageCache().put("id", id);
			getPageCache().put("classname", className);
			getPageCache().put("viewStatus", "edit");
			// Stores the record's modify time, in milliseconds, keyed by script id;
			// checkScriptVersion compares it with the stored time before each save.
			String modifiDateTime = String.valueOf(scriptObj.getDate("modifydate").getTime());
			getPageCache().put("openmodifytime" + id, modifiDateTime);
			
			getModel().setValue("scriptnumber", number);
			getModel().setValue("scriptname", name);
			getModel().setValue("description", description);
			// setCode also caches this text as the saved baseline used by the exit check.
			this.setCode(content);
		}
	}

	/**
	 * Answers the editor's config request by pushing path, number, name and the debug and edit
	 * flags into the editor control through the client view proxy.
	 */
	private void setCodeEditorConfig() {
		List<Object> args = new ArrayList<>(10);
		Map<String, Object> map = new HashMap<>(16);
		String className = getPageCache().get("classname");
		String number = (String) getModel().getValue("scriptnumber");
		String name = (String) getModel().getValue("scriptname");
		String scriptId = getPageCache().get("id");
		String viewStatus = getPageCache().get("viewStatus");
		// Debugging needs a class path, so a script not yet saved never gets debugging.
		boolean debugEnable = isDebugEnable(className);
		boolean editEnable = true;
		if ("edit".equals(viewStatus)) { // 编辑模式
			this.getView().setEnable(Boolean.FALSE, new String[] { "scriptnumber" });
			// Editing is allowed only when the script's ISV matches the current one; a failed lock
			// then also turns off both editing and debugging.
			editEnable = isEditEnable(scriptId);
			// The lock is taken each time the editor asks for its config in edit mode; on failure
			// requireLock has already shown the error.
			if(!requireLock(scriptId)) {
				debugEnable=false;
				editEnable=false;
			}
			if (!editEnable) {
				// A read-only view disables the fields and the save buttons as well as the editor,
				// so no save path stays reachable.
				this.getView().setEnable(Boolean.FALSE,
						new String[] { "scriptnumber", "scriptname", "description","kingscripteditap", "save", "ok", "autogenerate", "autogenerateicon",
								"autogeneratelabel" });
			}
		}
		map.put("scriptPath", className);
		map.put("scriptCode", number);
		map.put("scriptName", name);
		map.put("debugEnable",debugEnable);
		map.put("editEnable",editEnable);
		args.add(map);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(this.getControl(CODE).getKey(), "setCodeEditorConfig", new Object[] { args });
	}

	/**
	 * Debugging is on by default; setting the kingscript.debug.enable system property to anything
	 * other than true (case ignored) turns it off.
	 */
	private boolean isDebugEnable(String className) {
		if (StringUtils.isBlank(className)) {
			return false;
		}
		String debugEnable = System.getProperty("kingscript.debug.enable", "true");
		return Boolean.parseBoolean(debugEnable);
	}

	/*
	*当前ISV与脚本的ISV一致时才可编辑
	*/
	private boolean isEditEnable(String scriptId) {
		// The match ignores case; a null current ISV always blocks editing.
		boolean editEnable = true;
		DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
		String sriptIsv = scriptInfo.getString("isv");
		String isv = ISVService.getISVInfo().getId();
		if (isv == null || !isv.equalsIgnoreCase(sriptIsv)) {
			editEnable = false;
		}
		return editEnable;
	}

	/*
	*判断脚本是否被表单使用，入口是设计器时才进行判断
	*如果有绑定，返回 true；如果没有绑定，返回 false
	*/
	private boolean isBindScript() {
		// Returns true, meaning treat as bound, whenever the check does not apply: not opened from
		// a designer, or no metadata id for an operation script.
		String editOpenType = getPageCache().get("editorOpenType");
		// 不是设计器打开不做绑定检查
		if (!"designer".equals(editOpenType)) {
			return true;
		}
		String className = getPageCache().get("classname");
		String formId = (String) this.getView().getFormShowParameter().getCustomParam("bizpagenumber");
		// 脚本类型过滤
		String scriptTypeFilter = (String) this.getView().getFormShowParameter().getCustomParams()
				.get("scripttypefilter");
		// 操作插件脚本
		if ("operate".equalsIgnoreCase(scriptTypeFilter)) {
			// Operation scripts are matched against the plugins of every operation on the entity's
			// root; the first class name that matches, ignoring case, counts as bound.
			String id=getMetaId();
			if(StringUtils.isBlank(id)) {
				return true;
			}
			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
			List<Operation> operations = entityMetadata.getRootEntity().getOperations();
			// An entity with no operations cannot bind the script.
			if (operations == null || operations.isEmpty()) {
				return false;
			}
			for (Operation operation : operations) {
				List<Plugin> pluginList = operation.getPlugins();
				if (pluginList == null || pluginList.isEmpty()) {// 该操作没有绑定插件，继续检查下一个操作
					continue;
				}
				for (Plugin plugin : pluginList) {
					String pluginName = plugin.getClassName();
					if (className.equalsIgnoreCase(pluginName)) {
						return true;
					}
				}
			}
		} else {
			// Other script types are matched against the form plugins picked by the current
			// sub-designer, with a case-sensitive compare.
			List<Plugin> plugins = getPluginsByType(formId);
			if (plugins == null || plugins.isEmpty()) {// 脚本没有绑定插件，返回未绑定
				return false;
			}
			for (Plugin plugin : plugins) {
				if (plugin.getClassName().equals(className)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 按当前子设计器类型获取根节点上的插件
	 * 
	 * @param formId 表单编码
	 * @return 插件列表
	 */
	private List<Plugin> getPluginsByType(String formId) {
		List<Plugin> plugins = null;
		// The sub-designer name decides which part of the form metadata to read; a blank name
		// means the form's own root.
		String designerName = getSubDesignerName();
		String id=getMetaId();
		FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
		FormAp rootAp = formMetadata.getRootAp();
		if (StringUtils.isBlank(designerName)) {
			return rootAp == null ? null : rootAp.getPlugins();
		}
		switch (designerName) {
		case "MobListMeta":
			// The list and mobile names only apply to bill forms; for any other form plugins stays
			// null, which isBindScript reads as not bound.
			if (rootAp instanceof BillFormAp) {
				plugins = ((BillFormAp) rootAp).getMobListMeta().getRootAp().getPlugins();
			}
			break;
		case "ListMeta":
			if (rootAp instanceof BillFormAp) {
				plugins = ((BillFormAp) rootAp).getListMeta().getRootAp().getPlugins();
			}
			break;
		case "MobMeta":
			if (rootAp instanceof BillFormAp) {
				plugins = ((BillFormAp) rootAp).getMobMeta().getRootAp().getPlugins();
			}
			break;
		default:
			// Any other designer name falls back to the form root's plugins.
			plugins = rootAp.getPlugins();
			break;
		}
		return plugins;
	}

	private void sendCodeEditorDebugProtocol(Map<String, Object> args) {
		if (args == null) {
			getView().showTipNotification(
					ResManager.loadKDString("启动调试参数为空，启动失败。", "KingScriptPlugin_15", BOS_DEVPORTAL_PLUGIN));
			return;
		}
		// Only the prepare message checks that the script is bound to the form; all other protocol
		// messages go straight to the debug server.
		if ("Debugger.prepare".equals(args.get("method"))) {
			if (!isBindScript()) {
				String msg = ResManager.loadKDString("检测到当前脚本未与表单绑定，请先保存设计器。", "KingScriptPlugin_12",
						BOS_DEVPORTAL_PLUGIN);
				this.getView().showTipNotification(msg);
				// Replies to the editor with the same message and a failure flag so the editor can
				// drop the debug start; the message is not forwarded.
				sendMessage(args, msg, false, "-3");
				return;
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString("启动调试成功，可到本会话中对应页面进行测试。",
						"KingScriptPlugin_11", BOS_DEVPORTAL_PLUGIN));
			}
		}
		// Forwards the whole argument map as JSON to the debug session named by debugId.
		String debugId = (String) args.get("debugId");
		DebugServerEndpoint debugServer = new DebugServerEndpoint();
		debugServer.request(debugId, SerializationUtils.toJsonString(args));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {


	}

	/**
	 * Dispatches editor requests by key; a blank or unknown key does nothing.
	 */
	public void codeEditorAction(KingScriptEditorEvent evt) {

		String key = evt.getKey();
		if (StringUtils.isBlank(key)) {
			return;
		}
		switch (key) {
		case ACTION_SCRIPT_CODE_SAVE:
			// The editor's parameter map goes to check and save, which pass it to showNotification
			// for every message.
			if (check(evt.getParam())) {
				this.save(false, evt.getParam());
			}
			break;
		case ACTION_SCRIPT_LISTMODULE_EXPORTS:
			listModuleExports(evt.getParam());
			break;
		case GET_CODEEDITOR_CONFIG:
			setCodeEditorConfig();
			break;
		case SEND_CODE_EDITOR_DEBUG_PROTOCOL:
			sendCodeEditorDebugProtocol(evt.getParam());
			break;
		default:
			break;
		}
	}
	// 列出指定模块的导出列表
	private void listModuleExports(Map<String, Object> args) {
		// Does nothing without a modules entry, so the editor gets no reply then.
		if(args == null || args.isEmpty() || !args.containsKey("modules")) {
			return;
		}
		List<String> modules = (List<String>) args.get("modules");
		String moduleExportsStr = "";
		// try-with-resources closes the engine borrowed from ProjectInitializerManager after use.
		try (KingScriptEngine engine = ProjectInitializerManager.getEngine(false)) {
			ModuleExports moduleExports = engine.listModuleExports(modules.toArray(new String[modules.size()]));
			moduleExportsStr = moduleExports.toJSONString();
		} catch (EnginePoolNotReadyException e) {
			getView()
					.showTipNotification(ResManager.loadKDString("脚本引擎池正在初始化，请稍候再试。", "KingScriptPlugin_0", BOS_DEVPORTAL_PLUGIN));
		}
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(CODE, "setModuleExports", new Object[] { moduleExportsStr });
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
		// 确定按钮
		case OK:
			if (check(null)) {
				// OK saves and then closes the page, returning data to the parent; SAVE keeps the
				// page open.
				save(true, null);
			}
			break;
		// 保存按钮
		case SAVE:
			if (check(null)) {
				this.save(false, null);
			}
			break;
		// 退出按钮
		case EXIT:
			// The cached code is the text last loaded or saved; a case-insensitive difference from
			// the current editor text, or any changed model field, counts as unsaved.
			String code = getPageCache().get("kingscripteditap");
			if (getModel().getDataChanged() || !StringUtils.equalsIgnoreCase(code, getCode())) {//弹框
				this.getView().showConfirm(ResManager.loadKDString("编辑器数据还有改动未保存，是否退出？", "KingScriptPlugin_1", BOS_DEVPORTAL_PLUGIN), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener(CONFIRM_CALL_BACK_EDITOR_SAVE));
				// Closing is left to confirmCallBack when the user answers Yes.
				return;
			}
			this.getView().close();
			break;
		case EXPORT:
		case EXPORTICON:
			String scriptId = getPageCache().get("id");
			// Export works only on a stored record, so a new script must be saved first.
			if (StringUtils.isBlank(scriptId)) {
				getView().showTipNotification(ResManager.loadKDString("请先保存脚本内容。", "KingScriptPlugin_3", BOS_DEVPORTAL_PLUGIN));
				return;
			}
			DevportalUtil.exportScriptCallBack(scriptId, getView());
			break;

		case GUIDE:
		case GUIDE_LABEL:
			getView().openUrl("https://docs.example/article/474603833033832192");
			break;
		default:
			break;
		}

	}

	@Override
	protected boolean check(Map<String, Object> param) {
		// The parent's checks run first; a new script with no id needs no stored-record checks.
		if (!super.check(param)) {
			return false;
		}
		String scriptId = getPageCache().get("id");
		if (StringUtils.isBlank(scriptId)) {
			return true;
		}
		DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
		// Order matters: a version conflict is reported before the ISV and debug checks.
		if (!checkScriptVersion(scriptInfo, param)) {
			return false;
		}
		String sriptIsv = scriptInfo.getString("isv");
		String isv = ISVService.getISVInfo().getId();
		if (isv == null || !isv.equalsIgnoreCase(sriptIsv)) {
			showNotification(param, DevportalUtil.getNoPermissionTip(), ErrorLevel.Warning);
			return false;
		}
		String debugInfo = getDebugInfo();
		if (StringUtils.isNotBlank(debugInfo)) {
			// The user name shown is the text after the first colon of the debug info, or the
			// whole text if there is none; for example a:b gives b.
			String debugUser = debugInfo.indexOf(":") == -1 ? debugInfo : debugInfo.substring(debugInfo.indexOf(":") + 1);
			showNotification(param, String.format(ResManager.loadKDString("用户【%s】正在调试脚本，暂不能保存。", "KingScriptPlugin_14", BOS_DEVPORTAL_PLUGIN), debugUser), ErrorLevel.Warning);
			return false;
		}
		return true;
	}

	/**
	 * Reports a conflict when the stored modify time is not earlier than the time seen at open or
	 * last save plus 5000 ms. Example: seen 1,000,000 and stored 1,003,000 passes; stored
	 * 1,006,000 fails.
	 */
	private boolean checkScriptVersion(DynamicObject scriptInfo, Map<String, Object> param) {
		String scriptId = getPageCache().get("id");
		String saveModifyId = scriptInfo.getString("modifier_id");// 保存脚本最后一次修改人id
		Long saveModifyDate = scriptInfo.getDate("modifydate").getTime();
		String openModifyDate = getPageCache().get("openmodifytime" + scriptId);
		RequestContext.get().getUserId();
		// Without a recorded open time, as for a script added in this session before any save
		// recorded one, the check passes.
		if (openModifyDate == null || saveModifyDate == null || (saveModifyDate < Long.parseLong(openModifyDate) + 5000L)) {
			return true;
		}
		// Names the last modifier and time when the user can be found; if the user lookup gives
		// nothing, no message is shown but the save is still refused.
		if (StringUtils.isNotBlank(saveModifyId)) {
			Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(saveModifyId));
			if (userInfo != null) {
				showNotification(param,
						String.format(ResManager.loadKDString("该脚本数据已经被%1$s在%2$s保存，可能存在版本冲突，请重新打开该脚本后再修改。", "KDEPlugin_47", BOS_DEVPORTAL_PLUGIN), userInfo.get("name"),
								DateFormat.getDateTimeInstance().format(saveModifyDate)),
						ErrorLevel.Error);
			}
		} else {
			showNotification(param, ResManager.loadKDString("该脚本数据已经被其他用户保存，可能存在版本冲突，请重新打开该脚本后再修改。", "KDEPlugin_50", BOS_DEVPORTAL_PLUGIN), ErrorLevel.Error);
		}
		return false;
	}	

	@Override
	public void beforeClosed(BeforeClosedEvent evt) {
		// Returns data to the parent only for a script that has an id; an unsaved new script
		// closes without returning anything.
		super.beforeClosed(evt);
		String scriptId = getPageCache().get("id");
		String status = getPageCache().get("viewStatus");
		DynamicObject obj = null;
		
		if(StringUtils.isNotBlank(scriptId)) {
			FormShowParameter parameter = this.getView().getFormShowParameter();
			String bizAppId = (String) parameter.getCustomParam("bizappid");
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
			String description = dynamicObject.getString("description");
			// In edit mode the caller's plugin map is handed back with the current stored
			// description; OK sets viewStatus to edit before it closes, so this branch also runs
			// after OK.
			if("edit".equals(status)){
				Object plugin = parameter.getCustomParam("plugin");
				if(plugin!=null){
					Map<String, Object> pluginMap = (Map<String,Object>)plugin;
					pluginMap.put("Description", description);
					this.getView().returnDataToParent(plugin);  
				}
			}else{
				// 返回业务应用ID，脚本ID，脚本路径，说明给父页面
				String className = dynamicObject.getString("classname");
				// A new script saved with SAVE and then closed returns its ids, path and
				// description here, with the last argument false, as against true in save.
				this.returnDataToParent(bizAppId, scriptId, className, description, false);
			}
		}
		
	}

	private void save(boolean isOkClick, Map<String, Object> param) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String bizAppId = (String) parameter.getCustomParam("bizappid");
		String description = (String) this.getModel().getValue("description");
		String scriptId = getPageCache().get("id");
		DynamicObject obj = null;
		// No cached id means a new record; addNew returns null on failure, having already reported
		// any error it found, and save stops.
		if (StringUtils.isBlank(scriptId)) {
			obj = addNew(param);
			if (obj == null) {// 校验不通过时返回空
				return;
			}
			scriptId = obj.getString("id");
			getPageCache().put("id", scriptId);
			// A new record gets its edit lock here, since setCodeEditorConfig locked nothing while
			// the page was in new mode.
			requireLock(scriptId);
		} else {
			obj = this.update(scriptId);
		}
		// The saved code becomes the new baseline for the exit check.
		getPageCache().put(CODE, getCode());
		showNotification(param,
				ResManager.loadKDString("保存成功。", "KingScriptPlugin_8", BOS_DEVPORTAL_PLUGIN), ErrorLevel.Info);

		// 记录脚本路径、ID及本次保存时间
		String className = obj.getString("classname");
		String id = obj.getString("id");
		getPageCache().put("id", id);
		
		// The save time is cut to whole seconds by the format round trip, as in update, so a later
		// check of this page's own save falls inside the 5000 ms window.
		Timestamp time=Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		long newModifyDate = time.getTime();
		String modifiDateTime = String.valueOf(newModifyDate);
		getPageCache().put("openmodifytime" + scriptId, modifiDateTime);

		// Clears the model's changed flag so exit no longer asks about fields just saved.
		this.getModel().setDataChanged(false);
		if (StringUtils.isNotBlank(className)) {
			Date modifyDate = obj.getDate("modifydate");
			long version = System.currentTimeMillis();
			if (modifyDate != null) {
				try {
					// The version is the record's modify time run through the inherited dateFormat
					// and back; the current time is used only when the record has none.
					version = dateFormat.parse(dateFormat.format(modifyDate)).getTime();
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
			}
			// Registers the new version for this class path with ScriptVersionManager.
			ScriptVersionManager.setVersion(className, String.valueOf(version), null);
		}

		// 单击“保存”工具栏，不关闭页面
		if (!isOkClick) {
			return;
		}
		// Marks the page as edit before closing so beforeClosed takes the edit branch.
		getPageCache().put("viewStatus", "edit");
		this.returnDataToParent(bizAppId, id, className, description, true);
		this.getView().close();
	}

	// 修改脚本保存。
	private DynamicObject update(String scriptId) {
		String scriptNumber = (String) this.getModel().getValue("scriptnumber");
		String scriptName = (String) this.getModel().getValue("scriptname");
		String description = (String) this.getModel().getValue("description");
		String content = this.getCode();
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript");
		dynamicObject.set("txt_scriptnumber", scriptNumber);
		dynamicObject.set("txt_scriptname", scriptName);
		dynamicObject.set("description", description);
		dynamicObject.set("txt_scriptcontext_tag", content);
		dynamicObject.set("txt_scriptcontext", " ");
		dynamicObject.set("enginetype", "1");
		dynamicObject.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
		dynamicObject.set("modifydate", Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
		// 确保存在ISV标识
		String isv = dynamicObject.getString("isv");
		// Fills a blank ISV with the current one, so the ISV checks in check and isEditEnable can
		// match on later opens.
		if (StringUtils.isBlank(isv)) {
			isv = ISVService.getISVInfo().getId();
			dynamicObject.set("isv", isv);
		}
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		return dynamicObject;
	}

	// 新增脚本
	private DynamicObject addNew(Map<String, Object> param) {
		// 获取参数：业务应用id，表单id，模型类型
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The application id comes from the caller, or failing that from the loaded form; without
		// one nothing is saved and null is returned.
		String formNumber = (String) parameter.getCustomParam("bizpagenumber");
		DynamicObject form = this.getForm();
		String formId = form == null ? "" : form.getPkValue().toString();
		String bizAppId = (String) parameter.getCustomParam("bizappid");
		if (StringUtils.isBlank(bizAppId) && form != null) {
			bizAppId = form.getString("bizappid");
		}
		if (StringUtils.isBlank(bizAppId)) {
			return null;
		}
		String modelType = (String) parameter.getCustomParam("modelType");
		if (StringUtils.isBlank(modelType) && form != null) {
			modelType = form.getString("modeltype");
		}

		// 获取视图参数：脚本编号，脚本名称，说明，代码内容
		String scriptNumber = (String) this.getModel().getValue("scriptnumber");
		String scriptName = (String) this.getModel().getValue("scriptname");
		String description = (String) this.getModel().getValue("description");
		String content = this.getCode();

		// 生成ID
		String id = Uuid8.generateShortUuid();
		// 获取业务单元ID
		String bizUnitId = getBizunit(formId);
		// 获取脚本路径
		String className = getClassName(bizAppId, scriptNumber, "/");
		// 获取脚本类型
		String scriptType = getScriptType(modelType);
		// 获取命名空间
		String module = getModule(bizAppId);
		// The path is the module name, a slash, the generated class name and a .ts suffix; it must
		// not already exist on any record.
		className = module + "/" + className + ".ts";
		// 校验classname是否存在
		QFilter qClassName = new QFilter("classname", "=", className);
		QFilter[] filters = { qClassName };
		// On a duplicate path the focus moves to the script number, which is the part of the path
		// the user can change.
		if (QueryServiceHelper.exists("ide_pluginscript", filters)) {
			// 脚本路径已经存在，显示提示，set焦点到脚本编号。
			this.setFocus("scriptnumber");
			showNotification(param,
					String.format(ResManager.loadKDString("脚本路径%s已存在。", "KingScriptPlugin_9", BOS_DEVPORTAL_PLUGIN), className),
					ErrorLevel.Warning);
			return null;
		} else {
			// 新增保存
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("ide_pluginscript");
			dynamicObject.set("enginetype", "1");
			dynamicObject.set("id", id);
			dynamicObject.set("txt_scriptname", scriptName);
			dynamicObject.set("txt_scriptnumber", scriptNumber);
			dynamicObject.set("description", description);
			dynamicObject.set("classname", className);
			dynamicObject.set("scriptmodule", module);
			dynamicObject.set("cbox_script_type", scriptType);
			dynamicObject.set("bizunitid", bizUnitId);
			dynamicObject.set("bizappid", bizAppId);
			dynamicObject.set("txt_scriptcontext_tag", content);
			dynamicObject.set("txt_scriptcontext", " ");
			dynamicObject.set("creater", Long.valueOf(RequestContext.get().getUserId()));
			dynamicObject.set("createdate", Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			dynamicObject.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
			dynamicObject.set("modifydate", Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			// 确保存在ISV标识
			String isv = dynamicObject.getString("isv");
			if (StringUtils.isBlank(isv)) {
				isv = ISVService.getISVInfo().getId();
				dynamicObject.set("isv", isv);
			}
			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			return dynamicObject;
		}
	}

	// 将代码内容加载到编辑器界面
	private void setCode(String content) {
		// Sets the editor text and caches the same text as the saved baseline; both loading paths
		// and templates go through here.
		KingScriptEdit codeEdit = this.getControl("kingscripteditap");
		codeEdit.setText(content);
		getPageCache().put(CODE, content);
	}

	private String getDebugInfo() {
		String className = getPageCache().get("classname");
		new DebugServerEndpoint();
		// Without a class path no debug session can exist, so the empty string is returned and the
		// debug check in check passes.
		return StringUtils.isBlank(className) ? "" : DebugServerEndpoint.getDebuggingInfo(className);
	}

	private boolean requireLock(String scriptId) {
		StringBuilder errorMsg=new StringBuilder();
		// Locks the modify operation on this script record; MutexHelper fills errorMsg when the
		// lock is refused.
		MutexLockInfo lockInfo=new MutexLockInfo(scriptId,"","","ide_pluginscript", "modify", true, "kingScriptEdit");
        boolean success=MutexHelper.require(this.getView(), lockInfo, errorMsg);
        if(!success) {
        	this.getView().showErrorNotification(errorMsg.toString());
        }
        return success;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String actionId = messageBoxClosedEvent.getCallBackId();
		// Only a Yes on the unsaved-changes box closes the view; No leaves the page open with its
		// edits.
		if (CONFIRM_CALL_BACK_EDITOR_SAVE.equals(actionId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			this.getView().close();
		}
	}

	
}
