// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.EntityMetadataUtil;
import standin.Store;

/**
 * The registered kinds of form rule actions: the host's rows "bos_formruleactiontype" (id, name, desc,
 * metaclass, formid, metatype, servicetypes, controltype, raiseeventtype, supportevents).
 */
public class FormRuleActionTypeCache {
    public static List<FormRuleActionType> getAllFormRuleActionTypes() {
        List<FormRuleActionType> list = new ArrayList<>();
        for (DynamicObject row : Store.get().rows("bos_formruleactiontype")) {
            FormRuleActionType t = new FormRuleActionType();
            EntityMetadataUtil.fill(t, row.getValues());
            list.add(t);
        }
        return list;
    }

    public static FormRuleActionType geFormRuleActionType(String id) {
        for (FormRuleActionType t : getAllFormRuleActionTypes()) if (t.getId() != null && t.getId().equalsIgnoreCase(id)) return t;
        return null;
    }
    /** The kinds of the host itself: those no extension (a row with "isv") added. */
    public static List<FormRuleActionType> getFormRuleActionTypesWithoutExt() {
        List<FormRuleActionType> list = new ArrayList<>();
        for (DynamicObject row : Store.get().rows("bos_formruleactiontype")) {
            if (row.getValues().get("isv") != null && !"".equals(row.getValues().get("isv"))) continue;
            FormRuleActionType t = new FormRuleActionType();
            EntityMetadataUtil.fill(t, row.getValues());
            list.add(t);
        }
        return list;
    }
}
