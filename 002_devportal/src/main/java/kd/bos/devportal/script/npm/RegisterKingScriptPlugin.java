/*
 * Registers a new script from a dialog and writes only its registration record, with a blank body
 * and the template text as tagged content. The confirm button runs the inherited check and then
 * save(). save() builds and stores an ide_pluginscript row through addNew(), records a script
 * version for the class path, opens the editor in a new window, returns the data to the parent and
 * closes the dialog. If addNew() yields null, none of the later steps run and the dialog stays
 * open. The exit button only closes the view.
 */
package kd.bos.devportal.script.npm;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;

import org.apache.log4j.Logger;

/**
 * 创建编辑注册脚本，只创建脚本注册信息。
 */
public class RegisterKingScriptPlugin extends AbstractKingScriptPlugin {
    private static Logger log = Logger.getLogger(RegisterKingScriptPlugin.class);
    private static final String OK = "ok";  //确定按钮
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String ENTRY_ENABLE_NAME = "enabled";


    @Override
    public void initialize() {
        // Both buttons route to this plugin's click(), which tells them apart by control key.
        Button btn = this.getView().getControl(OK);
        btn.addClickListener(this);
        //取消按钮
        btn = this.getView().getControl("exit");
        btn.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // The key is compared ignoring case; save() runs only when the inherited check passes.
        if (OK.equalsIgnoreCase(btn.getKey())) {
            // 校验
            if (check(null)) {
                save();
            }
        } else if (btn.getKey().equalsIgnoreCase("exit")) {
            this.getView().close();
        }

    }


    /**
     * Reads the app id, description and enabled flag before addNew() so they can be handed back to
     * the parent after saving.
     */
    private void save() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String bizAppId = (String) parameter.getCustomParam("bizappid");
        String description = (String) this.getModel().getValue("description");
        boolean enable = (boolean) this.getModel().getValue(ENTRY_ENABLE_NAME);
        // 保存
        DynamicObject obj = addNew();
        // Null means no app id could be found or the class path already exists; addNew() has
        // already shown any tip, so the dialog simply stays open.
        if (obj == null) {
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002",
          "KingScriptPlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        String className = obj.getString("classname");//脚本本地路径
        String id = obj.getString("id");  //脚本id
        // Keeps the new id in the page cache for later steps on this page, since the dialog's
        // model did not create it.
        this.getPageCache().put("id", id);
        // The data is now persisted, so the model is marked unchanged.
        this.getModel().setDataChanged(false);
        //同时存储到cache
        if (StringUtils.isNotBlank(className)) {
            Date modifyDate = obj.getDate("modifydate");
            // The version defaults to the current time. When modifydate is present, it is
            // formatted and then parsed with the inherited dateFormat. This drops any precision
            // that pattern does not keep, so the version is the modify time as the pattern renders
            // it.
            long version = System.currentTimeMillis();
            if (modifyDate != null) {
                try {
                    version = dateFormat.parse(dateFormat.format(modifyDate)).getTime();
                } catch (ParseException e) {
                    // A parse failure is wrapped unchecked, which aborts the rest of save() after
                    // the record is already stored.
                    throw new RuntimeException(e);
                }
            }
            ScriptVersionManager.setVersion(className, String.valueOf(version), null);
        }
        // The editor is opened before this dialog closes, with a close callback registered on this
        // plugin.
        showKingscriptEditor(id);
        this.getPageCache().put("viewStatus", "edit");
        returnDataToParent(bizAppId, id, className, description, enable);
        this.getView().close();
    }

    /*
     * 弹出脚本编辑界面
     * */
    private void showKingscriptEditor(String scriptId) {
        // Opens the editor form ide_register_ts_plugin in a new window without a title or close
        // button, passing the new script id as bizscriptid.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setCustomParam("isEdit", "isEdit");
        parameter.setCustomParam("formnumber", this.getView().getFormShowParameter().getCustomParam("formnumber"));
        parameter.setCustomParam("bizscriptid", scriptId);
        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        // The dialog's own custom params are copied after the three explicit ones. A same-named
        // key in them, such as isEdit or bizscriptid, replaces the value set just above.
        parameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        parameter.setFormId("ide_register_ts_plugin");
        // The "edit" action id lets this plugin's close handling recognise the editor closing.
        parameter.setCloseCallBack(new CloseCallBack(this, "edit"));
        this.getView().showForm(parameter);
    }


    /**
     * 新增脚本数据
     */
    private DynamicObject addNew() {
        // Builds and saves the registration record, or returns null after an early exit. The app
        // id and model type come from the dialog's custom params first and fall back to the bound
        // form's fields. A blank app id stops with no message. A duplicate class path stops with a
        // tip and focus on the script number.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        DynamicObject form = this.getForm();
        // With no bound form, the form id is an empty string and only the custom params can supply
        // the app id and model type.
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

        String scriptNumber = (String) this.getModel().getValue("scriptnumber");
        String scriptName = (String) this.getModel().getValue("scriptname");
        String description = (String) this.getModel().getValue("description");
        //获取ID
        String id = Uuid8.generateShortUuid();
        //根据表单获取业务单元ID
        String bizUnitId = getBizunit(formId);
        String className = getClassName(bizAppId, scriptNumber, "/");
        String scriptType = getScriptType(modelType);
        String module = getModule(bizAppId);
        // The stored path is module + "/" + class part + ".ts". For example, module "m" with class
        // part "x/y" gives "m/x/y.ts".
        className = module + "/" + className + ".ts";
        //检索指定实体中该classname是否存在
        QFilter qClassName = new QFilter("classname", "=", className);
        QFilter[] filters = new QFilter[]{qClassName};
        // The class path must be unique across ide_pluginscript. The focus goes to scriptnumber
        // because that is the part of the path the user typed.
        if (QueryServiceHelper.exists("ide_pluginscript", filters)) {
            this.setFocus("scriptnumber");
            this.getView().showTipNotification(
              String.format(ResManager.loadKDString("\u811a\u672c\u8def\u5f84%s\u5df2\u5b58\u5728\u3002",
              "KingScriptPlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0]), className));
            return null;
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("ide_pluginscript");
        dynamicObject.set("enginetype", "1");
        // The generated short id is set explicitly as the primary key and returned to save()
        // through this object.
        dynamicObject.set("id", id);
        dynamicObject.set("txt_scriptname", scriptName);
        dynamicObject.set("txt_scriptnumber", scriptNumber);
        dynamicObject.set("description", description);
        dynamicObject.set("classname", className);
        dynamicObject.set("scriptmodule", module);
        dynamicObject.set("cbox_script_type", scriptType);
        dynamicObject.set("bizunitid", bizUnitId);
        dynamicObject.set("bizappid", bizAppId);
        dynamicObject.set("txt_scriptcontext_tag", getScriptContent());
        // The plain body column gets a single space while the tagged column holds the template
        // text.
        dynamicObject.set("txt_scriptcontext", " ");
        dynamicObject.set("creater", Long.valueOf(RequestContext.get().getUserId()));
        // Timestamps are formatted to whole seconds before Timestamp.valueOf, so milliseconds are
        // dropped.
        dynamicObject.set("createdate", Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        dynamicObject.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        dynamicObject.set("modifydate", Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        String isv = dynamicObject.getString("isv");
        // Falls back to the current ISV id when the new object carries none.
        if (StringUtils.isBlank(isv)) {
            isv = ISVService.getISVInfo().getId();
            dynamicObject.set("isv", isv);
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }

    /**
     * @Return ：头注释 + 模板内容，未取到模板ID时返回空字符串。
     */
    private String getScriptContent() {
        // Loads the template record by the inherited template id. If the id is set but no record
        // is found, only the header from initTitleContent() is returned.
        String templateId = this.getTemplateId();
        if (StringUtils.isNotBlank(templateId)) {
            DynamicObject scriptObj = BusinessDataServiceHelper.loadSingle(templateId, "ide_pluginscript");
            String content = scriptObj == null ? "" : scriptObj.getString("txt_scriptcontext_tag");
            StringBuffer title = initTitleContent();
            title.append(content);
            return title.toString();
        }
        return "";
    }

}
