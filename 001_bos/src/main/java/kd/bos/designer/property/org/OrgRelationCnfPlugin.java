/*
 * Edits one organisation relation config in a modal dialog: a collaboration type, a principal org
 * field and a trustee org field. Each part is held twice in the model: a JSON column
 * (relationtype, principalorg, trusteeorg) and a display-name column (the "2" keys).
 * afterCreateNewData fills both from the "value" parameter, and clicking a display field opens a
 * picker whose closedCallBack writes both again. OK validates the fields and checks them against
 * the parent's "relations" list, as chosen by the dialog's own callback action id ("addrelation"
 * or "modifyrelation"). It then returns a config map to the parent.
 */
package kd.bos.designer.property.org;

import com.alibaba.fastjson.JSONArray;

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
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OrgRelationCnfPlugin extends AbstractFormPlugin implements ClickListener {
    public static final String entryStatusControlKey = "entrystatuscontrol";
    /**
     * Model property whose change retitles the orgfield2 caption through updateOrgFieldCaption.
     */
    private static final String RELATIONDIRECTION = "relationdirection";
    private static final String ORGFIELD = "orgfield2";
    /**
     * The three "2" keys are display-name fields and also click targets that open the pickers.
     */
    private static final String RELATION_TYPE_2 = "relationtype2";
    private static final String PRINCIPAL_ORG_2 = "principalorg2";
    private static final String TRUSTEE_ORG_2 = "trusteeorg2";

    /**
     * JSON columns. principalorg and trusteeorg double as picker action ids matched in
     * closedCallBack.
     */
    private static final String RELATION_TYPE = "relationtype";
    private static final String PRINCIPAL = "Principal";
    private static final String PRINCIPAL_ORG = "principalorg";
    private static final String TRUSTEE = "Trustee";
    private static final String TRUSTEE_ORG = "trusteeorg";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * Discriminator key: it filters OrgField entries in getSelectFormValue and tags the returned
     * config and its Direct map.
     */
    private static final String TYPE = "_Type_";
    private static final String NUMBER = "Number";
    private static final String TO_ORG = "toorg";

    @Override
    public void initialize() {
        // click dispatches on these keys. The two buttons go to close or cancel, and the three
        // fields open pickers.
        addClickListeners(RELATION_TYPE_2, PRINCIPAL_ORG_2, TRUSTEE_ORG_2, "btnok", "btncancel");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only a relationdirection change touches the caption. Other property changes just go to
        // the base class.
        if (e.getProperty().getName().equals(RELATIONDIRECTION)) {
            String org = (String) this.getModel().getValue(RELATIONDIRECTION);
            updateOrgFieldCaption(org);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // "value" is a JSON string of an existing config with optional Type, Principal and Trustee
        // objects, each carrying a Name.
        Object value = this.getView().getFormShowParameter().getCustomParam("value");
        if (value != null) {
            // Each object present is stored twice, and absent keys leave both columns blank. For
            // example, {"Type":{"Name":"X",...}} puts the reserialised Type JSON in relationtype
            // and "X" in relationtype2.
            @SuppressWarnings("unchecked") Map<String, Object> item = (Map<String, Object>) SerializationUtils.fromJsonString((String) value, Map.class);
            if (item.get("Type") != null) {
                this.getModel().setValue(RELATION_TYPE, SerializationUtils.toJsonString(item.get("Type")));
                this.getModel().setValue(RELATION_TYPE_2, ((Map<String, Object>) item.get("Type")).get("Name"));
            }
            if (item.get(PRINCIPAL) != null) {
                this.getModel().setValue(PRINCIPAL_ORG, SerializationUtils.toJsonString(item.get(PRINCIPAL)));
                this.getModel().setValue(PRINCIPAL_ORG_2, ((Map<String, Object>) item.get(PRINCIPAL)).get("Name"));
            }
            if (item.get(TRUSTEE) != null) {
                this.getModel().setValue(TRUSTEE_ORG, SerializationUtils.toJsonString(item.get(TRUSTEE)));
                this.getModel().setValue(TRUSTEE_ORG_2, ((Map<String, Object>) item.get(TRUSTEE)).get("Name"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Object src = evt.getSource();
        // Keys are lowercased with Locale.ENGLISH, so matching against the lowercase constants
        // does not depend on the default locale.
        if (src instanceof Button) {
            Button btn = (Button) src;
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
            // Any source that is not a Button is cast to Control and matched against the three
            // field keys.
            Control ctrl = (Control) src;
            switch (ctrl.getKey().toLowerCase(Locale.ENGLISH)) {
                case RELATION_TYPE_2:
                    openSelectTypeForm();
                    break;
                case PRINCIPAL_ORG_2:
                    // The JSON column key passed here becomes the picker's callback action id,
                    // which closedCallBack matches to decide which pair of columns to fill.
                    openSelectFieldForm(PRINCIPAL_ORG);
                    break;
                case TRUSTEE_ORG_2:
                    openSelectFieldForm(TRUSTEE_ORG);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the type picker modally. Its result comes back to closedCallBack under
     * "selectRelationType".
     */
    private void openSelectTypeForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("ide_org_relation_type");
        fsp.setCaption(ResManager.loadKDString("选择业务协作类型", "OrgRelationCnfPlugin_0", BOS_DESIGNER_PLUGIN));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "selectRelationType"));
        this.getView().showForm(fsp);
    }

    /**
     * Opens the single-field picker. It passes the candidate org fields as "value" and uses type
     * as the callback action id.
     */
    private void openSelectFieldForm(String type) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("ide_field_single_select");
        fsp.setCaption(ResManager.loadKDString("选择组织字段", "OrgRelationCnfPlugin_1", BOS_DESIGNER_PLUGIN));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, type));
        fsp.setCustomParam("value", getSelectFormValue());
        getView().showForm(fsp);
    }

    /**
     * Builds the candidate list from the first list in the "context" parameter, keeping entries
     * whose _Type_ is OrgField and whose Id differs from "itemId". A missing or empty context
     * gives an empty list. Every entry in that first list is expected to carry _Type_ and Id.
     */
    private List<Map<String, Object>> getSelectFormValue() {
        @SuppressWarnings("unchecked") List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParam("context");
        List<Map<String, Object>> lstOrgFields = new ArrayList<Map<String, Object>>();
        if (context == null || context.size() == 0) {
            return lstOrgFields;
        }
        List<Map<String, Object>> lstFields = context.get(0);
        String itemId = (String) getView().getFormShowParameter().getCustomParam("itemId");
        for (Map<String, Object> field : lstFields) {
            if (field.get(TYPE).equals("OrgField") && !field.get("Id").equals(itemId)) {
                lstOrgFields.add(field);
            }
        }
        return lstOrgFields;
    }

    private void cancel() {
        this.getView().close();
    }

    /**
     * Treats all three display names blank as valid, meaning the config is being cleared.
     * Otherwise it reports only the first missing one, in the order type, principal, trustee. For
     * example, with a type set and the principal blank, it shows the principal message and does
     * not check the trustee.
     */
    private boolean checkInput() {
        boolean ret = true;
        Object relationtype2 = getModel().getValue(RELATION_TYPE_2);
        Object principalorg2 = getModel().getValue(PRINCIPAL_ORG_2);
        Object trusteeorg2 = getModel().getValue(TRUSTEE_ORG_2);
        if (StringUtils.isBlank(relationtype2) && StringUtils.isBlank(principalorg2) && StringUtils.isBlank(trusteeorg2)) {
            return ret;
        }
        if (StringUtils.isBlank(relationtype2)) {
            ret = false;
            getView().showErrorNotification(ResManager.loadKDString("请选择业务协作类型。", "OrgRelationCnfPlugin_2", BOS_DESIGNER_PLUGIN));
        } else if (StringUtils.isBlank(principalorg2)) {
            ret = false;
            getView().showErrorNotification(ResManager.loadKDString("请选择委托组织。", "OrgRelationCnfPlugin_3", BOS_DESIGNER_PLUGIN));
        } else if (StringUtils.isBlank(trusteeorg2)) {
            ret = false;
            getView().showErrorNotification(ResManager.loadKDString("请选择受托组织。", "OrgRelationCnfPlugin_4", BOS_DESIGNER_PLUGIN));
        }
        return ret;
    }

    /**
     * Finishes the dialog with OK. It validates, rejects an identical principal and trustee,
     * checks for conflicts with the existing relations, then returns the assembled config and
     * closes.
     */
    private void close() {
        if (!checkInput()) {
            return;
        }
        Object relationtype2 = getModel().getValue(RELATION_TYPE_2);
        Object principalorg2 = getModel().getValue(PRINCIPAL_ORG_2);
        Object trusteeorg2 = getModel().getValue(TRUSTEE_ORG_2);
        Object relationtype = getModel().getValue(RELATION_TYPE);
        Object principalorg = getModel().getValue(PRINCIPAL_ORG);
        Object trusteeorg = getModel().getValue(TRUSTEE_ORG);

        // All three blank: the dialog closes without returning data to the parent.
        if (StringUtils.isBlank(relationtype2) && StringUtils.isBlank(principalorg2) && StringUtils.isBlank(trusteeorg2)) {
            getView().close();
            return;
        }

        // Compares the JSON columns, so the same picked field on both sides is rejected. This
        // relies on each JSON column being set together with its display name, as in
        // afterCreateNewData and closedCallBack.
        if (principalorg.equals(trusteeorg)) {
            getView().showErrorNotification(ResManager.loadKDString("委托和受托方不能为同一个组织。", "OrgRelationCnfPlugin_5", BOS_DESIGNER_PLUGIN));
            return;
        }
        // Number and Name are read from the JSON of each side. The numbers are what the relation
        // checks compare.
        String principalorgnumber = (String) ((HashMap<String, Object>) SerializationUtils.fromJsonString((String) principalorg, Map.class)).get(NUMBER);
        String principalorgname = (String) ((HashMap<String, Object>) SerializationUtils.fromJsonString((String) principalorg, Map.class)).get("Name");
        String trusteeorgnumber = (String) ((HashMap<String, Object>) SerializationUtils.fromJsonString((String) trusteeorg, Map.class)).get(NUMBER);
        String trusteeorgname = (String) ((HashMap<String, Object>) SerializationUtils.fromJsonString((String) trusteeorg, Map.class)).get("Name");

        String number = (String) getView().getFormShowParameter().getCustomParam("number");
        // The action id the parent registered when it opened this dialog decides which conflict
        // check runs. Any other id skips both checks.
        String optype = getView().getFormShowParameter().getCloseCallBack().getActionId();

        // Each element of relations is a map whose "detail" is a JSON string with Trustee and
        // Principal objects that carry a Number.
        JSONArray relations = (JSONArray) getView().getFormShowParameter().getCustomParam("relations");

        // When adding, two cases are rejected. The first is when the new trustee is already a
        // trustee in any relation, so an org is trustee at most once. The second is when an
        // existing relation is the exact reverse. For example, if A→B exists (principal A, trustee
        // B), adding B→A matches trustee B = principal B and principal A = trustee A, so it is
        // refused.
        if (optype.equals("addrelation")) {
            for (Object relation : relations) {
                String detail = (String) ((Map<String, Object>) relation).get("detail");
                Map<String, Object> cnf = (Map<String, Object>) SerializationUtils.fromJsonString(detail, Map.class);
                String trusteenumber = (String) ((Map<String, Object>) cnf.get(TRUSTEE)).get(NUMBER);
                String principalnumber = (String) ((Map<String, Object>) cnf.get(PRINCIPAL)).get(NUMBER);
                if (trusteenumber.equals(trusteeorgnumber)) {
                    // 当前组织已经在其它组织中配置为受托组织
                    getView().showErrorNotification(String.format(ResManager.loadKDString("%s 已存在受托关系。", "OrgRelationCnfPlugin_6", BOS_DESIGNER_PLUGIN), trusteeorgname));
                    return;
                }
                if (trusteenumber.equals(principalorgnumber) && principalnumber.equals(trusteeorgnumber)) {
                    // 被委托组织在其它组织中配置为委托组织
                    getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s 已委托。 %2$s，不能相互委托", "OrgRelationCnfPlugin_15", BOS_DESIGNER_PLUGIN), trusteeorgname, principalorgname));
                    return;
                }

            }
        } else if (optype.equals("modifyrelation")) {
            // index is the position of the relation being edited. Counter i skips that entry, so
            // the edited relation does not conflict with its own old version.
            int index = (int) getView().getFormShowParameter().getCustomParam("index");
            int i = 0;
            for (Object relation : relations) {
                String detail = (String) ((Map<String, Object>) relation).get("detail");
                Map<String, Object> cnf = (Map<String, Object>) SerializationUtils.fromJsonString(detail, Map.class);
                String trusteenumber = (String) ((Map<String, Object>) cnf.get(TRUSTEE)).get(NUMBER);
                String principalnumber = (String) ((Map<String, Object>) cnf.get(PRINCIPAL)).get(NUMBER);
                if (trusteenumber.equals(trusteeorgnumber) && i != index) {
                    // 当前组织已经在其它组织中配置为受托组织
                    getView().showErrorNotification(String.format(ResManager.loadKDString("%s 已存在受托关系。", "OrgRelationCnfPlugin_6", BOS_DESIGNER_PLUGIN), trusteeorgname));
                    return;
                }
                // Same reverse-delegation rule as when adding, applied to every entry except the
                // one being edited.
                if (trusteenumber.equals(principalorgnumber) && i != index) {
                    if (principalnumber.equals(trusteeorgnumber)) {
                        // 被委托组织在其它组织中配置为委托组织
                        getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s 已委托。 %2$s，不能相互委托", "OrgRelationCnfPlugin_15", BOS_DESIGNER_PLUGIN), trusteeorgname, principalorgname));
                        return;
                    }
                }
                i++;
            }
        }
        // The map returned to the parent. The JSON columns are parsed back into maps under Type,
        // Principal and Trustee.
        Map<String, Object> OrgRelationConfig = new HashMap<>();
        // A JSON column whose display name is blank is cleared to null before assembly.
        if (StringUtils.isBlank(relationtype2)) {
            this.getModel().setValue(RELATION_TYPE, null);
        }
        if (StringUtils.isBlank(principalorg2)) {
            this.getModel().setValue(PRINCIPAL_ORG, null);
        }
        if (StringUtils.isBlank(trusteeorg2)) {
            this.getModel().setValue(TRUSTEE_ORG, null);
        }
        OrgRelationConfig.put(TYPE, "OrgRelationConfig");
        // Each part is added only when its JSON column value read above is not blank. The map
        // itself is parsed from the model's current value.
        if (StringUtils.isNotBlank(relationtype)) {
            OrgRelationConfig.put("Type", (Map<String, Object>) SerializationUtils.fromJsonString((String) this.getModel().getValue(RELATION_TYPE), Map.class));
        }
        if (StringUtils.isNotBlank(principalorg)) {
            OrgRelationConfig.put("Principal", (Map<String, Object>) SerializationUtils.fromJsonString((String) this.getModel().getValue(PRINCIPAL_ORG), Map.class));
        }
        // The Direct entry exists only when a trustee is set. Its Index "toorg" is the same value
        // updateOrgFieldCaption maps to the principal-side caption.
        if (StringUtils.isNotBlank(trusteeorg)) {
            OrgRelationConfig.put("Trustee", (Map<String, Object>) SerializationUtils.fromJsonString((String) this.getModel().getValue(TRUSTEE_ORG), Map.class));

            Map<String, Object> mapDirect = new HashMap<String, Object>();
            mapDirect.put("Index", TO_ORG);
            mapDirect.put("Display", ResManager.loadKDString("本组织是受托组织。", "OrgRelationCnfPlugin_10", BOS_DESIGNER_PLUGIN));
            mapDirect.put(TYPE, "OrgRelationItemDirect");
            OrgRelationConfig.put("Direct", mapDirect);
        }

        // The parent receives this map in its own close callback, under the action id read into
        // optype above.
        getView().returnDataToParent(OrgRelationConfig);
        getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Action ids are matched case-insensitively: "principalorg" and "trusteeorg" from
        // openSelectFieldForm, and "selectRelationType" from openSelectTypeForm.
        String actionId = evt.getActionId();
        if ("principalorg".equalsIgnoreCase(actionId)) {
            Object rd = evt.getReturnData();
            if (rd != null) {
                // The picker returns an Integer to signal that the selection was cleared. Both the
                // JSON column and the display name are reset. A null return, as
                // from closing the picker without choosing, leaves both values unchanged.
                if (evt.getReturnData() instanceof Integer) {
                    // 置空主列值
                    this.getModel().setValue(PRINCIPAL_ORG, null);
                    this.getModel().setValue(PRINCIPAL_ORG_2, null);
                } else {
                    // 设值主列
                    this.getModel().setValue(PRINCIPAL_ORG, SerializationUtils.toJsonString(rd));
                    this.getModel().setValue(PRINCIPAL_ORG_2, ((Map<String, Object>) rd).get("Name"));
                }
            }
        } else if ("selectRelationType".equalsIgnoreCase(actionId)) {
            Object rd = evt.getReturnData();
            if (rd != null) {
                if (evt.getReturnData() instanceof Integer) {
                    // 置空主列值
                    this.getModel().setValue(RELATION_TYPE, null);
                    this.getModel().setValue(RELATION_TYPE_2, null);
                } else {
                    // 设值主列
                    this.getModel().setValue(RELATION_TYPE, SerializationUtils.toJsonString(rd));
                    this.getModel().setValue(RELATION_TYPE_2, ((Map<String, Object>) rd).get("Name"));
                }
            }
        } else if ("trusteeorg".equalsIgnoreCase(actionId)) {
            Object rd = evt.getReturnData();
            if (rd != null) {
                if (evt.getReturnData() instanceof Integer) {
                    // 置空主列值
                    this.getModel().setValue(TRUSTEE_ORG, null);
                    this.getModel().setValue(TRUSTEE_ORG_2, null);
                } else {
                    // 设值主列
                    this.getModel().setValue(TRUSTEE_ORG, SerializationUtils.toJsonString(rd));
                    this.getModel().setValue(TRUSTEE_ORG_2, ((Map<String, Object>) rd).get("Name"));
                }
            }
        }
    }

    /**
     * A blank direction or "toorg" shows the principal-side caption, and "fromorg" shows the
     * trustee-side caption. Any other value leaves the caption as it was.
     */
    private void updateOrgFieldCaption(String directIndex) {
        TextEdit orgCaption = this.getView().getControl(ORGFIELD);
        if (StringUtils.isBlank(directIndex) || directIndex.equalsIgnoreCase(TO_ORG)) {
            orgCaption.setCaption(new LocaleString(ResManager.loadKDString("委托方组织字段", "OrgRelationCnfPlugin_11", BOS_DESIGNER_PLUGIN)));
        } else if (directIndex.equalsIgnoreCase("fromorg")) {
            orgCaption.setCaption(new LocaleString(ResManager.loadKDString("受托方组织字段", "OrgRelationCnfPlugin_12", BOS_DESIGNER_PLUGIN)));
        }
    }

    /**
     * Uses the same direction mapping as updateOrgFieldCaption, but raises an error notification
     * asking for the matching org field instead of setting a caption.
     */
    private void showOrgNofication(String directIndex) {
        if (StringUtils.isBlank(directIndex) || directIndex.equalsIgnoreCase(TO_ORG)) {
            getView().showErrorNotification(ResManager.loadKDString("选择委托方组织字段。", "OrgRelationCnfPlugin_13", BOS_DESIGNER_PLUGIN));
        } else if (directIndex.equalsIgnoreCase("fromorg")) {
            getView().showErrorNotification(ResManager.loadKDString("选择受托方组织字段。", "OrgRelationCnfPlugin_14", BOS_DESIGNER_PLUGIN));
        }
    }
}
