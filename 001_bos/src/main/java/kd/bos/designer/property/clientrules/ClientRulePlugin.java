/*
 * Backs a client-rule editor form. The left entry holds one rule per row: a precondition, its
 * description, and the rule's actions as JSON text. The right entry shows the actions of whichever
 * left row has focus. On open, rules passed in the "value" custom parameter as script-like
 * condition and action strings are parsed into rows. Actions and preconditions are edited in modal
 * child forms whose close callbacks write results back, using an action id that can carry a row
 * index after "&". After an action is added, edited or deleted, the right entry is serialized into
 * the focused rule's trueactions column; on confirm, every rule is turned back into script form,
 * returned to the parent, and the view closes.
 */
package kd.bos.designer.property.clientrules;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;
import kd.bos.mvc.form.FormDataModel;

/**
 * 客户端规则编辑窗口
 */
public class ClientRulePlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {

    /**
     * Left entry: one row per rule. Action edits are saved into whichever of its rows has focus
     * when saveCondition runs.
     */
    static final String entryKey = "entryentity";
    /**
     * Right entry: a working copy of the focused rule's actions. It is cleared and refilled from
     * that rule's trueactions JSON whenever the rule focus changes.
     */
    static final String trueEntryKey = "trueentryentity";

    private static final String DELETE = "delete";
    private static final String TRUE_ADD = "trueadd";
    private static final String TRUE_UPDATE = "trueupdate";
    private static final String PRE_DESCRIPTION = "predescription";
    private static final String VALUE = "value";
    private static final String TRUE_ACTIONS = "trueactions";
    private static final String TRUE_RULE_ID = "trueruleid";
    private static final String TRUE_RULE_NAME = "truerulename";
    private static final String TRUE_EXPRESSION = "trueexpression";
    private static final String TRUE_RAISE_EVENT_TYPE = "trueraiseeventtype";
    /**
     * Resource project name passed with every localized string in this class.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String PROPERTY_VALUE = "propertyValue";
    private static final String PROPERTY_DISPLAY_FORMATE = "propertyDisplayFormate";
    private static final String FIELDS = "Fields";
    private static final String CONTROLS = "Controls";
    private static final String RULE_NAME = "RuleName";
    private static final String RULE_ID = "RuleId";
    private static final String EXPRESSION = "Expression";
    private static final String PRECONDITION = "precondition";
    private static final String CONTEXT = "context";
    private static final String META_TYPE = "metaType";
    private static final String CLIENT_RULE_PLUGIN_11 = "ClientRulePlugin_11";
    private static final String RAISE_EVENT_TYPE = "RaiseEventType";
    private static final String DESCRIPTION = "Description";
    private static final String CLIENT_RULE_PLUGIN_13 = "ClientRulePlugin_13";

    @Override
    public void initialize() {
        // click acts only on "btnok" and the predescription button. Edit commands such as add,
        // update and trueadd are dispatched by key in itemClick.
        this.addClickListeners(new String[]{"add", "update", "delete", "up", "down", "btnok", TRUE_ADD, "truedelete", TRUE_UPDATE});
        EntryGrid entryGrid = this.getControl(entryKey);
        // 增加行点击监听器
        entryGrid.addRowClickListener(this);
        this.addItemClickListeners(new String[]{"advcontoolbarap", "advcontoolbarap1"});
        // The button of the predescription text field reaches click, which opens the precondition
        // designer through ruleCondition.
        TextEdit edit = (TextEdit) getControl(PRE_DESCRIPTION);
        edit.addButtonClickListener(this);
    }

    /**
     * @描述 创建数据包后触发
     * 逻辑描述：按照父页面自定义属性进行数据填充，前置条件、动作信息合并为一个实体属性的json串进行解析，并填充到单据体
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent passes existing rules as a list of maps with "condition" and "actions"
        // strings. When the parameter is absent or blank, nothing is loaded and both entries stay
        // empty.
        Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
        if (StringUtils.isBlank(value)) {
            return;
        }
        // Creates one left row per rule. Only the focused row's actions are then loaded into the
        // right entry.
        parserRule(value);
        EntryGrid grid = this.getControl(entryKey);
        // A focus of -1 (no focus) and a focus of 0 both resolve to the first row.
        int currentRow = grid.getEntryState().getFocusRow();
        if (currentRow <= 0) {
            currentRow = 0;
        }
        // The JSON is wrapped under "TrueActions" because createConditionData reads it from that
        // key.
        Map<String, Object> map = new HashMap<>();
        IDataModel model = this.getModel();
        map.put("TrueActions", model.getValue(TRUE_ACTIONS, currentRow));
        createConditionData(map);

    }

    @Override
    public void afterBindData(EventObject e) {
        // Re-applies the selection on the client after binding, so the highlighted row is the one
        // whose actions were loaded. With no focus, row 0 is selected.
        EntryGrid grid = this.getControl(entryKey);
        int currentRow = grid.getEntryState().getFocusRow();
        if (currentRow <= 0) {
            currentRow = 0;
            int[] selectRow = {currentRow};
            grid.selectRows(selectRow, currentRow);
        } else {
            int[] selectRow = {currentRow};
            grid.selectRows(selectRow, currentRow);
        }
    }

    /**
     * Deserializes the "TrueActions" JSON list and appends one right-entry row per action through
     * initEntity. A null or empty map, or an empty list, adds nothing.
     */
    private void createConditionData(Map<String, Object> ops) {
        if ((ops == null || ops.size() <= 0)) {
            return;
        }

        List<Map<String, Object>> trueList = SerializationUtils.fromJsonString(ops.get("TrueActions").toString(), List.class);
        if (null != trueList && trueList.size() > 0) {
            initEntity(trueList, trueEntryKey, TRUE_RULE_ID, TRUE_RULE_NAME, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
        }
    }

    /**
     * Converts each stored rule from script form into a left-entry row. The condition loses its
     * g('...') wrappers, and && and || between whitespace become and and or. Each action string is
     * classified by its prefix, grouped by action type, and stored in trueactions as a JSON list
     * of maps with RuleName, RuleId and Expression. saveRulesData performs the reverse mapping.
     */
    @SuppressWarnings("rawtypes")
    protected void parserRule(Object value) {
        // Unchecked cast: value must be a List of Maps, which is how afterCreateNewData receives
        // it.
        List<Map<String, Object>> listValue = (List<Map<String, Object>>) value;
        for (Map<String, Object> map : listValue) {
            String condition = (String) map.get("condition");
            // Removing g(' and ') separately turns g('a') into a, so g('a') && g('b') ends as a &&
            // b before the operator swap.
            condition = condition.replace("g('", "");
            condition = condition.replace("')", "");
            // Exactly one whitespace character must stand on each side. a && b becomes a and b,
            // but a&&b is left as written.
            String regex = "[\\s]";
            condition = condition.replaceAll(regex + "&&" + regex, " and ");
            condition = condition.replaceAll(regex + "\\|\\|" + regex, " or ");
            // Remaining single quotes become double quotes. saveRulesData turns them back into
            // single quotes.
            condition = condition.replace("'", "\"");

            // actions is itself a JSON array of strings such as lockf('a') or setf('a','p','v').
            List<String> action = SerializationUtils.fromJsonStringToList((String) map.get("actions"), String.class);

            // Maps each action type to a list: the localized description first, then the targets.
            // Repeated actions of one type therefore merge into a single row.
            Map<String, Object> typeMap = new HashMap<>();
            for (String str : action) {
                List<String> fieldList = new ArrayList<>();
                String type = "";
                String description = "";
                String fieldKey = "";
                // Removes every ') pair. For setf('a','p','v') only the closing pair matches,
                // leaving setf('a','p','v.
                str = str.replace("')", "");
                // Each test is anchored at the start of the string, so unlockf is not taken for
                // lockf, nor unlockc for lockc.
                if (str.startsWith("lockf")) {
                    fieldKey = str.replace("lockf('", "");
                    type = "LockFieldAction";
                    description = ResManager.loadKDString("锁定字段", "ClientRulePlugin_0", BOS_DESIGNER_PLUGIN);
                } else if (str.startsWith("unlockf")) {
                    fieldKey = str.replace("unlockf('", "");
                    type = "UnlockFieldAction";
                    description = ResManager.loadKDString("解锁字段", "ClientRulePlugin_1", BOS_DESIGNER_PLUGIN);
                } else if (str.startsWith("showf")) {
                    fieldKey = str.replace("showf('", "");
                    type = "ShowFieldAction";
                    description = ResManager.loadKDString("显示字段", "ClientRulePlugin_2", BOS_DESIGNER_PLUGIN);
                } else if (str.startsWith("hidef")) {
                    fieldKey = str.replace("hidef('", "");
                    type = "HideFieldAction";
                    description = ResManager.loadKDString("隐藏字段", "ClientRulePlugin_3", BOS_DESIGNER_PLUGIN);
                } else if (str.startsWith("setf")) {
                    fieldKey = str.replace("setf('", "");
                    type = "SetFieldAction";
                    description = ResManager.loadKDString("设置字段属性", "ClientRulePlugin_4", BOS_DESIGNER_PLUGIN);
                } else if (str.startsWith("setd")) {
                    fieldKey = str.replace("setd('", "");
                    type = "SetFieldDisplayfmtAction";
                    description = ResManager.loadKDString("设置字段显示样式", "ClientRulePlugin_5", BOS_DESIGNER_PLUGIN);
                } else if (str.startsWith("lockc")) {
                    fieldKey = str.replace("lockc('", "");
                    fieldKey = fieldKey.replace("')", "");
                    type = "LockControlAction";
                    description = ResManager.loadKDString("锁定控件", "ClientRulePlugin_6", BOS_DESIGNER_PLUGIN);
                } else if (str.startsWith("unlockc")) {
                    fieldKey = str.replace("unlockc('", "");
                    type = "UnlockControlAction";
                    description = ResManager.loadKDString("解锁控件", "ClientRulePlugin_7", BOS_DESIGNER_PLUGIN);
                } else if (str.startsWith("showc")) {
                    fieldKey = str.replace("showc('", "");
                    type = "ShowControlAction";
                    description = ResManager.loadKDString("显示控件", "ClientRulePlugin_8", BOS_DESIGNER_PLUGIN);
                } else if (str.startsWith("hidec")) {
                    fieldKey = str.replace("hidec('", "");
                    type = "HideControlAction";
                    description = ResManager.loadKDString("隐藏控件", "ClientRulePlugin_9", BOS_DESIGNER_PLUGIN);
                } else if (str.startsWith("setc")) {
                    fieldKey = str.replace("setc('", "");
                    fieldKey = fieldKey.replace("')", "");
                    type = "SetControlAction";
                    description = ResManager.loadKDString("设置控件属性", "ClientRulePlugin_10", BOS_DESIGNER_PLUGIN);
                }
                // Drops the quotes left between arguments, so a','p','v becomes a,p,v. The comma
                // split below relies on this.
                fieldKey = fieldKey.replace("'", "");
                // The first action of a type stores the description and then the key. Later
                // actions of that type only append their key.
                if (typeMap.get(type) == null) {
                    fieldList.add(description);
                    fieldList.add(fieldKey);
                    typeMap.put(type, fieldList);
                } else {
                    fieldList = (List) typeMap.get(type);
                    fieldList.add(fieldKey);
                    typeMap.put(type, fieldList);
                }
            }
            // Rows follow the HashMap's iteration order over types, not the order in which the
            // actions were listed.
            List<Map<String, Object>> trueActionList = new ArrayList<>(10);
            for (Map.Entry<String, Object> entry : typeMap.entrySet()) {
                Map<String, Object> rowMap = new HashMap<>();
                List<Map<String, Object>> fieldList = new ArrayList<>();
                List<String> fields = (List<String>) entry.getValue();
                // Index 0 holds the description, so targets start at index 1.
                for (int i = 0; i < fields.size(); i++) {
                    if (i != 0) {
                        Map<String, Object> fieldMap = new HashMap<String, Object>();
                        // SetFieldAction, SetFieldDisplayfmtAction and SetControlAction all
                        // contain "Set". Their target string is split into an id and its
                        // arguments.
                        if (entry.getKey().contains("Set")) {
                            String[] vars = fields.get(i).split(",");
                            // 获取id
                            fieldMap.put("Id", vars[0]);
                            // Three parts, e.g. a,p,v, give id a, property name p and property
                            // value v.
                            if (vars.length == 3) {
                                // 获取属性名和属性值
                                fieldMap.put(PROPERTY_NAME, vars[1]);
                                fieldMap.put(PROPERTY_VALUE, vars[2]);
                            } else if (vars.length == 4 || vars.length == 2) {
                                // 获取显示样式，后面所有的数据都进行拼接
                                StringBuilder pdf = new StringBuilder();

                                // Two parts, as from setd('a','fmt'), keep fmt. Four parts keep
                                // the three after the id joined by commas, e.g. a,x,y,z gives
                                // x,y,z. Any other length stores only Id.
                                for (int j = 1; j < vars.length; j++) {
                                    pdf.append(vars[j]).append(",");
                                }
                                // Cuts the trailing comma appended by the loop.
                                fieldMap.put(PROPERTY_DISPLAY_FORMATE, pdf.substring(0, pdf.toString().lastIndexOf(',')));
                            }
                            fieldList.add(fieldMap);
                        } else {
                            // 不是设置的话只添加id
                            fieldMap.put("Id", fields.get(i));
                            fieldList.add(fieldMap);
                        }
                    }
                }
                Map<String, Object> expressionMap = new HashMap<>();
                // 判断有没有字段，没有的话就是控件
                if (entry.getKey().contains("Field")) {
                    expressionMap.put(FIELDS, fieldList);
                } else {
                    expressionMap.put(CONTROLS, fieldList);
                }
                // The type name is stored under both _Type_ and ActionType inside the expression.
                expressionMap.put("_Type_", entry.getKey());
                expressionMap.put("ActionType", entry.getKey());
                // RuleName is the localized description from index 0. RuleId is the action type
                // name, which initEntity later resolves through FormRuleActionTypeCache.
                rowMap.put(RULE_NAME, fields.get(0));
                rowMap.put(RULE_ID, entry.getKey());
                rowMap.put(EXPRESSION, expressionMap);
                trueActionList.add(rowMap);
            }
            // Each rule gets a new row. The converted condition fills both the precondition and
            // its description column.
            int index = this.getModel().createNewEntryRow(entryKey);
            this.getModel().setValue(PRECONDITION, condition, index);
            this.getModel().setValue(PRE_DESCRIPTION, condition, index);
            this.getModel().setValue(TRUE_ACTIONS, SerializationUtils.toJsonString(trueActionList), index);
        }
    }


    /**
     * Requires the "context" custom parameter to be a non-empty list, and returns only its first
     * element.
     */
    private Object getContext() {
        Object context = this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        @SuppressWarnings("unchecked") List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        context = contextList.get(0);
        return context;
    }

    /**
     * "add" appends an empty rule. "trueadd" opens the action editor for the focused rule. Any
     * other key does nothing.
     */
    private void add(String add) {
        if ("add".equals(add)) {
            int rowKey = this.getModel().createNewEntryRow(entryKey);
            AbstractGrid grid = this.getView().getControl(entryKey);
            // Selection and focus are set both in the grid state and on the client, so later focus
            // reads in itemClick and saveCondition point at the new row.
            grid.getEntryState().selectRow(rowKey);
            grid.getEntryState().setFocusRow(rowKey);
            this.getView().getService(IClientViewProxy.class).invokeControlMethod(entryKey, "setFocus", rowKey);
            // The new rule has no actions, so the right entry is cleared rather than keep the
            // previous rule's actions.
            this.getModel().deleteEntryData(trueEntryKey);
        } else if (TRUE_ADD.equals(add)) {
            Map<String, Object> para = new HashMap<>();
            para.put("formId", "ide_serviceedit");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id "trueadd" routes the returned action to the append branch of
            // closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, add));
            // Parent form id, context and meta type are forwarded from this form's own show
            // parameters.
            showParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
            showParameter.setCustomParam(CONTEXT, getContext());
            showParameter.setCustomParam(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
            showParameter.setCustomParam("clientRule", true);
            showParameter.setCustomParam("serviceType", 3);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the action editor prefilled with the focused right-entry row. The action id
     * "trueupdate&<row>", e.g. "trueupdate&2", tells closedCallBack and saveCondition which row to
     * overwrite.
     */
    private void update(String update) {
        if (TRUE_UPDATE.equalsIgnoreCase(update)) {
            Map<String, Object> currentRow = new HashMap<>();
            AbstractGrid grid = this.getView().getControl(trueEntryKey);
            int selectRows = grid.getEntryState().getFocusRow();
            int count = this.getModel().getEntryRowCount(trueEntryKey);
            // A focus of -1 means no action row is focused. An empty right entry is rejected the
            // same way.
            if (selectRows <= -1 || count <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString(ResManager.loadKDString("请选择规则。", "ClientRulePlugin_24", BOS_DESIGNER_PLUGIN), CLIENT_RULE_PLUGIN_11, BOS_DESIGNER_PLUGIN));
            } else {
                IDataModel rowData = this.getModel();
                if (rowData != null) {
                    currentRow.put(RULE_NAME, rowData.getValue(TRUE_RULE_NAME, selectRows));
                    currentRow.put(RULE_ID, rowData.getValue(TRUE_RULE_ID, selectRows));
                    currentRow.put(EXPRESSION, rowData.getValue(TRUE_EXPRESSION, selectRows));
                    // RET 127 is sent for the row being edited. saveCondition writes the same
                    // value for every row it rebuilds from the grid.
                    currentRow.put("RET", 127);
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setFormId("ide_serviceedit");
                    parameter.setCustomParam(VALUE, currentRow);
                    parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
                    parameter.setCloseCallBack(new CloseCallBack(this, update + "&" + selectRows));
                    parameter.setCustomParam(CONTEXT, this.getContext());
                    parameter.setCustomParam(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
                    parameter.setCustomParam("clientRule", true);
                    parameter.setCustomParam("serviceType", 3);
                    this.getView().showForm(parameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString(ResManager.loadKDString("请选择规则。", "ClientRulePlugin_24", BOS_DESIGNER_PLUGIN), CLIENT_RULE_PLUGIN_11, BOS_DESIGNER_PLUGIN));
                }
            }
        }
    }

    /**
     * "delete" removes the selected rules and then refocuses the first remaining one. "truedelete"
     * removes only the selected actions; itemClick then re-saves the remaining actions into the
     * rule.
     */
    private void doDelete(String delete) {
        if ("delete".equals(delete)) {
            EntryGrid grid = this.getControl(entryKey);
            int[] selectRows = grid.getEntryState().getSelectedRows();
            if (selectRows == null || selectRows.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString(ResManager.loadKDString("请选择规则。", "ClientRulePlugin_24", BOS_DESIGNER_PLUGIN), CLIENT_RULE_PLUGIN_11, BOS_DESIGNER_PLUGIN));
            } else {
                // The right entry is cleared first because it showed actions of a rule that may
                // now be gone.
                this.getModel().deleteEntryData(trueEntryKey);
                this.getModel().deleteEntryRows(entryKey, selectRows);
            }
            // Runs even after the tip is shown. Whenever rules remain, row 0 is focused and its
            // actions are reloaded.
            int count = this.getModel().getEntryRowCount(entryKey);
            if (count > 0) {
                selRowEvent(0);
            }
        } else if ("truedelete".equalsIgnoreCase(delete)) {
            AbstractGrid grid = this.getView().getControl(trueEntryKey);
            int[] selectRows = grid.getEntryState().getSelectedRows();
            if (selectRows == null || selectRows.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择规则。", "ClientRulePlugin_12", BOS_DESIGNER_PLUGIN));
            } else {
                this.getModel().deleteEntryRows(trueEntryKey, selectRows);
            }
        }
    }

    /**
     * Rebuilds the focused rule's trueactions JSON from every right-entry row, and does nothing
     * for keys not starting with "true". For "trueupdate&<n>", row n is taken from the editor's
     * returned map through saveColumnData, which keeps its RaiseEventType. Every other row is read
     * back from the grid with RET 127. For trueadd and truedelete, the new or remaining rows are
     * already in the entry, so the loop covers them.
     */
    private void saveCondition(String key, Map<String, Object> ruleMap) {
        List<Map<String, Object>> actionList = new ArrayList<>();
        EntryGrid entryGrid = this.getControl(entryKey);
        // The target is the left row focused at the time of the callback, so rule focus must not
        // change while an action editor is open.
        int entryIndex = entryGrid.getEntryState().getFocusRow();
        // 是否是真分录事件
        if (key.startsWith("true")) {
            DynamicObjectCollection trueCollection = this.getModel().getEntryEntity(trueEntryKey);
            for (int i = 0; i < trueCollection.size(); i++) {
                DynamicObject trueObj = trueCollection.get(i);
                // 修改的情况下，被修改的行用返回数据重新生成
                if (key.startsWith(TRUE_UPDATE)) {
                    // Key format is trueupdate&<n>, where n is the right-entry row index captured
                    // when the editor opened.
                    String[] var = key.split("&");
                    int rowKey = Integer.parseInt(var[1]);
                    if (i == rowKey) {
                        actionList.add(saveColumnData(ruleMap));
                        continue;
                    }
                }
                Map<String, Object> trueMap = new HashMap<>();
                trueMap.put("RET", 127);

                trueMap.put(RULE_NAME, this.getModel().getValue(TRUE_RULE_NAME, i));
                trueMap.put(RULE_ID, this.getModel().getValue(TRUE_RULE_ID, i));
                // Expression is held in the grid as JSON text. It is parsed back into a map so the
                // outer JSON nests it as an object rather than as a string.
                if (StringUtils.isNotBlank(trueObj.get(TRUE_EXPRESSION))) {
                    trueMap.put(EXPRESSION, SerializationUtils.fromJsonString(trueObj.get(TRUE_EXPRESSION).toString(), Map.class));
                }
                actionList.add(trueMap);
            }
            if (key.equals(TRUE_ADD)) {
                saveColumnData(ruleMap);
            }
            this.getModel().setValue(TRUE_ACTIONS, SerializationUtils.toJsonString(actionList), entryIndex);
        }
    }

    /**
     * Maps an editor result (Expression JSON text, RaiseEventType, Description, Id) to the stored
     * action shape: an Expression map, RET, RuleName and RuleId. RET is omitted when
     * RaiseEventType is blank.
     */
    private Map<String, Object> saveColumnData(Map<String, Object> ruleMap) {
        Map<String, Object> trueMap = new HashMap<>();
        if (StringUtils.isNotBlank(ruleMap.get(EXPRESSION))) {
            trueMap.put(EXPRESSION, SerializationUtils.fromJsonString(ruleMap.get(EXPRESSION).toString(), Map.class));
        }
        if (!StringUtils.isBlank(ruleMap.get(RAISE_EVENT_TYPE))) {
            trueMap.put("RET", ruleMap.get(RAISE_EVENT_TYPE));
        }
        trueMap.put(RULE_NAME, ruleMap.get(DESCRIPTION));
        trueMap.put(RULE_ID, ruleMap.get("Id"));
        return trueMap;
    }

    /**
     * Moves the selected rows up one place. Only the first selected index is checked, so a
     * selection starting at row 0 is refused. For rules, the row is refocused at its new index,
     * e.g. 2 becomes 1, and its actions are reloaded.
     */
    private void up(String up) {
        if ("up".equals(up)) {
            AbstractGrid grid = this.getView().getControl(entryKey);
            int[] rowsIndex = grid.getEntryState().getSelectedRows();
            int rowLength = this.getModel().getEntryRowCount(entryKey);
            if (rowsIndex.length <= 0 || rowLength <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString(ResManager.loadKDString("请选择单据体项。", "ClientRulePlugin_25", BOS_DESIGNER_PLUGIN), CLIENT_RULE_PLUGIN_13, BOS_DESIGNER_PLUGIN));
                return;
            }
            if (rowsIndex[0] == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("已经为第一行。", "ClientRulePlugin_14", BOS_DESIGNER_PLUGIN), 1000);
                return;
            }
            this.getModel().moveEntryRowsUp(entryKey, rowsIndex);
            selRowEvent(rowsIndex[0] - 1);
        } else if ("trueup".equalsIgnoreCase(up)) {
            AbstractGrid grid = this.getView().getControl(trueEntryKey);
            int[] rowsIndex = grid.getEntryState().getSelectedRows();
            int rowLength = this.getModel().getEntryRowCount(trueEntryKey);
            if (rowsIndex.length <= 0 || rowLength <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString(ResManager.loadKDString("请选择单据体项。", "ClientRulePlugin_25", BOS_DESIGNER_PLUGIN), CLIENT_RULE_PLUGIN_13, BOS_DESIGNER_PLUGIN));
                return;
            }
            if (rowsIndex[0] == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("已经为第一行。", "ClientRulePlugin_15", BOS_DESIGNER_PLUGIN), 1000);
                return;
            }
            this.getModel().moveEntryRowsUp(trueEntryKey, rowsIndex);
        }
    }

    /**
     * Mirror of up. It refuses when the first selected index is the last row, e.g. index 4 of 5
     * rows. For rules, it refocuses the row one place lower and reloads its actions.
     */
    private void down(String down) {
        if ("down".equals(down)) {
            AbstractGrid grid = this.getView().getControl(entryKey);
            int[] rowsIndex = grid.getEntryState().getSelectedRows();
            int rowLength = this.getModel().getEntryRowCount(entryKey);
            if (rowsIndex.length <= 0 || rowLength <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString(ResManager.loadKDString("请选择单据体项。", "ClientRulePlugin_25", BOS_DESIGNER_PLUGIN), CLIENT_RULE_PLUGIN_13, BOS_DESIGNER_PLUGIN));
                return;
            }
            if (rowsIndex[0] == rowLength - 1) {
                this.getView().showTipNotification(ResManager.loadKDString("已经为最后一行。", "ClientRulePlugin_16", BOS_DESIGNER_PLUGIN), 1000);
                return;
            }
            // Requires the model to be a FormDataModel. The right-entry branch calls the same move
            // through IDataModel.
            FormDataModel dataModel = (FormDataModel) this.getModel();
            dataModel.moveEntryRowsDown(entryKey, rowsIndex);
            selRowEvent(rowsIndex[0] + 1);
        }
        // A separate if rather than else if; the keys differ, so at most one branch runs.
        if ("truedown".equalsIgnoreCase(down)) {
            AbstractGrid grid = this.getView().getControl(trueEntryKey);
            int[] rowsIndex = grid.getEntryState().getSelectedRows();
            int rowLength = this.getModel().getEntryRowCount(trueEntryKey);
            if (rowsIndex.length <= 0 || rowLength <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString(ResManager.loadKDString("请选择单据体项。", "ClientRulePlugin_25", BOS_DESIGNER_PLUGIN), CLIENT_RULE_PLUGIN_13, BOS_DESIGNER_PLUGIN));
                return;
            }
            if (rowsIndex[0] == rowLength - 1) {
                this.getView().showTipNotification(ResManager.loadKDString("已经为最后一行。", "ClientRulePlugin_16", BOS_DESIGNER_PLUGIN), 1000);
                return;
            }
            this.getModel().moveEntryRowsDown(trueEntryKey, rowsIndex);
        }
    }

    /**
     * Opens the precondition designer with the focused rule's current description and condition.
     * The action id "predescription&<row>" lets closedCallBack write the result to that row even
     * if focus moves meanwhile.
     */
    private void ruleCondition(String condition) {
        AbstractGrid entryGrid = this.getView().getControl(entryKey);
        int entrySelRow = entryGrid.getEntryState().getFocusRow();
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "ide_preconditiondesign");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, condition + "&" + entrySelRow));
        Map<String, Object> currentPreDate = new HashMap<>();
        currentPreDate.put("RuleDescription", this.getModel().getValue(PRE_DESCRIPTION, entrySelRow));
        currentPreDate.put("RuleCondition", this.getModel().getValue(PRECONDITION, entrySelRow));
        showParameter.setCustomParam(VALUE, currentPreDate);
        showParameter.setCustomParam(CONTEXT, this.getView().getFormShowParameter().getCustomParams().get(CONTEXT));
        showParameter.setCustomParam(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        // Clears the client-side "text" property of the field keyed TextAreaField before the
        // designer opens.
        proxy.setFieldProperty("TextAreaField", "text", "");
        this.getView().showForm(showParameter);
    }

    /**
     * Converts every rule back to script form and returns the list to the parent. A rule with a
     * blank description stops the whole save with a tip naming its seq, and the form stays open.
     */
    protected void saveRulesData() {
        List<Map<String, Object>> ruleMapList = new ArrayList<>();
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entryKey);
        for (DynamicObject obj : collection) {
            if (StringUtils.isBlank(obj.get(PRE_DESCRIPTION))) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("前置条件描述序号第%s行未填写完整。", "ClientRulePlugin_23", BOS_DESIGNER_PLUGIN),
                                obj.getInt("seq")), 5000);
                return;
            }
            Map<String, Object> map = new HashMap<>();
            List<String> action = new ArrayList<>();
            List<Map<String, Object>> listTrue = new ArrayList<>();
            // A blank trueactions column yields a rule with an empty actions array.
            if (obj.get(TRUE_ACTIONS) != null && !StringUtils.isBlank(obj.get(TRUE_ACTIONS).toString())) {
                listTrue = SerializationUtils.fromJsonString(obj.get(TRUE_ACTIONS).toString(), List.class);
            }
            for (Map<String, Object> trueMap : listTrue) {
                String type = (String) trueMap.get(RULE_ID);
                // trueactions nests Expression as a JSON object, so it deserializes directly to a
                // map here.
                Map<String, Object> expressionMap = (Map<String, Object>) trueMap.get(EXPRESSION);
                // Types containing Field read their targets from Fields, and those containing
                // Control from Controls. Any other type produces no action string.
                if (type != null && type.contains("Field")) {
                    List<Map<String, Object>> fieldList = (List<Map<String, Object>>) (expressionMap.get(FIELDS) == null ? new ArrayList<Map<String, Object>>() : expressionMap.get(FIELDS));
                    for (Map<String, Object> field : fieldList) {
                        String fieldKey = (String) field.get("Id");
                        // Builds the argument part first: a plain target a becomes ('a').
                        fieldKey = "('" + fieldKey + "')";
                        // 判断是否是设置类型如果是则拼装参数
                        if (type.startsWith("SetF")) {
                            // Set types reopen the argument list: ('a') becomes ('a and the
                            // arguments are appended. This gives ('a','p','v') for a property, or
                            // ('a','fmt') for a display format.
                            fieldKey = fieldKey.replace("')", "");
                            // 获取显示样式
                            if (type.contains("SetFieldDisplay")) {
                                fieldKey = fieldKey + "','" + field.get(PROPERTY_DISPLAY_FORMATE) + "'";
                            } else {
                                // 否则获取属性名和属性值
                                fieldKey = fieldKey + "','" + field.get(PROPERTY_NAME) + "'";
                                fieldKey = fieldKey + ",'" + field.get(PROPERTY_VALUE) + "'";
                            }
                            fieldKey = fieldKey + ")";
                        }
                        // The prefix is chosen by type name, e.g. LockFieldAction gives lockf('a')
                        // and SetFieldDisplayfmtAction gives setd('a','fmt'). This is the inverse
                        // of the prefix table in parserRule.
                        if (type.startsWith("LockF")) {
                            fieldKey = "lockf" + fieldKey;
                        } else if (type.startsWith("UnlockF")) {
                            fieldKey = "unlockf" + fieldKey;
                        } else if (type.startsWith("ShowF")) {
                            fieldKey = "showf" + fieldKey;
                        } else if (type.startsWith("HideF")) {
                            fieldKey = "hidef" + fieldKey;
                        } else if (type.startsWith("SetF")) {
                            if (type.contains("SetFieldDisplay")) {
                                fieldKey = "setd" + fieldKey;
                            } else {
                                fieldKey = "setf" + fieldKey;
                            }
                        }
                        action.add(fieldKey);
                    }
                } else if (type != null && type.contains("Control")) {
                    List<Map<String, Object>> fieldList = (List<Map<String, Object>>) (expressionMap.get(CONTROLS) == null ? new ArrayList<Map<String, Object>>() : expressionMap.get(CONTROLS));
                    for (Map<String, Object> field : fieldList) {
                        String fieldKey = (String) field.get("Id");
                        fieldKey = "('" + fieldKey + "')";
                        // Control set actions have no display-format variant, so they always
                        // append a property name and value.
                        if (type.startsWith("SetC")) {
                            fieldKey = fieldKey.replace("')", "");
                            fieldKey = fieldKey + "','" + field.get(PROPERTY_NAME) + "'";
                            fieldKey = fieldKey + ",'" + field.get(PROPERTY_VALUE) + "'";
                            fieldKey = fieldKey + ")";
                        }
                        if (type.startsWith("LockC")) {
                            fieldKey = "lockc" + fieldKey;
                        } else if (type.startsWith("UnlockC")) {
                            fieldKey = "unlockc" + fieldKey;
                        } else if (type.startsWith("ShowC")) {
                            fieldKey = "showc" + fieldKey;
                        } else if (type.startsWith("HideC")) {
                            fieldKey = "hidec" + fieldKey;
                        } else if (type.startsWith("SetC")) {
                            fieldKey = "setc" + fieldKey;
                        }
                        action.add(fieldKey);
                    }
                }
            }
            // Separators that must surround a variable for it to be wrapped; the matched
            // separators are left in place around the wrapped variable.
            String regex = "[\\s|+|-|*|/]";
            String preCondition = (String) obj.get(PRECONDITION);
            // Variables found by the formula engine are wrapped as g('name') only where a
            // separator character stands on both sides.
            String[] vars = FormulaEngine.extractVariables(preCondition);
            // Padding with spaces lets a variable at the very start or end of the condition match
            // too.
            preCondition = " " + preCondition + " ";
            for (String str : vars) {
                String replaceStr = "g('" + str + "')";
                // Trace: a and b is padded to " a and b ", then becomes " g('a') and g('b') ".
                preCondition = preCondition.replaceAll("(?<=" + regex + ")" + str + "(?=" + regex + ")", replaceStr);
            }
            // Inverse of the quote swap in parserRule.
            preCondition = preCondition.replace("\"", "'");
            // and and or are matched case-insensitively. The separator on each side is consumed
            // and replaced by single spaces, e.g. g('a') and g('b') becomes g('a') && g('b').
            preCondition = preCondition.replaceAll(regex + "((?i)and)" + regex, " && ");
            preCondition = preCondition.replaceAll(regex + "((?i)or)" + regex, " || ");
            // trim drops the padding spaces added above.
            map.put("condition", preCondition.trim());
            // actions is stored as a JSON array string, the same shape parserRule reads.
            map.put("actions", SerializationUtils.toJsonString(action));
            ruleMapList.add(map);
        }
        Map<String, Object> para = new HashMap<>();
        // itemId, metaType, propertyName and propertyDisplayFormate are echoed unchanged from this
        // form's custom parameters alongside the rule list.
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        para.put(PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
        para.put(PROPERTY_DISPLAY_FORMATE, this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_DISPLAY_FORMATE));
        para.put(VALUE, ruleMapList);
        para.put("alias", "");
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // 点击确认按钮
        if (key.equals("btnok")) {
            this.saveRulesData();
        } else if (key.equals(PRE_DESCRIPTION)) {
            ruleCondition(PRE_DESCRIPTION);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Without return data, neither entry is changed.
        if (e.getReturnData() == null) {
            return;
        }
        @SuppressWarnings("unchecked") Map<String, Object> ruleMap = (Map<String, Object>) e.getReturnData();
        // The action id carries the target row after "&", e.g. predescription&3 writes row 3. This
        // branch returns before saveCondition because it changes no actions.
        if (e.getActionId().startsWith(PRE_DESCRIPTION)) {
            int rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
            this.getModel().setValue(PRE_DESCRIPTION, ruleMap.get("RuleDescription"), rowKey);
            this.getModel().setValue(PRECONDITION, ruleMap.get("RuleCondition"), rowKey);
            return;
        } else if (TRUE_ADD.equalsIgnoreCase(e.getActionId())) {
            // The returned action is appended before saveCondition runs. saveCondition then
            // serializes all rows, this one included, into the focused rule.
            int rowKey = this.getModel().createNewEntryRow(trueEntryKey);
            this.getModel().setValue(TRUE_RULE_NAME, ruleMap.get(DESCRIPTION), rowKey);
            this.getModel().setValue(TRUE_RULE_ID, ruleMap.get("Id"), rowKey);
            this.getModel().setValue(TRUE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
        } else if (e.getActionId().startsWith(TRUE_UPDATE)) {
            // Overwrites the row named in trueupdate&<n>. saveCondition then builds that row's
            // stored form from ruleMap itself.
            int rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
            this.getModel().setValue(TRUE_RULE_NAME, ruleMap.get(DESCRIPTION), rowKey);
            this.getModel().setValue(TRUE_RULE_ID, ruleMap.get("Id"), rowKey);
            // Only the update branch writes RaiseEventType into the grid.
            this.getModel().setValue(TRUE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
            this.getModel().setValue(TRUE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
        }
        // Reached for trueadd, trueupdate and any other id with return data; saveCondition ignores
        // ids not starting with "true".
        saveCondition(e.getActionId(), ruleMap);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // 获取分录行选中行
        EntryGrid entryGrid = this.getControl(entryKey);
        // Every command except "add" needs at least one rule and a focused rule, trueadd included.
        int index = entryGrid.getEntryState().getFocusRow();
        // 获取左侧分录行数
        int count = this.getModel().getEntryRowCount(entryKey);
        if (!"add".equals(key)) {
            if (count < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请添加规则条件行。", "ClientRulePlugin_19", BOS_DESIGNER_PLUGIN));
                return;
            }
            if (index < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择规则行。", "ClientRulePlugin_20", BOS_DESIGNER_PLUGIN));
                return;
            }
        }
        // contains tests run in this order. "update" is checked before "up" because update
        // contains up, so trueupdate reaches update rather than up.
        if (key.contains("add")) {
            this.add(key);
        } else if (key.contains(DELETE)) {
            this.doDelete(key);
            Map<String, Object> map = new HashMap<String, Object>();
            // After truedelete, the remaining actions are re-saved into the rule. A plain delete
            // removed the rule rows themselves, so nothing is saved; the empty map goes unread by
            // saveCondition.
            if (!"delete".equals(key)) {
                saveCondition(key, map);
            }
        } else if (key.contains("update")) {
            this.update(key);
        } else if (key.contains("up")) {
            this.up(key);
        } else if (key.contains("down")) {
            this.down(key);
        }
    }

    /**
     * 选中规则行，并将该行的动作加载到右侧分录
     */
    private void selRowEvent(int selectRows) {
        // The right entry is cleared before the index check, so a negative row leaves it empty.
        this.getModel().deleteEntryData("trueentryentity");
        IDataModel rowData = this.getModel();
        if (selectRows < 0) {
            return;
        }
        EntryGrid entryGrid = this.getControl(entryKey);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Focus is set on the client and in the grid state, so later getFocusRow calls see this
        // row.
        proxy.invokeControlMethod(entryKey, "setFocus", selectRows);
        entryGrid.getEntryState().selectRow(selectRows);
        entryGrid.getEntryState().setFocusRow(selectRows);
        Object trueactions = rowData.getValue(TRUE_ACTIONS, selectRows);
        // A rule with no stored actions is treated as an empty list.
        if (trueactions == null || StringUtils.isBlank(trueactions)) {
            trueactions = "[]";
        }
        List<Map<String, Object>> trueList = SerializationUtils.fromJsonString(trueactions.toString(), List.class);
        if (null != trueList && trueList.size() > 0) {
            initEntity(trueList, trueEntryKey, TRUE_RULE_ID, TRUE_RULE_NAME, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
        }
    }

    /**
     * 初始化实体数据
     */
    protected void initEntity(List<Map<String, Object>> trueList, String entityName, String ruleId, String ruleName, String expName, String retName) {
        // ruleId, ruleName, expName and retName are column names; the map keys read are always
        // RuleId, RuleName, RET and Expression. When RuleId is found in FormRuleActionTypeCache,
        // the row gets the cached type's id, the name and RET, each blank when null. An unknown
        // RuleId leaves those columns empty but still stores Expression as JSON text.
        for (int i = 0; i < trueList.size(); i++) {
            int rowKey = this.getModel().createNewEntryRow(entityName);
            FormRuleActionType tempMetaData = FormRuleActionTypeCache.geFormRuleActionType(trueList.get(i).get(RULE_ID).toString());
            if (tempMetaData != null) {
                this.getModel().setValue(ruleId, tempMetaData.getId(), rowKey);
                this.getModel().setValue(ruleName, trueList.get(i).get(RULE_NAME) == null ? "" : trueList.get(i).get(RULE_NAME).toString(), rowKey);
                this.getModel().setValue(retName, trueList.get(i).get("RET") == null ? "" : trueList.get(i).get("RET").toString(), rowKey);
            }
            this.getModel().setValue(expName, SerializationUtils.toJsonString(trueList.get(i).get(EXPRESSION)), rowKey);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        // Only the left grid registers this listener, so each rule row click switches the right
        // entry to that rule's actions.
        selRowEvent(e.getRow());
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent e) {
    }

}
