/*
 * Edits one organization relation item (relation type, direction and org field) for a field
 * property in the designer, and returns it to the parent form. When the form is created, the last
 * item passed as JSON in the "value" custom param is loaded into paired model fields: a JSON copy
 * plus display text for the type and for the org field. Clicking either text field opens a modal
 * picker, and its close callback writes the pair. Changing the direction updates the org field
 * caption. OK validates the input, checks the item against the "context" field list and the entity
 * metadata, then sends back itemId, metaType, propertyName, value and alias.
 */
package kd.bos.designer.property.org;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.property.alias.OrgRelationPropertyConverter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.OrgField;

public class OrgRelationConfigPlugin extends AbstractFormPlugin implements ClickListener {

    public final static String entryStatusControlKey = "entrystatuscontrol";
    private final static String RELATIONDIRECTION = "relationdirection";
    /**
     * Holds only the display text "Name(Number)" of the chosen org field; the JSON map of that
     * field is kept in ORG_FIELD1, and close() reads the JSON, not this text.
     */
    private final static String ORGFIELD = "orgfield2";
    /**
     * Holds only the Name of the chosen relation type, while RELATION_TYPE keeps the full map as
     * JSON; the two are set and cleared together.
     */
    private final static String RELATION_TYPE_2 = "relationtype2";
    private final static String VALUE = "value";
    private final static String RELATION_TYPE = "relationtype";
    private final static String ORG_FIELD1 = "orgfield";
    private final static String NUMBER = "Number";
    private final static String DIRECT = "Direct";
    private final static String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private final static String ITEM_ID = "itemId";

    @Override
    public void initialize() {
        // The two text fields and the two buttons all report to click(), which dispatches on the
        // lowercased control key.
        addClickListeners(new String[] { RELATION_TYPE_2, ORGFIELD, "btnok", "btncancel" });
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only a direction change needs handling here, because the org field caption and its error
        // text depend on whether the direction is "toorg" or "fromorg".
        if (e.getProperty().getName().equals(RELATIONDIRECTION)) {
            String org = (String)getModel().getValue(RELATIONDIRECTION);
            updateOrgFieldCaption(org);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom param is the JSON text of a list of relation maps. Only the last element is
        // loaded, so with two items the one at index 1 fills the form.
        Object value = getView().getFormShowParameter().getCustomParam(VALUE);
        List<Map<String, Object>> orgRelationList = null;
        if (value != null) {
            orgRelationList = (List<Map<String, Object>>)SerializationUtils.fromJsonString(value.toString(), List.class);
        }
        if (orgRelationList != null && orgRelationList.size() > 0) {
            Map<String, Object> item = orgRelationList.get(orgRelationList.size() - 1);
            if (item.get("Type") != null) {
                getModel().setValue(RELATION_TYPE, SerializationUtils.toJsonString(item.get("Type")));
                getModel().setValue(RELATION_TYPE_2, ((Map<String, Object>)item.get("Type")).get("Name"));
            }
            if (item.get("Org") != null) {
                getModel().setValue(ORG_FIELD1, SerializationUtils.toJsonString(item.get("Org")));
                // Builds the display text from the Org map. For example, Name "Sales" and Number
                // "org" give "Sales(org)", the same format closedCallBack writes after picking.
                String orgfield2 = (String)((Map<String, Object>)item.get("Org")).get("Name") + "("
                    + ((Map<String, Object>)item.get("Org")).get(NUMBER) + ")";
                getModel().setValue(ORGFIELD, orgfield2);
            }
            if (item.get(DIRECT) != null) {
                String index = (String)((Map<String, Object>)item.get(DIRECT)).get("Index");
                // The stored Index restores the combo value, and the caption is updated directly
                // because the caption refresh in propertyChanged may not run when the value is set
                // here.
                getModel().setValue(RELATIONDIRECTION, index);
                updateOrgFieldCaption(index);
            }
        }

    }

    public void click(EventObject evt) {
        Object src = evt.getSource();
        // Buttons are tested first. Any other source is treated as a plain Control and matched
        // against the two text field keys, which are already lowercase constants.
        if (src instanceof Button) {
            Button btn = (Button)src;
            switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
                case "btnok":
                    close();
                    break;
                case "btncancel":
                    cancel();
                    break;
                default:
                    break;
            }
        } else {
            Control ctrl = (Control)src;
            switch (ctrl.getKey().toLowerCase(Locale.ENGLISH)) {
                case RELATION_TYPE_2:
                    openSelectTypeForm();
                    break;
                case ORGFIELD:
                    openSelectFieldForm();
                    break;
                default:
                    break;
            }
        }
    }

    private void openSelectTypeForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("ide_org_relation_type");
        fsp.setCaption(
            ResManager.loadKDString("选择业务协作类型", "OrgRelationConfigPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "selectRelationType" is what closedCallBack matches to store the picked
        // type.
        fsp.setCloseCallBack(new CloseCallBack(this, "selectRelationType"));
        getView().showForm(fsp);
    }

    private void openSelectFieldForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("ide_field_single_select");
        fsp.setCaption(
            ResManager.loadKDString("选择组织字段", "OrgRelationConfigPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "selectOrgField"));
        // The field picker receives only the other org fields of the entity, so the field being
        // edited cannot pick itself.
        fsp.setCustomParam(VALUE, getSelectFormValue());
        getView().showForm(fsp);
    }

    private List<Map<String, Object>> getSelectFormValue() {
        // The "context" param is a list of lists, and its first inner list holds one map per field
        // of the entity, carrying keys such as Id, Key, Name, _Type_ and OrgRelation.
        List<List<Map<String, Object>>> context =
            (List<List<Map<String, Object>>>)getView().getFormShowParameter().getCustomParam("context");
        List<Map<String, Object>> lstFields = context.get(0);
        List<Map<String, Object>> lstOrgFields = new ArrayList<Map<String, Object>>();
        String itemId = (String)getView().getFormShowParameter().getCustomParam(ITEM_ID);
        for (Map<String, Object> field : lstFields) {
            if (field.get("_Type_").equals("OrgField") && !field.get("Id").equals(itemId)) {
                lstOrgFields.add(field);
            }
        }
        return lstOrgFields;
    }

    private void cancel() {
        getView().close();
    }

    private boolean checkInput() {
        boolean ret = true;
        Object relationtype2 = getModel().getValue(RELATION_TYPE_2);
        Object orgfield2 = getModel().getValue(ORGFIELD);
        Object relationdirection = getModel().getValue(RELATIONDIRECTION);
        // All three blank is accepted as clearing the relation; close() then returns a null value
        // for the property.
        if (StringUtils.isBlank(relationtype2) && StringUtils.isBlank(orgfield2) && StringUtils.isBlank(relationdirection)) {
            return ret;
        }
        // Fields are checked in the order type, direction, org field, and only the first missing
        // one is reported.
        if (StringUtils.isBlank(relationtype2)) {
            ret = false;
            getView().showErrorNotification(ResManager.loadKDString("请选择业务协作类型。", "OrgRelationConfigPlugin_2",
                BOS_DESIGNER_PLUGIN, new Object[0]));
        } else if (StringUtils.isBlank(relationdirection)) {
            ret = false;
            getView().showErrorNotification(ResManager.loadKDString("请选择业务协作关系方向。", "OrgRelationConfigPlugin_3",
                BOS_DESIGNER_PLUGIN, new Object[0]));
        } else if (StringUtils.isBlank(orgfield2)) {
            ret = false;
            // The direction is known to be non-blank at this point, so the message can name the
            // delegating or the delegated side.
            String directIndex = (String)getModel().getValue(RELATIONDIRECTION);
            showOrgNofication(directIndex);
        }
        return ret;
    }

    private void close() {
        if (!checkInput()) {
            return;
        }
        Object relationtype2 = getModel().getValue(RELATION_TYPE_2);
        Object orgfield2 = getModel().getValue(ORGFIELD);
        Object relationdirection = getModel().getValue(RELATIONDIRECTION);
        // The cross-field checks below run only for a complete item; a cleared item skips straight
        // to building the result.
        if (StringUtils.isNotBlank(relationtype2) && StringUtils.isNotBlank(orgfield2)
            && StringUtils.isNotBlank(relationdirection)) {
            getView().getFormShowParameter().getParentFormId();
            String currentFieldId = (String)getView().getFormShowParameter().getCustomParam(ITEM_ID);
            List<List<Map<String, Object>>> temp =
                (List<List<Map<String, Object>>>)getView().getFormShowParameter().getCustomParam("context");
            PropertyEditHelper helper = new PropertyEditHelper();
            // Entity metadata is rebuilt from the designer view so that the root entity's main org
            // id can be turned into that field's key.
            List<Map<String, Object>> entityitems = helper.getEntityMeta(getView());
            EntityMetadata entityMeta = EntityMetadataUtil.getEntityMetadata(entityitems);
            String mainOrgKey = "";
            String mainOrgId = entityMeta.getRootEntity().getMainOrg();
            if (StringUtils.isNotBlank(mainOrgId)) {
                OrgField mainOrg = (OrgField)entityMeta.getItemById(entityMeta.getRootEntity().getMainOrg());
                if (mainOrg != null) {
                    mainOrgKey = mainOrg.getKey();
                }
            }

            List<Map<String, Object>> lstMapControl = temp.get(0);
            // Indexes the field maps by Id. With duplicate Ids, the later map wins.
            Map<String, Map<String, Object>> mapCtls = new HashMap<String, Map<String, Object>>(16);
            for (Map<String, Object> mapControl : lstMapControl) {
                mapCtls.put((String)mapControl.get("Id"), mapControl);
            }
            Map<String, Object> currentCtl = mapCtls.get(currentFieldId);
            String currentFieldKey = (String)currentCtl.get("Key");
            String currentFieldName = (String)currentCtl.get("Name");
            // 当前字段是主业务组织时，不能配置委托关系
            if (StringUtils.isNotBlank(mainOrgKey) && StringUtils.isNotBlank(currentFieldKey)
                && mainOrgKey.equalsIgnoreCase(currentFieldKey)) {
                getView().showErrorNotification(ResManager.loadKDString("主业务组织不允许配置委托关系。",
                    "OrgRelationConfigPlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]));
                return;
            }

            // 获取委托组织字段对应实体的委托关系
            Map<String, Object> mapOrgDes =
                (Map<String, Object>)SerializationUtils.fromJsonString((String)getModel().getValue("orgfield"), Map.class);
            String orgDes = (String)mapOrgDes.get("Number");
            String orgDesName = (String)mapOrgDes.get("Name");
            String orgDesId = (String)mapOrgDes.get("Id");
            Map<String, Object> orgDesCtl = mapCtls.get(orgDesId);
            List<JSONObject> lstROP = (List<JSONObject>)orgDesCtl.get("OrgRelation");

            // Only the first relation of the chosen field is checked. If its Org Number equals the
            // current field's Key, the two fields would delegate to each other. For example, when
            // editing "org2" and choosing "org1", whose relation points to "org2", the change is
            // refused.
            if (lstROP != null && lstROP.size() > 0) {
                Object org = lstROP.get(0).get("Org");
                String orgD = ((JSONObject)org).getString(NUMBER);
                // 判断，获取到的委托组织字段不能配置自身实体已配的委托关系的字段。
                if (StringUtils.isNotBlank(orgD) && StringUtils.isNotBlank(currentFieldKey)
                    && currentFieldKey.equalsIgnoreCase(orgD)) {
                    getView()
                        .showErrorNotification(String.format(
                            ResManager.loadKDString("%1$s(%2$s)中已配%3$s(%4$s)的委托关系,禁止组织相互配置委托关系",
                                "OrgRelationConfigPlugin_11", BOS_DESIGNER_PLUGIN, new Object[0]),
                            orgDesName, orgDes, currentFieldName, currentFieldKey));
                    return;
                }
            }
        }

        List<Map<String, Object>> OrgRelationList = null;
        Map<String, Object> OrgRelation = new HashMap<String, Object>();
        // Clears the JSON copy whenever the display text is blank, so a stale JSON map cannot slip
        // into the built item.
        if (StringUtils.isBlank(relationtype2)) {
            getModel().setValue(RELATION_TYPE, null);
        }
        if (StringUtils.isBlank(orgfield2)) {
            getModel().setValue(ORG_FIELD1, null);
        }

        Object relationtype = getModel().getValue(RELATION_TYPE);
        Object orgfield = getModel().getValue(ORG_FIELD1);
        // Marks the map with its serialization type for the parent property.
        OrgRelation.put("_Type_", "OrgRelationItem");
        if (StringUtils.isNotBlank(relationtype)) {
            OrgRelation.put("Type", SerializationUtils.fromJsonString((String)getModel().getValue(RELATION_TYPE), Map.class));
        }

        if (StringUtils.isNotBlank(orgfield)) {
            OrgRelation.put("Org", SerializationUtils.fromJsonString((String)getModel().getValue(ORG_FIELD1), Map.class));
        }
        if (StringUtils.isNotBlank(relationdirection)) {
            Map<String, Object> OrgRelationDirect = new HashMap<String, Object>();
            Object oord = getModel().getValue(RELATIONDIRECTION);
            if (StringUtils.isNotBlank(oord)) {
                OrgRelationDirect.put("Index", oord);
                // The Display text is looked up from the combo property's item that matches the
                // stored Index, so the saved item carries both the code and its label.
                ComboProp ord = (ComboProp)getModel().getDataEntityType().getProperty("relationdirection");
                String ordDisplay = ord.getItemByName((String)oord);
                OrgRelationDirect.put("Display", ordDisplay);
                OrgRelation.put(DIRECT, OrgRelationDirect);
            }
        }
        // The list stays null when all three parts are blank, and the parent then receives a null
        // value for the property.
        if (!(StringUtils.isBlank(relationtype) && StringUtils.isBlank(orgfield) && StringUtils.isBlank(relationdirection))) {
            OrgRelationList = new ArrayList<Map<String, Object>>();
            OrgRelationList.add(OrgRelation);
        }

        Map<String, Object> para = new HashMap<String, Object>();
        // itemId, metaType and propertyName are copied through from this form's custom params so
        // the parent can tell which field and property to update.
        para.put(ITEM_ID, getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
        para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put(VALUE, OrgRelationList);

        // Passes at most the last item to the converter, matching how afterCreateNewData reads the
        // list. When the relation is cleared, the converter receives an empty list.
        List<Map<String, Object>> aliasConvertData = new ArrayList<Map<String, Object>>();
        if (OrgRelationList != null && OrgRelationList.size() > 0) {
            aliasConvertData.add(OrgRelationList.get(OrgRelationList.size() - 1));
        }
        para.put("alias", new OrgRelationPropertyConverter().convert(aliasConvertData));

        List<Map<String, Object>> paras = new ArrayList<Map<String, Object>>();
        paras.add(para);
        // Data is returned before the view closes, so the parent's close callback receives the
        // list.
        getView().returnDataToParent(paras);
        getView().close();
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if ("selectOrgField".equalsIgnoreCase(actionId)) {
            // A null return leaves both the JSON copy and the display text unchanged.
            Object rd = evt.getReturnData();

            if (rd != null) {
                // An Integer return value from a picker means its selection was cleared, so the
                // JSON copy and the display text are both set to null. close() also clears the
                // JSON copy whenever the display text is blank.
                if (evt.getReturnData() instanceof Integer) {
                    getModel().setValue(ORG_FIELD1, null);
                    getModel().setValue(ORGFIELD, null);
                } else {
                    getModel().setValue(ORG_FIELD1, SerializationUtils.toJsonString(rd));
                    String orgfield2 = (String)((Map<String, Object>)rd).get("Name") + "("
                        + ((Map<String, Object>)rd).get(NUMBER) + ")";
                    getModel().setValue(ORGFIELD, orgfield2);
                }
            }

        } else if ("selectRelationType".equalsIgnoreCase(actionId)) {
            Object rd = evt.getReturnData();

            if (rd != null) {
                // Same handling as for the org field: an Integer clears the type pair, and a map
                // stores its JSON and its Name.
                if (evt.getReturnData() instanceof Integer) {
                    getModel().setValue(RELATION_TYPE, null);
                    getModel().setValue(RELATION_TYPE_2, null);
                } else {
                    getModel().setValue(RELATION_TYPE, SerializationUtils.toJsonString(rd));
                    // The literal key here equals RELATION_TYPE_2.
                    getModel().setValue("relationtype2", ((Map<String, Object>)rd).get("Name"));
                }
            }
        }
    }

    /**
     * A blank direction or "toorg" (case ignored) gives the delegating-side caption, and "fromorg"
     * gives the delegated-side caption. Any other value leaves the caption as it was.
     */
    private void updateOrgFieldCaption(String directIndex) {
        TextEdit orgCaption = (TextEdit)getView().getControl("orgfield2");
        if (StringUtils.isBlank(directIndex) || directIndex.equalsIgnoreCase("toorg")) {

            orgCaption.setCaption(new LocaleString(
                ResManager.loadKDString("委托方组织字段", "OrgRelationConfigPlugin_7", BOS_DESIGNER_PLUGIN, new Object[0])));
        } else if (directIndex.equalsIgnoreCase("fromorg")) {
            orgCaption.setCaption(new LocaleString(
                ResManager.loadKDString("受托方组织字段", "OrgRelationConfigPlugin_8", BOS_DESIGNER_PLUGIN, new Object[0])));
        }
    }

    private void showOrgNofication(String directIndex) {
        // Uses the same branches as updateOrgFieldCaption so the error wording matches the label
        // the user sees. A direction other than these two shows no message, although checkInput
        // still returns false.
        if (StringUtils.isBlank(directIndex) || directIndex.equalsIgnoreCase("toorg")) {
            getView().showErrorNotification(
                ResManager.loadKDString("选择委托方组织字段。", "OrgRelationConfigPlugin_9", BOS_DESIGNER_PLUGIN, new Object[0]));
        } else if (directIndex.equalsIgnoreCase("fromorg")) {
            getView().showErrorNotification(
                ResManager.loadKDString("选择受托方组织字段。", "OrgRelationConfigPlugin_10", BOS_DESIGNER_PLUGIN, new Object[0]));
        }
    }
}
