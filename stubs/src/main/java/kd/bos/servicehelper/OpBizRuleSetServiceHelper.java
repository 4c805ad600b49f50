// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

/**
 * The operations of each business object that run a kind of operation business rule: the host's rows
 * "bos_opbizruleset" (objecttype, opbizrule, operationkey), and the cache of them ("opbizruleset.cachetime").
 */
public class OpBizRuleSetServiceHelper {
    public static void clearCache() { Store.get().setSetting("opbizruleset.cachetime", String.valueOf(System.nanoTime())); }

    public static void saveOpBizRuleSet(String entityNumber, String opBizRule, List<String> opKeys) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("bos_opbizruleset"));
        row.set("objecttype", entityNumber);
        row.set("opbizrule", opBizRule);
        row.set("operationkey", String.join(",", opKeys));
        Store.get().save("bos_opbizruleset", row);
        clearCache();
    }
}
