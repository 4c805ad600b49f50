// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.operate.bizrule;

import java.util.ArrayList;
import java.util.List;

/** The registered kinds of operation business rules. */
public class OpBizRuleTypes {
    private final List<OpBizRuleType> ruleTypes = new ArrayList<>();

    public List<OpBizRuleType> getRuleTypes() { return ruleTypes; }

    /** The kinds usable in the app and entity: those limited to none, or to them. */
    public List<OpBizRuleType> filterRuleTypes(String appNumber, String entityNumber, String opType) {
        List<OpBizRuleType> list = new ArrayList<>();
        for (OpBizRuleType t : ruleTypes) {
            if (!t.getAppNumbers().isEmpty() && !t.getAppNumbers().contains(appNumber)) continue;
            if (!t.getEntityNumbers().isEmpty() && !t.getEntityNumbers().contains(entityNumber)) continue;
            list.add(t);
        }
        return list;
    }
}
