// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.operate.bizrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import standin.Store;

/**
 * Loads the kinds of operation business rules: the host's rows "bos_opbizruletype" (id, name, desc,
 * settingformid, disable, designforbid, appnumbers, entitynumbers as comma lists).
 */
public class OpBizRuleTypeLoader {
    public static OpBizRuleTypes load() {
        OpBizRuleTypes types = new OpBizRuleTypes();
        for (DynamicObject row : Store.get().rows("bos_opbizruletype")) {
            OpBizRuleType t = new OpBizRuleType();
            t.setId(row.getString("id"));
            t.setName(new LocaleString(row.getString("name")));
            t.setDesc(new LocaleString(row.getString("desc")));
            t.setSettingFormId(row.getString("settingformid"));
            t.setDisable(row.getBoolean("disable"));
            t.setDesignForbid(row.getBoolean("designforbid"));
            if (row.getString("appnumbers") != null) t.getAppNumbers().addAll(java.util.Arrays.asList(row.getString("appnumbers").split(",")));
            if (row.getString("entitynumbers") != null) t.getEntityNumbers().addAll(java.util.Arrays.asList(row.getString("entitynumbers").split(",")));
            types.getRuleTypes().add(t);
        }
        return types;
    }
}
