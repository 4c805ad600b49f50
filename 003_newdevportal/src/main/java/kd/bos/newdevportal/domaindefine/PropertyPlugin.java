/*
 * Drives the property definition form, which edits a property's number, name, description and
 * editor type and embeds a type-specific config form in the "panelpropertydefine" container.
 * Choosing a type, or loading a property from the "xml" custom parameter or the stored xml_tag
 * field, opens the matching config form through showPropertyConfig. Its page id is recorded under
 * "lastpage" in the page cache. On save or close, createXML fires a "read" custom event at that
 * form so it fills its "editor" field, then toXml merges that JSON with the type and serializes a
 * Property into xml_tag. In modify mode the save returns xml_tag to the parent instead of saving.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.isv.ISVService;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

public class PropertyPlugin extends DomainDefineBasePlugin {

    public static final String TYPE = "type";
    public static final String TARGET_KEY = "panelpropertydefine";
    public static final String PARM_XML = "xml";
    public static final String XML_TAG = "xml_tag";
    public static final String SAVE = "save";
    private static final String BOS_DEVP_PROPERTY = "bos_devp_properpty";


    public PropertyPlugin() {
        canSetISV = true;
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // A non-null xml parameter is what isModifyMode tests; here it seeds number, name, desc
        // and xml from the parsed Property.
        Object xml = getView().getFormShowParameter().getCustomParam(PARM_XML);
        if (xml != null) {
            Property property = new Property();
            this.fromXML((String) xml, property);
            getModel().setValue("number", property.getPropertyName());
            getModel().setValue("name", property.getName());
            getModel().setValue("desc", property.getDescription());
            getModel().setValue(PARM_XML, xml);
            Map<String, Object> editor = property.getEditor();
            // Without an editor map the type is cleared and no config form is opened.
            if (editor != null) {
                getModel().setValue(TYPE, editor.get(TYPE));
                showPropertyConfig((String) editor.get(TYPE), property.getEditor());
            } else {
                getModel().setValue(TYPE, "");
            }
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        if (TYPE.equals(e.getProperty().getName())) {
            // A type change reopens the config form without an editor map, so the form gets only
            // whatever data was cached for that type's page id. Switching from text to combo and
            // back to text restores the earlier text settings.
            showPropertyConfig((String) getModel().getValue(TYPE), null);
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        if (Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("viewmode"))) {
            ((IClientViewProxy) getView().getService(IClientViewProxy.class)).removeAction("setFormStatus");
            getView().setStatus(OperationStatus.VIEW);
        }

        Object xml = getView().getFormShowParameter().getCustomParam(PARM_XML);
        // In modify mode or edit status, number, name and type are locked, so an existing property
        // keeps its identity and editor type.
        if(xml != null || "EDIT".equals(getView().getFormShowParameter().getStatus().name()))
        {
            getView().setEnable(Boolean.valueOf(false), new String[]{"number"});
            getView().setEnable(Boolean.FALSE, new String[]{"name"});
            getView().setEnable(Boolean.FALSE, new String[]{"type"});
        }
        //添加编辑权限
        checkCurrentIsv(null);
    }

    /**
     * Rebuilds the Property from the saved xml_tag and reopens its config form seeded with the
     * stored editor map.
     */
    public void afterLoadData(final EventObject e) {
        String xml = (String) getModel().getValue(XML_TAG);
        Property property = new Property();
        property = this.fromXML(xml, property);
        showPropertyConfig((String) getModel().getValue(TYPE), property.getEditor());
    }

    private boolean isModifyMode() {
        return getView().getFormShowParameter().getCustomParam(PARM_XML) != null;
    }

    public void beforeItemClick(final BeforeItemClickEvent evt) {
        // Save is cancelled at the first failing step. In create mode checkNumber runs first, then
        // createXML, then checkAttribute in modify mode only. createXML already writes xml_tag
        // before checkAttribute runs, even if that check then fails.
        if (SAVE.equals(evt.getItemKey())) {
            if (!this.isModifyMode() && !this.checkNumber()) {
                evt.setCancel(true);
                return;
            } else if (!this.createXML(false)) {
                evt.setCancel(true);
                return;
            } else if (this.isModifyMode() && !this.checkAttribute()) {
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        String isv = ISVService.getISVInfo().getId();
        // The xml is regenerated on close only when the model's isv equals the current ISV and the
        // form is not in view mode. isClose true is passed through to the config form's read
        // event.
        if (isv.equals(getModel().getValue("isv"))
                && !Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("viewmode")))
        {
            this.createXML(true);
        }
        super.beforeClosed(e);
    }

    /**
     * Returns false only when a config form exists but its editor field is still blank after the
     * read event. With no config form it returns true and leaves xml_tag unchanged.
     */
    private boolean createXML(final Boolean isClose) {
        IFormView lastConfigView = getLastConfigView();
        if (lastConfigView != null) {
            FormViewPluginProxy proxy = (FormViewPluginProxy) lastConfigView.getService(FormViewPluginProxy.class);
            CustomEventArgs args = new CustomEventArgs(this, "editor", "read", isClose.toString());
            proxy.fireCustomEvent(args);
            // Sends the client actions raised in the config view during the read along with this
            // response.
            getView().sendFormAction(lastConfigView);
            String editor = (String) lastConfigView.getModel().getDataEntity().get("editor");
            if (StringUtils.isBlank(editor))
            {
                return false;
            }
            // toXml fires the read event a second time, with an empty close flag.
            String xml = this.toXml();
            getModel().setValue(XML_TAG, xml);
        }
        return true;
    }

    /**
     * Returns null when no config form has been opened yet in this page.
     */
    private IFormView getLastConfigView() {
        IPageCache pageCache = getView().getPageCache();
        String lastPageId = (String) pageCache.get("lastpage");
        if (lastPageId != null) {
            return getView().getView(lastPageId);
        }
        return null;
    }

    /**
     * Maps each editor type to its config form id. An unrecognized type leaves formId empty, so
     * nothing is closed or opened.
     */
    private void showPropertyConfig(final String type, final Map<String, Object> editor) {
        String formId = "";
        switch (type) {
            case "combo":
                formId = "bos_devp_property_combo";
                break;
            case "mcombo":
                formId = "bos_devp_property_mcombo";
                break;
            case "text":
                formId = "bos_devp_property_text";
                break;
            case "dimension":
                formId = "bos_devp_property_dimensi";
                break;
            case "checkbox":
                formId = "bos_devp_property_cbox";
                break;
            case "color":
                formId = "bos_devp_property_color";
                break;
            case "slider":
                formId = "bos_devp_property_slider";
                break;
            case "integer":
                formId = "bos_devp_property_integer";
                break;
            case "refcombo":
                formId = "bos_devp_property_refcomb";
                break;
            case "btnedit":
                formId = "bos_devp_property_btnedit";
                break;
            case "ecombo":
                formId = "bos_devp_property_ecmobo";
                break;
            case "date":
                formId = "bos_devp_property_date";
                break;
            case "daterange":
                formId = "bos_devp_property_dtrange";
                break;
            case "decimal":
                formId = "bos_devp_property_decimal";
                break;
            case "position":
                formId = "bos_devp_property_positio";
                break;
            case "radius":
                formId = "bos_devp_property_radius";
                break;
            default:
                break;
        }
        IPageCache pageCache = getView().getPageCache();
        if (!"".equals(formId)) {
            // Before the new form opens, the current config form's data entity is serialized into
            // the page cache under its own page id and that view is closed. This is what later
            // lets a type switch restore earlier input.
            String lastPageId = (String) pageCache.get("lastpage");
            if (lastPageId != null) {
                IFormView view = getView().getView(lastPageId);
                if (view != null) {
                    String data = DynamicObjectSerializeUtil.serialize(new Object[]{view.getModel().getDataEntity(true)},
                            view.getModel().getDataEntityType());
                    pageCache.put(lastPageId, data);
                    view.close();
                    getView().sendFormAction(view);
                }
            }
            FormShowParameter parameter = new FormShowParameter();
            // The page id joins type, form id and this view's page id, so each type has a stable
            // id per property form. For example, "text" gives "text" + "bos_devp_property_text" +
            // own page id.
            String pageId = type + formId + getView().getPageId();
            parameter.setPageId(pageId);
            parameter.setFormId(formId);
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.InContainer);
            openStyle.setTargetKey(TARGET_KEY);
            String isv = (String) getModel().getValue("isv");
            // This is null the first time a type is shown, so the config form starts empty or from
            // the editor map alone.
            String data = (String) pageCache.get(pageId);
            parameter.setCustomParam("data", data);
            if (editor != null) {
                parameter.setCustomParam("editor", editor);
            }
            parameter.setCustomParam("isv", isv);
            parameter.setOpenStyle(openStyle);
            getView().showForm(parameter);
            // lastpage is updated after showForm so later reads, type switches and createXML calls
            // target the form just opened.
            pageCache.put("lastpage", pageId);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // In modify mode the save is intercepted: the dirty flag is cleared, xml_tag is returned
        // to the parent, the operation is cancelled and the form closes.
        if (SAVE.equals(operate.getOperateKey()) && this.isModifyMode()) {
            getModel().setDataChanged(false);
            getView().returnDataToParent(getModel().getValue(XML_TAG));
            args.setCancel(true);
            getView().close();
        }
    }

    /**
     * Checks number, then name, then type, and shows only the first missing one. A name counts as
     * present only when the locale value is non-empty and its text is not blank.
     */
    private boolean checkAttribute() {
        String number = (String) getModel().getValue("number");
        if (number != null && !StringUtils.isBlank(number)) {
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            if (name != null && !name.isEmpty() && !StringUtils.isBlank(name.toString())) {
                String type = (String) getModel().getValue(TYPE);
                if (type != null && !StringUtils.isBlank(type)) {
                    return true;
                } else {
                    getView().showTipNotification(ResManager.loadKDString("类型不能为空", "PropertyPlugin_2", "bos-devportal-new-plugin", new Object[0]));
                    return false;
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("名称不能为空", "PropertyPlugin_1", "bos-devportal-new-plugin", new Object[0]));
                return false;
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("编码不能为空", "PropertyPlugin_0", "bos-devportal-new-plugin", new Object[0]));
            return false;
        }
    }

    private String toXml() {
        Property p = new Property();
        p.setPropertyName((String) getModel().getValue("number"));
        p.setName(getLocaleString("name"));
        p.setDescription(getLocaleString("desc"));
        Map<String, Object> map = new HashMap<>();
        // The type is put first, so a "type" key in the config form's editor JSON would replace it
        // during putAll.
        map.put(TYPE, getModel().getValue(TYPE));
        IFormView lastConfigView = getLastConfigView();
        if (lastConfigView != null) {
            FormViewPluginProxy proxy = (FormViewPluginProxy) lastConfigView.getService(FormViewPluginProxy.class);
            CustomEventArgs args = new CustomEventArgs(this, "editor", "read", "");
            proxy.fireCustomEvent(args);
            String editor = (String) lastConfigView.getModel().getDataEntity().get("editor");
            map.putAll((Map<String, ? extends Object>)SerializationUtils.fromJsonString(editor, Map.class));
        }
        p.setEditor(map);
        return this.toXml(p,null);
    }
}
