/*
 * Adds AI assistance to the script editor form. Editor events reach codeEditorAction(): five code
 * actions go to the asynchronous AI service through codeAction(), and a config request returns the
 * GPT switch and prompt tips to the editor. The autogenerate buttons call the service
 * synchronously for a naming suggestion. That suggestion fills scriptnumber, scriptname and
 * description. The GPT switch is a per-tenant property that is off unless set. The compact field
 * model is a JVM system property that is on by default.
 */
package kd.bos.devportal.script.npm;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.script.npm.gpt.GPTScriptServiceImpl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.control.events.KingScriptEditorEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.utils.LogPrintUtil;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class kingScriptGPTPlugin extends AbstractKingScriptPlugin {

	Log logger = LogFactory.getLog(kingScriptGPTPlugin.class);

	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

	private static final String ACTION_SCRIPT_CODE_NAMING = "kingscript_code_naming";//自动生成名称

	private static final String ACTION_SCRIPT_CODE_GEN = "kingscript_code_gen";//生成代码

	private static final String ACTION_SCRIPT_COMMENT_GEN = "kingscript_comment_gen";//生成注释

	private static final String ACTION_SCRIPT_CODE_EXPLAIN = "kingscript_code_explain";//代码解释

	private static final String ACTION_SCRIPT_CODE_OPTIMIZE = "kingscript_code_optimize";//优化代码

	private static final String ACTION_SCRIPT_CODE_COMPLETION = "kingscript_code_completion";//继续生成

	private static final String ACTION_GET_CODEEDITOR_GPT_CONFIG = "getCodeEditorGptConfig";//获取代码编辑器gpt配置

	// ai调用接口
	private static final String ACTION_SCRIPT_CODE_GEN_COMPACT_MODEL = "kingscript_compact_model";//字段模型简化

	// 代码生成调用接口，限制查询前缀条数
	private static final int KINGSCRIPT_TOP = 20;

	@Override
	public void registerListener(EventObject e) {
		// All three click keys start the same naming flow in click().
		this.addClickListeners("autogenerate", "autogenerateicon", "autogeneratelabel");
		// Registering as script-editor listener is what makes the editor call codeEditorAction().
		KingScriptEdit edit = (KingScriptEdit) this.getControl("kingscripteditap");
		edit.addScriptEditorListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		KingScriptEdit edit = (KingScriptEdit) this.getControl("kingscripteditap");
		// 未启用GPT时隐藏自动生成按钮
		if (!enableGPT()) {
			// Only the "autogenerate" control is hidden here; the icon and label keys are left as
			// they are.
			this.getView().setVisible(Boolean.FALSE, new String[] { "autogenerate" });
		}
	}

    /**
	 * 代码编辑器调用，执行后台代码
	 * 
	 * @param e
	 */
	public void codeEditorAction(KingScriptEditorEvent e) {
		String key = e.getKey();
		if (StringUtils.isBlank(key)) {
			return;
		}
		// Keys not listed are ignored; the naming and compact-model actions never arrive through
		// this path.
		switch (key) {
		case ACTION_SCRIPT_CODE_GEN:
		case ACTION_SCRIPT_COMMENT_GEN:
		case ACTION_SCRIPT_CODE_EXPLAIN:
		case ACTION_SCRIPT_CODE_OPTIMIZE:
		case ACTION_SCRIPT_CODE_COMPLETION:
			// The event's parameter map is passed on and filled in place by codeAction().
			codeAction(key, e.getParam());
			break;
		case ACTION_GET_CODEEDITOR_GPT_CONFIG:
			getCodeEditorGptConfig();
			break;
		}
	}

	/*
	 * 按钮
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// The switch runs on the key of any clicked control that reaches this plugin; keys other
		// than the three listed fall through untouched.
		switch (key) {// ai智能生成
		case "autogenerate":
		case "autogenerateicon":
		case "autogeneratelabel":
			Map<String, Object> map = new HashMap<>();
			String content = this.getCode();
			// Naming needs existing code, so an empty script stops with a tip before any AI call.
			if (StringUtils.isBlank(content)) {
				this.getView().showTipNotification(ResManager.loadKDString("\u811a\u672c\u4e3a\u7a7a\uff0c\u8bf7\u5148\u7f16\u5199\u4ee3\u7801\u3002",
						"KingScriptPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
				return;
			}
			String bizPageId = (String) this.getView().getFormShowParameter().getCustomParam("bizPageId");
			map.put("content", content);
			map.put("code", content);
			map.put("bizPageId", bizPageId);
			map.put("page_id", this.getView().getPageId());
			map.put("modelType", this.getModelType());
			this.autoGenerate(ACTION_SCRIPT_CODE_NAMING, map);
			break;
		}

	}

	/**
	 * 执行代码编辑代码
	 * 
	 * @param key
	 * @param param
	 */
	private void codeAction(String key, Map<String, Object> param) {
		String code = this.getCode();
		String bizPageId = (String) this.getView().getFormShowParameter().getCustomParam("bizPageId");
		// The root page id falls back to the parent view's root page when bizPageId is blank.
		// bizPageId itself is still sent as is.
		String rootPageId = bizPageId;
		if (StringUtils.isBlank(rootPageId)) {
			// 设计器和单据设置的组件tag，在bizPageId取不到值，从parent view获取
			rootPageId = this.getView().getParentView().getFormShowParameter().getRootPageId();
		}
		param.put("code", code);
		param.put("bizPageId", bizPageId);
		param.put("page_id", this.getView().getPageId());
		param.put("root_page_id", rootPageId);
		param.put("modelType", this.getModelType());
		// The copy is taken before fieldsDesc is added, so the compact-model request gets the same
		// inputs without the description it is producing.
		Map<String, Object> compactParam = new HashMap<>(16);
		compactParam.putAll(param);
		param.put("fieldsDesc", getCompactFieldDesc(compactParam));
		Map<String, Object> result = GPTScriptServiceImpl.invokeAsyncAiService(key, param);
		// A missing success flag counts as failure. On success nothing is shown here because the
		// result arrives asynchronously.
		boolean success = result.get("success") == null ? false : (boolean) result.get("success");
		if (!success) {
			this.getView().showTipNotification((String) result.get("message"));
		}
	}

	/**
	 * gpt功能开关
	 * 
	 * @return
	 */
	private boolean enableGPT() {
		String tenantId = RequestContext.get().getTenantId();
		// A non-blank value goes through parseBoolean, so anything but "true" in any letter case
		// means disabled.
		String value = SystemPropertyUtils.getProptyByTenant("kingscript.editor.gpt.enable", tenantId);
		if (StringUtils.isNotBlank(value)) {
			return Boolean.parseBoolean(value);
		}
		return Boolean.FALSE;
	}

	private void getCodeEditorGptConfig() {
		List<Object> args = new ArrayList<>(10);
		Map<String, Object> map = new HashMap<>(16);
		// The config map is sent as the only element of a list, which is itself the single
		// argument of the client call.
		map.put("gptEnable", this.enableGPT());
		map.put("codeGenTips", this.getCodeGenlib());
		args.add(map);
		IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(this.getControl("kingscripteditap").getKey(), "setCodeEditorGptConfig",
				new Object[] { args });
	}

	/**
	 * 代码生成前缀
	 * 
	 * @return
	 */
	private List<Map<String, Object>> getCodeGenlib() {
		// Returns at most 20 tips for the current script type and locale, ordered by fseq. fseq is
		// selected for the ordering but not copied into the result.
		String sql = String
				.format("select TOP %s a.fid,a.fseq,b.fcomment from t_bas_kingscriptlib a join t_bas_kingscriptlib_l b on a.fid = b.fid where fscripttype = ? and b.flocaleid = ? order by a.fseq",
						KINGSCRIPT_TOP);
		String modelType = this.getModelType();
		// The locale comes from the JVM default, such as "zh_CN", not from the user's session.
		Object[] param = new Object[] { this.getScriptType(modelType), Locale.getDefault().toString() };
		ResultSetHandler<List<Map<String, Object>>> action = new ResultSetHandler<List<Map<String, Object>>>() {
			@Override
			public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
				List<Map<String, Object>> codeLibs = new ArrayList<>(10);
				while (rs.next()) {
					Map<String, Object> codeMap = new HashMap<>(2);
					codeMap.put("id", rs.getLong("fid"));
					codeMap.put("tips", rs.getString("fcomment"));
					codeLibs.add(codeMap);
				}
				return codeLibs;
			}
		};
		return (List<Map<String, Object>>) DB.query(DBRoute.meta, sql, param, action);
	}

	/**
	 * 根据辅助信息获取格式化表单字段描述，优先使用精简模型
	 *
	 * @param param
	 */
	private String getCompactFieldDesc(Map<String, Object> param) {
		// Returns "" when the compact model is disabled, when the service returns no usable
		// llmValue, or on any exception. Otherwise it returns what formatFieldDesc() yields, which
		// can also be "".
		if (!enableCompactModel()) {
			logger.info("\u5b57\u6bb5\u7cbe\u7b80\u6a21\u578b\u672a\u542f\u7528\u3002");
			return "";
		}
		try {
			Map<String, Object> result = GPTScriptServiceImpl.invokeAiService(ACTION_SCRIPT_CODE_GEN_COMPACT_MODEL,
					param);
			if (result != null && result.get("data") != null) {
				Map<String, Object> data = (Map<String, Object>) result.get("data");
				String value = (String) data.get("llmValue");
				if (StringUtils.isNotBlank(value)) {
					return formatFieldDesc(value);
				}
			}
			logger.info(String.format("\u83b7\u53d6\u7cbe\u7b80\u5b57\u6bb5\u6a21\u578b\u5931\u8d25\u5c06\u4f7f\u7528\u5168\u91cf\u5b57\u6bb5\u6a21\u578b\u5931\u8d25\uff0cresult\uff1a%s",
					result == null ? "" : SerializationUtils.toJsonString(result)));
		} catch (Exception e) {
			logger.info(String.format("\u83b7\u53d6\u7cbe\u7b80\u5b57\u6bb5\u6a21\u578b\u5931\u8d25\u5c06\u4f7f\u7528\u5168\u91cf\u5b57\u6bb5\u6a21\u578b\uff0cerr:%s", e.getMessage()), e);
		}
		return "";
	}

	private boolean enableCompactModel() {
		// Read from JVM system properties, not tenant settings, and treated as on when absent.
		String value = System.getProperty("kingscript.gpt.code_gen.compact_model", "true");
		return Boolean.parseBoolean(value);
	}

	/**
	 * 发送成功结果到编辑器
	 *
	 * @param key
	 * @param value
	 */
	private void sendEditorGptData(String key, String value) {

		// Sends a two-element list, action key then generated text, to the editor control's
		// sendEditorGptData method.
		IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		List<Object> list = new ArrayList<>();
		list.add(key);
		list.add(value);
		proxy.invokeControlMethod(this.getControl("kingscripteditap").getKey(), "sendEditorGptData",
				new Object[] { list });
	}

	/**
	 * 同步ai智能生成，需要返回值
	 * 
	 * @param key
	 * @param param
	 */
	private void autoGenerate(String key, Map<String, Object> param) {
		// A non-blank message in the result is treated as failure and shown as a tip. A result
		// without data gets the format error message.
		Map<String, Object> result = GPTScriptServiceImpl.invokeAiService(key, param);
		String message = (String) result.get("message");
		if (StringUtils.isNotBlank(message)) {
			this.getView().showTipNotification(message);
			return;
		}
		Map<String, Object> data = (Map<String, Object>) result.get("data");
		if (data == null) {
			this.getView().showMessage(ResManager.loadKDString("\u751f\u6210\u7684\u6570\u636e\u683c\u5f0f\u4e0d\u5bf9", "KingScriptPlugin_10",
					BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		String value = (String) data.get("llmValue");
		if (ACTION_SCRIPT_CODE_NAMING.equals(key)) {
			JSONParser parser = new JSONParser();
			try {
				// For naming, llmValue must be a JSON object with number, name and desc entries.
				JSONObject jsonObject = (JSONObject) parser.parse(value);
				Map<String, String> map = jsonObject;
				// The three values are set between beginInit and endInit. updateView then pushes
				// them to the client.
				this.getModel().beginInit();
				// The suggested number is cleaned by formatScriptNumber() before it is stored.
				String scriptNumber = formatScriptNumber(map.get("number"));
				this.getModel().setValue("scriptnumber", scriptNumber);
				this.getModel().setValue("scriptname", map.get("name"));
				this.getModel().setValue("description", map.get("desc"));
				this.getModel().endInit();
				this.getView().updateView();
			} catch (ParseException ex) {
				this.getView().showMessage(ResManager.loadKDString("\u751f\u6210\u7684\u6570\u636e\u683c\u5f0f\u4e0d\u5bf9", "KingScriptPlugin_10",
						BOS_DEVPORTAL_PLUGIN, new Object[0]));
				LogPrintUtil.printExceptionMessage(ex, key + " error");
			}
		} else {
			// 代码生成
			this.sendEditorGptData(key, value);
		}

	}

	/**
	 * 格式化脚本编码
	 * 
	 * @param number
	 * @return
	 */
	private String formatScriptNumber(String number) {
		// Keeps letters, digits and underscores and turns every other character into an
		// underscore; null gives "". For example, "my-script v2" becomes "my_script_v2".
		// Character.isLetterOrDigit also accepts non-Latin letters, so they are kept.
		if (number == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(number.length());
		for (int i = 0, n = number.length(); i < n; i++) {
			char ch = number.charAt(i);
			if (ch != '_' && !Character.isLetterOrDigit(ch)) {
				ch = '_';
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * 模型类型前缀
	 * 
	 * @return
	 */
	private String getModelType() {
		// The model type comes from the custom param first and then from the bound form. When no
		// form exists, a warning is logged and "BillFormModel" is used.
		String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
		if (StringUtils.isBlank(modelType)) {
			DynamicObject form = getForm();
			if (form != null) {
				modelType = form.getString("modeltype");
			} else {
				logger.warn(String.format("formId:%s\u5bf9\u5e94\u7684\u8868\u5355\u4e0d\u5b58\u5728\u53ef\u80fd\u88ab\u5220\u9664,modelType\u9ed8\u8ba4\u4f7f\u7528\u5355\u636e\u6a21\u578b",
						(Object) getView().getFormShowParameter().getCustomParam("bizpagenumber")));
				modelType = "BillFormModel";
			}
		}
		return modelType;
	}

	/**
	 * Returns the text unchanged if it parses as a JSON map. Otherwise it keeps the span from the
	 * first "{" to the last "}" and tries again, returning "" if that also fails. The parsed map
	 * is discarded and only the parse outcome matters. For example, "Result: {\"a\":1} end" yields
	 * "{\"a\":1}".
	 */
	private String formatFieldDesc(String value) {
		try {
			Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);
			return value;
		} catch (Exception e) {
			logger.info(String.format("json\u89e3\u6790\u5931\u8d25\u3002%s", value));
			if (value.indexOf("{") != -1 && value.indexOf("}") != -1) {
				logger.info("\uff0cGPT\u751f\u6210\u5b57\u6bb5\u6a21\u578b\u63cf\u8ff0\u53ef\u80fd\u6709\u8bef\uff0c\u5c1d\u8bd5\u53bb\u9664\u591a\u4f59\u5b57\u7b26\u8fdb\u884c\u683c\u5f0f\u5316.");
				value = value.substring(value.indexOf("{"), value.lastIndexOf("}") + 1);
				try {
					Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);
					return value;
				} catch (Exception e1) {
					logger.info(String.format("GPT\u751f\u6210\u5b57\u6bb5\u6a21\u578b\u63cf\u8ff0\u5c1d\u8bd5\u53bb\u9664\u591a\u4f59\u5b57\u7b26\u683c\u5f0f\u5316\u540e\u5931\u8d25\u3002%s", value));
				}
			}
		}
		return "";
	}

}
