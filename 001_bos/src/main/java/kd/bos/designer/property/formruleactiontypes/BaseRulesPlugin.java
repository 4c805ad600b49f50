/*
 * Validates the rule rows of the entry grid and, when every row is complete, returns them with a
 * joined alias to the parent view and closes the form. saveRulesData walks the rows in order,
 * turning each into a map with parsed true and false action lists. It stops at the first row that
 * lacks a description or a pre-description. getRuleAlias then builds a summary from the
 * descriptions of enabled rules.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BaseRulesPlugin extends AbstractFormPlugin {
	
	static final String entryKey = "entryentity";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String DESCRIPTION = "description";
	
	/**
	 * Nothing is returned to the parent while any row is incomplete; the user sees a tip naming
	 * the row and the field instead.
	 */
	protected void saveRulesData() {
		List<Map<String, Object>> ruleMapList = new ArrayList<>();
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entryKey);
        // Stays -1 while all rows are complete; otherwise it holds the seq of the first incomplete
        // row.
        int mustInput = -1;
        // Default label for the missing field, used when the description itself is blank.
        String mustContext = ResManager.loadKDString("规则描述", "BaseRulesPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]);
        for (DynamicObject obj: collection) {
            Map<String, Object> map = new HashMap<>();
            Object trueactions = obj.get("trueactions");
            // Action columns hold JSON text; blank ones are left out of the map instead of being
            // stored as empty lists.
            if (!StringUtils.isBlank(trueactions)) {
                map.put("TrueActions", SerializationUtils.fromJsonString(obj.get("trueactions").toString(), List.class));
            }
            Object falseactions = obj.get("falseactions");
            if (!StringUtils.isBlank(falseactions)) {
                map.put("FalseActions", SerializationUtils.fromJsonString(obj.get("falseactions").toString(), List.class));
            }
            
            // A row is kept only if both description and predescription are filled; precondition
            // may be empty.
            if (!StringUtils.isBlank(obj.get(DESCRIPTION))
                    && !StringUtils.isBlank(obj.get("predescription"))) {
            	//保存填写完整的动作定义
                map.put("Description", obj.get(DESCRIPTION));
                map.put("PreCondition", obj.get("precondition"));
                map.put("PreDescription", obj.get("predescription"));
                // A null enabled value is saved as true, so such a rule also counts toward the
                // alias.
                map.put("Enabled", obj.get("enabled") == null ? Boolean.valueOf(true) : obj.get("enabled"));
                ruleMapList.add(map);
            } else {
            	//规则描述已填写时，提示前置描述必填
                if (!StringUtils.isBlank(obj.get(DESCRIPTION))) {
                    // The description is filled, so the blank field must be the predescription,
                    // and its label replaces the default.
                    mustContext = ResManager.loadKDString("前置描述", "BaseRulesPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]);
                }
                mustInput = obj.getInt("seq");
                // Stops at the first incomplete row, so later rows are not checked and only one
                // row is reported.
                break;
            }
        }
        if (mustInput > -1) {
        	// The tip shows for 2000 ms with the row seq and field label, for example row 3 with a
        	// blank description.
        	this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行“%s”必填", "RulesPlugin_20", "bos-designer-plugin", new Object[0]), mustInput, mustContext), 2000);
        	return;
        }
        // itemId, metaType and propertyName are copied unchanged from the form's custom params.
        Map<String, Object> para = new HashMap<>();
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put("value", ruleMapList);

        para.put("alias", getRuleAlias(ruleMapList));

        this.getView().returnDataToParent(para);
        this.getView().close();
    }
	
	/**
	 * Returns null when there are no rules. Otherwise it joins the descriptions of enabled rules
	 * with "; ": enabled A, disabled B and enabled C give "A; C". If no rule is enabled, the
	 * result is an empty string, not null.
	 */
	private Object getRuleAlias(List<Map<String, Object>> ruleMapList) {
        if (ruleMapList == null || ruleMapList.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> ops = ruleMapList;
        StringBuilder alias = new StringBuilder();
        for (Map<String, Object> op : ops) {
            Object enabled = op.get("Enabled");

            // A missing Enabled counts as disabled here, though saveRulesData always sets it.
            boolean bEnabled = enabled != null && (Boolean) enabled;

            if (bEnabled) {
                // Appends an empty string before the first description and "; " before each later
                // one.
                alias.append(alias.length() == 0 ? alias.toString() : "; ").append(op.get("Description"));
            }
        }
        return alias.toString();
    }
}
