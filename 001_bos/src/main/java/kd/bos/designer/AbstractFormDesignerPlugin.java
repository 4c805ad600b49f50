/*
 * Base class for form designer plugins that edit designer properties through pop-up forms and
 * preview the designed form. registerListener attaches this plugin to the designer control named
 * by getDesignerKey. After that, a property button click opens a modal edit form and tags it with
 * the close callback id "propertyedit". closedCallBack writes the map or maps the edit form
 * returns back into the same designer control. Separately, switchPreviewLang stores a language in
 * the page cache, and preview passes that language to the previewed form.
 */
package kd.bos.designer;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.PropertyButtonClickListener;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 设计器插件基类：点击属性的编辑按钮时打开该属性的编辑界面，编辑界面返回的值写回设计器。
 */
public abstract class AbstractFormDesignerPlugin extends AbstractFormPlugin implements PropertyButtonClickListener {

    /** 属性编辑界面关闭的回调标识 */
    protected static final String CALLBACK_PROPERTY_EDIT = "propertyedit";
    /**
     * Key of the designer control when getDesignerKey is not overridden; registerListener and
     * closedCallBack both look the control up by this key, so a subclass with another control key
     * must override getDesignerKey.
     */
    private static final String DEFAULT_DESIGNER = "formdesigner";
    /** 预览时表单标题的语言（页面缓存） */
    protected static final String PREVIEW_LANG = "previewlang";
    /**
     * Custom parameter name under which preview hands the chosen language to the previewed form.
     */
    private static final String SHOW_FORM_LANG_PARAM = "formConfigShowLang";
    private static final String MOBILE_PREVIEW = "bos_mobilepreview";

    /**
     * 设计器控件的标识。
     */
    protected String getDesignerKey() {
        return DEFAULT_DESIGNER;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // If the view has no control with the designer key, no listener is registered, so click is
        // never called on this plugin.
        FormDesigner designer = getView().getControl(getDesignerKey());
        if (designer != null) {
            designer.addPropertyButtonClickListener(this);
        }
    }

    /**
     * 打开属性的编辑界面：界面标识取自客户端传来的编辑器(editor.formId)，
     * 带上属性所在的元素、元数据类型、属性名和当前值。
     */
    @SuppressWarnings("unchecked")
    @Override
    public void click(PropertyEvent e) {
        Map<String, Object> param = e.getParam();
        Object editor = param.get("editor");
        // The formId inside the "editor" map wins; the top-level "formId" is used only when
        // "editor" is missing or not a map. For example, with editor {formId:"a"} and formId "b",
        // form "a" opens.
        String formId = editor instanceof Map ? (String) ((Map<String, Object>) editor).get("formId") : (String) param.get("formId");
        // With no edit form id the click does nothing, and no callback will follow.
        if (StringUtils.isBlank(formId)) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("itemId", e.getItemId());
        showParameter.setCustomParam("metaType", e.getMetaType());
        showParameter.setCustomParam("propertyName", e.getPropertName());
        showParameter.setCustomParam("value", param.get("value"));
        // The action id set here is the one closedCallBack checks, so both must keep using
        // CALLBACK_PROPERTY_EDIT.
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_PROPERTY_EDIT));
        // The hook runs after the standard parameters are set and before the form is shown, so a
        // subclass can add to or replace them.
        beforeShowPropertyEdit(e, showParameter);
        getView().showForm(showParameter);
    }

    /**
     * 打开属性编辑界面前，子类补充界面参数。
     */
    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
    }

    /**
     * 属性值改动删除了字段的引用时，子类移除对应的关联字段。
     */
    protected void deleteRefField(PropertyEvent e) {
    }

    /**
     * 属性编辑界面返回 {itemId, metaType, propertyName, value}（或其列表），写回设计器。
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // Callbacks with no return data, or with any other action id, are left untouched.
        if (returnData == null || !CALLBACK_PROPERTY_EDIT.equals(e.getActionId())) {
            return;
        }
        FormDesigner designer = getView().getControl(getDesignerKey());
        if (designer == null) {
            return;
        }
        // A single map is applied as one property change; a list applies each map element in
        // order, skips non-map elements, and any other return type changes nothing.
        if (returnData instanceof Map) {
            designer.setProperty((Map<String, Object>) returnData);
        } else if (returnData instanceof List) {
            for (Object item : (List<Object>) returnData) {
                if (item instanceof Map) {
                    designer.setProperty((Map<String, Object>) item);
                }
            }
        }
    }

    /**
     * 设计器切换语言时，预览跟随该语言。
     */
    protected void switchPreviewLang(String lang) {
        // Stored in the page cache so that later getPreviewLang calls on this page see it.
        getPageCache().put(PREVIEW_LANG, lang);
    }

    /**
     * 预览语言：设计器当前语言，未切换过时为当前请求的语言。
     */
    protected String getPreviewLang() {
        String lang = getPageCache().get(PREVIEW_LANG);
        // A blank cached value falls back to the language of the current request.
        return StringUtils.isBlank(lang) ? RequestContext.get().getLang().toString() : lang;
    }

    /**
     * 预览表单：移动端模型在移动预览界面中打开（带表单编码和模型类型），其他模型直接打开表单。
     */
    protected void preview(String formId, String modelType) {
        if (StringUtils.isBlank(formId)) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        // Model types starting with "Mob", such as "MobileBillFormModel", open the mobile preview
        // form in a new window; the designed form's id is passed as "number" instead of being
        // opened directly.
        if (modelType != null && modelType.startsWith("Mob")) {
            showParameter.setFormId(MOBILE_PREVIEW);
            showParameter.setCustomParam("number", formId);
            showParameter.setCustomParam("modelType", modelType);
            showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
            showParameter.setClientParam("preview", "true");
        } else {
            showParameter.setFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        // Both branches carry the preview language.
        showParameter.setCustomParam(SHOW_FORM_LANG_PARAM, getPreviewLang());
        getView().showForm(showParameter);
    }
}
