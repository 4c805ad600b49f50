/*
 * Edits the list of operation business rules shown in a designer form. Rules arrive as a JSON list
 * in the "OpBizRules" custom parameter and become one entry row each, with the whole rule JSON
 * kept in the fservice field. Add and edit open the "ide_opbizruleedit" modal form, and
 * closedCallBack writes the returned OpBizRuleElement into a new or the focused row. OK sends the
 * rows back to the parent as a list of maps. The extension lock type, looked up from the entityId,
 * modelType and opId parameters, disables buttons on load and again on each row click.
 */
package kd.bos.designer.property.opbizrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.operation.OpBizRuleElement;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;

/**
 * 操作业务规则插件
 */
public class OpBizRuleListPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final String ENTRY_KEY = "EntryEntity";
    private static final String TOOL_BAR_KEY = "advcontoolbarap";
    private static final String BTN_OK = "btnok";
    private static final String BTN_ADD = "btnadd";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DELETE = "btndel";
    private static final String RULE_TYPE = "ruletypeid";
    private static final String RULE_KEY = "fkey";
    private static final String RULE_NAME = "fname";
    private static final String RULE = "fservice";
    private static final String RULE_ENABLE = "fenabled";
    private static final String META_TYPE = "metaType";
    private static final String META_CONTEXT = "MetaContext";
    /**
     * Optional entry field: rows created here write it only when the entry type declares it.
     */
    private static final String ENTRY_IS_INHERIT = "isinherit";

    @Override
    public void registerListener(EventObject e) {
        // btnadd, btnedit and btndel reach itemClick through the toolbar item listener; click
        // itself only acts on btnok.
        this.addClickListeners(new String[]{BTN_OK, BTN_ADD, BTN_EDIT, BTN_DELETE});
        this.addItemClickListeners(new String[]{TOOL_BAR_KEY});

        AbstractGrid grid = (AbstractGrid) this.getControl(ENTRY_KEY);
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // "lock" disables all three editing buttons, while "speciallock" leaves add enabled so new
        // rules can still be appended; a blank entityId yields "" and nothing is disabled.
        String lockType = getWebServiceRulesExtensible();
        if ("lock".equals(lockType)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{BTN_ADD, BTN_EDIT, BTN_DELETE});
        }else if("speciallock".equals(lockType)){
            this.getView().setEnable(Boolean.FALSE, new String[]{BTN_EDIT, BTN_DELETE});
        }


        Object rulesObj = this.getView().getFormShowParameter().getCustomParam("OpBizRules");
        if (StringUtils.isNotBlank(rulesObj)) {
            // Each map is read for Enable, RuleType, Key, Name and an optional Inherit. The whole
            // map is also re-serialized into fservice, so returnData can restore every field and
            // not just the shown columns.
            List<Map<String, Object>> rules = SerializationUtils.fromJsonStringToList(rulesObj.toString(), Map.class);
            if (rules != null && rules.size() > 0) {
                IDataModel model = this.getModel();
                // Rows are created in one batch, and rowKeys[i] maps the i-th rule to its row, so
                // i must advance exactly once per rule.
                int[] rowKeys = model.batchCreateNewEntryRow(ENTRY_KEY, rules.size());
                int i = 0;
                for (Map<String, Object> rule : rules) {
                    model.setValue(RULE_ENABLE, rule.get("Enable"), rowKeys[i]);
                    model.setValue(RULE_TYPE, rule.get("RuleType"), rowKeys[i]);
                    model.setValue(RULE_KEY, rule.get("Key"), rowKeys[i]);
                    model.setValue(RULE_NAME, rule.get("Name"), rowKeys[i]);
                    model.setValue(RULE, SerializationUtils.toJsonString(rule), rowKeys[i]);

                    DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRY_KEY);
                    // The inherit flag is set only on entry types that declare it; a rule without
                    // Inherit is stored as not inherited.
                    boolean hasIsInheritProp = doc.getDynamicObjectType().getProperties().containsKey(ENTRY_IS_INHERIT);
                    if (hasIsInheritProp) {
                        Object obj = rule.get("Inherit");
                        if(obj != null){
                            boolean inherit = (boolean) obj;
                            model.setValue(ENTRY_IS_INHERIT, inherit, rowKeys[i]);
                            // Inherited rows under either lock keep their enable checkbox
                            // read-only; for example Inherit true with "speciallock" disables
                            // fenabled on that row only.
                            if (inherit && ("lock".equals(lockType) || "speciallock".equals(lockType))) {
                                this.getView().setEnable(Boolean.FALSE, rowKeys[i], new String[]{RULE_ENABLE});
                            }
                        }else{
                            model.setValue(ENTRY_IS_INHERIT, false, rowKeys[i]);
                        }
                    }
                    i++;
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_KEY);
        // Read once before the switch; edit and delete treat a negative focus row as "nothing
        // selected".
        int rowKey = grid.getEntryState().getFocusRow();
        switch (key) {
            case BTN_ADD: {
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId("ide_opbizruleedit");
                // META_TYPE and META_CONTEXT are passed on from this form's own show parameters,
                // so the edit form works in the same metadata context.
                param.setCustomParam(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
                param.setCustomParam(META_CONTEXT, (List<String>) this.getView().getFormShowParameter().getCustomParams().get(META_CONTEXT));
                // The action id "newOpRule" tells closedCallBack to append a new row instead of
                // overwriting the focused one.
                param.setCloseCallBack(new CloseCallBack(this, "newOpRule"));
                // 显示规则编辑窗口
                this.getView().showForm(param);
                break;
            }
            case BTN_EDIT: {
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId("ide_opbizruleedit");
                if (rowKey >= 0) {
                    IDataModel model = this.getModel();
                    // The stored rule JSON is handed over as "service" so the edit form opens with
                    // the current rule filled in.
                    param.setCustomParam("service", model.getValue(RULE, rowKey).toString());
                    param.setCustomParam(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
                    param.setCustomParam(META_CONTEXT, (List<String>) this.getView().getFormShowParameter().getCustomParams().get(META_CONTEXT));
                    param.setCloseCallBack(new CloseCallBack(this, "editOpRule"));
                    // 显示规则编辑窗口
                    this.getView().showForm(param);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择一种服务。", "OpBizRuleListPlugin_0", "bos-designer-plugin", new Object[0]));
                }
                break;
            }
            case BTN_DELETE:
                if (rowKey >= 0) {
                    this.getModel().deleteEntryRow(ENTRY_KEY, rowKey);
                    // 触发上一行
                    if (rowKey - 1 >= 0) {
                        RowClickEvent rowClickEvent = new RowClickEvent(this, rowKey - 1);
                        entryRowClick(rowClickEvent);
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择一种服务。", "OpBizRuleListPlugin_0", "bos-designer-plugin", new Object[0]));
                }
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        if (ctl.getKey().equals("btnok")) {
            this.returnData();
        }
    }

    @SuppressWarnings("unchecked")
    private void returnData() {
        List<DynamicObject> rows = (List<DynamicObject>) this.getModel().getEntryEntity(ENTRY_KEY);
        List<Map<String, Object>> rules = new ArrayList<>();

        // Each row's fservice JSON is parsed back into a map and only Enable is overwritten from
        // the row. Checkbox changes are therefore kept, all other fields come from the JSON, and
        // rules keep the grid order.
        for (DynamicObject row : rows) {
            Map<String, Object> rule = (Map<String, Object>) SerializationUtils.fromJsonString((String) row.get(RULE),
                    Map.class);
            rule.put("Enable", row.get(RULE_ENABLE));
            rules.add(rule);
        }

        this.getView().returnDataToParent(rules);
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Null return data means the edit form closed without a result, so the list stays
        // unchanged.
        if (e.getReturnData() == null) {
            return;
        }

        OpBizRuleElement rule = (OpBizRuleElement) e.getReturnData();
        IDataModel model = this.getModel();

        // Any action id other than the two handled leaves rowKey at -1, and nothing is written.
        int rowKey = -1;
        if ("newOpRule".equals(e.getActionId())) {
            rowKey = model.createNewEntryRow(ENTRY_KEY);
        } else if ("editOpRule".equals(e.getActionId())) {
            AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_KEY);
            rowKey = grid.getEntryState().getFocusRow();
        }
        if (rowKey >= 0) {
            // 设置内容
            model.setValue(RULE_TYPE, rule.getRuleType(), rowKey);
            model.setValue(RULE_KEY, rule.getKey(), rowKey);
            model.setValue(RULE_NAME, rule.getName(), rowKey);
            // This JSON is what returnData later parses back into a map, so its property names
            // must match those read in afterCreateNewData.
            model.setValue(RULE,
                    new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList<String>())).serializeToString(rule, null),
                    rowKey);
            // Rules added or edited here are always marked as not inherited.
            if (model.getEntryEntity(ENTRY_KEY).getDynamicObjectType().getProperties().containsKey(ENTRY_IS_INHERIT)) {
                model.setValue(ENTRY_IS_INHERIT, Boolean.valueOf(false), rowKey);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        if (evt.getRow() < 0) {
            return;
        }

        IFormView view = getView();
        // All three buttons are re-enabled first and disabled again only for inherited rows under
        // a lock, so a non-inherited row always leaves them enabled.
        view.setEnable(Boolean.valueOf(true), new String[]{"btnadd", "btnedit", "btndel"});

        int index = evt.getRow();
        Object isInheritObj = getModel().getValue("isinherit", index);
        boolean inherit = isInheritObj != null && ((Boolean) isInheritObj).booleanValue();

        if (inherit) {
            // The lock type is looked up again on every click of an inherited row.
            String lockType = getWebServiceRulesExtensible();
            if ("speciallock".equals(lockType)) {
                view.setEnable(Boolean.valueOf(false), new String[]{"btnedit", "btndel"});
            } else if ("lock".equals(lockType)) {
                view.setEnable(Boolean.valueOf(false), new String[]{"btnadd", "btnedit", "btndel"});
            }
        }
    }

    /**
     * 根据实体编号/实体形态/操作，获取元数据扩展锁定类型
     */
    private String getWebServiceRulesExtensible() {
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        String opId = (String) this.getView().getFormShowParameter().getCustomParam("opId");
        if (StringUtils.isBlank(entityId)) {
            return "";
        }

        // Operation and "serverservice" are fixed arguments; the enum's toString is what callers
        // compare against "lock" and "speciallock".
        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityId,
                "Operation", modelType, opId, "serverservice");
        return lockType.toString();
    }
}
