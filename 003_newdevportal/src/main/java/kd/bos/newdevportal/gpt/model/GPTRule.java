/*
 * Holds a named group of business rules (id, ruleType and a list of BizRule) and converts it to
 * and from a plain map with DcJsonSerializer. The annotated getters expose the id, ruleType and
 * rules properties, and toMap and fromMap each build their own ListDcxmlBinder over a list of
 * entity types. fromMap registers the root type, BizRule and three action types with the binder,
 * while toMap passes an empty type list.
 */
package kd.bos.newdevportal.gpt.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.entity.rule.ClearValueAction;
import kd.bos.metadata.entity.rule.FormulaAction;
import kd.bos.metadata.entity.rule.TakeBasePropertyAction;

public class GPTRule {

    private String id;
    private String ruleType;
    private List<BizRule> rules;

    @SimplePropertyAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute(name = "ruleType")
    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }


    /**
     * The rules collection is declared with BizRule as its item type, so each list element is
     * handled as a BizRule.
     */
    @CollectionPropertyAttribute(name = "rules", collectionItemPropertyType = BizRule.class)
    public List<BizRule> getRules() {
        return rules;
    }
    public void setRules(List<BizRule> rules) {
        this.rules = rules;
    }

    public Map<String,Object> toMap(){
        List<IDataEntityType> dts = new ArrayList<>(16);
        ListDcxmlBinder listDcxmlBinder = new ListDcxmlBinder(false, dts);
        DcJsonSerializer ser = new DcJsonSerializer(listDcxmlBinder);
        // Each call builds a new binder and serializer; nothing is shared between calls or cached
        // on the instance.
        return ser.serializeToMap(this, null);
    }



    /**
     * Only the five types added below are registered with the binder, and the result is cast
     * directly to GPTRule.
     */
    public static GPTRule fromMap(Map<String,Object> map){
        List<IDataEntityType> dts = new ArrayList<>(16);

        //GPTRule规则的根节点
        dts.add(OrmUtils.getDataEntityType(GPTRule.class));
        //规则对象
        dts.add(OrmUtils.getDataEntityType(BizRule.class));
        //取基础资料属性
        dts.add(OrmUtils.getDataEntityType(TakeBasePropertyAction.class));
        //公式计算
        dts.add(OrmUtils.getDataEntityType(FormulaAction.class));
        //值清空
        dts.add(OrmUtils.getDataEntityType(ClearValueAction.class));
        ListDcxmlBinder listDcxmlBinder = new ListDcxmlBinder(false, dts);
        DcJsonSerializer ser = new DcJsonSerializer(listDcxmlBinder);

        return (GPTRule) ser.deserializeFromMap(map, null);
    }
}
