/*
 * Turns a JSON rule description into business rules, one per entity touched. createRule walks the
 * actions array, finds each action's target field in the entity metadata and builds the matching
 * action object. It groups actions by the entity that owns the field, creating each group's rule
 * from the shared description and condition on first use. Each group becomes a GPTRule keyed by
 * that entity id. The metadata's item list is searched linearly for every action.
 */
package kd.bos.newdevportal.gpt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.entity.rule.BizRuleAction;
import kd.bos.metadata.entity.rule.ClearValueAction;
import kd.bos.metadata.entity.rule.FormulaAction;
import kd.bos.metadata.entity.rule.TakeBasePropertyAction;
import kd.bos.newdevportal.gpt.model.GPTRule;

/**
 * 根据GPT生成的规则描述创建业务规则。
 * 输入：{"description":规则描述, "condition":前置条件, "actions":[
 * {"type":"formula","field":目标字段,"expression":公式},
 * {"type":"clear","fields":"字段1,字段2"},
 * {"type":"takebase","basefield":基础资料字段,"property":属性,"field":目标字段}]}。
 * 规则按动作的目标字段所在实体分组，每个实体一个GPTRule；字段不在实体元数据中的动作被忽略。
 */
class BizRuleBuilder {

    /**
     * Rule type written to every GPTRule produced.
     */
    private static final String RULE_TYPE = "BizRule";

    public GPTRule[] createRule(EntityMetadata entityMetadata, JSONObject input) {
        // Keyed by entity id; insertion order keeps the output in the order in which entities are
        // first hit.
        Map<String, BizRule> rules = new LinkedHashMap<>(4);
        JSONArray actions = input.getJSONArray("actions");
        // A missing actions array yields an empty array, not null.
        if (actions == null) {
            return new GPTRule[0];
        }
        for (int i = 0; i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            // A clear action names several fields, and only the first decides which entity the
            // rule goes to. Example: "amount, price" uses "amount".
            String field = "clear".equals(action.getString("type"))
                    ? action.getString("fields").split(",")[0].trim() : action.getString("field");
            EntityItem<?> item = findField(entityMetadata, field);
            BizRuleAction ruleAction = createAction(action);
            // Actions whose field is unknown or whose type is unsupported are dropped silently,
            // and the remaining actions still produce rules.
            if (item == null || ruleAction == null) {
                continue;
            }
            // 字段的上级为实体；没有上级的字段属于单据头
            String entityId = StringUtils.isBlank(item.getParentId()) ? entityMetadata.getRootEntity().getId() : item.getParentId();
            // All actions on the same entity share one rule. Example: two actions on header fields
            // and one on an entry field give two GPTRules, with two and one true actions.
            BizRule rule = rules.computeIfAbsent(entityId, k -> newRule(input));
            rule.getTrueActions().add(ruleAction);
        }
        List<GPTRule> result = new ArrayList<>(rules.size());
        for (Map.Entry<String, BizRule> entry : rules.entrySet()) {
            GPTRule gptRule = new GPTRule();
            gptRule.setId(entry.getKey());
            gptRule.setRuleType(RULE_TYPE);
            List<BizRule> list = new ArrayList<>(1);
            list.add(entry.getValue());
            gptRule.setRules(list);
            result.add(gptRule);
        }
        return result.toArray(new GPTRule[0]);
    }

    private BizRule newRule(JSONObject input) {
        BizRule rule = new BizRule();
        // Every rule gets a new short id. Description and precondition are copied unchanged from
        // the input, so rules split over several entities share them.
        rule.setId(Uuid8.generateShortUuid());
        rule.setDescription(new LocaleString(input.getString("description")));
        rule.setPreCondition(input.getString("condition"));
        return rule;
    }

    private BizRuleAction createAction(JSONObject action) {
        BizRuleAction ruleAction;
        // String.valueOf turns a missing type into the text "null", which hits default, because
        // switching on a null String would throw.
        switch (String.valueOf(action.getString("type"))) {
            case "formula":
                FormulaAction formula = new FormulaAction();
                formula.setTargetField(action.getString("field"));
                formula.setExpression(action.getString("expression"));
                ruleAction = formula;
                break;
            case "clear":
                ClearValueAction clear = new ClearValueAction();
                clear.setFields(action.getString("fields"));
                ruleAction = clear;
                break;
            case "takebase":
                TakeBasePropertyAction takeBase = new TakeBasePropertyAction();
                takeBase.setBaseDataField(action.getString("basefield"));
                takeBase.setProperty(action.getString("property"));
                takeBase.setTargetField(action.getString("field"));
                ruleAction = takeBase;
                break;
            default:
                return null;
        }
        // Id and description are set only after a supported type has matched.
        ruleAction.setId(Uuid8.generateShortUuid());
        ruleAction.setDescription(action.getString("description"));
        return ruleAction;
    }

    private EntityItem<?> findField(EntityMetadata entityMetadata, String key) {
        if (StringUtils.isBlank(key)) {
            return null;
        }
        // Keys match ignoring case, and the first match wins.
        for (EntityItem<?> item : entityMetadata.getItems()) {
            if (key.equalsIgnoreCase(item.getKey())) {
                return item;
            }
        }
        return null;
    }
}
