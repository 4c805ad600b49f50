// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.EntityMetadataUtil;
import standin.Store;

/**
 * The rule action types: the enabled rows of bos_devp_rule in the stand-in store (number, name, desc,
 * type = the metadata type "formmeta"/"entitymeta", servicetypes, itemadded, fieldchanged, initialized).
 */
public class FormRuleActionTypeCache {
    public static List<FormRuleActionType> getAllFormRuleActionTypes() {
        List<FormRuleActionType> list = new ArrayList<>();
        for (DynamicObject row : standin.Store.get().rows("bos_devp_rule")) {
            if (row.get("enable") != null && !row.getBoolean("enable")) continue;
            FormRuleActionType t = new FormRuleActionType();
            t.setId(row.getString("number"));
            t.setName(new LocaleString(row.getString("name")));
            t.setDesc(new LocaleString(row.getString("desc")));
            t.setMetaType(row.getString("type"));
            t.setServiceTypes(row.getInt("servicetypes"));
            t.setSupportItemAdded(row.getBoolean("itemadded"));
            t.setSupportFieldChanged(row.getBoolean("fieldchanged"));
            t.setSupportInitialized(row.getBoolean("initialized"));
            list.add(t);
        }
        return list;
    }

    public static FormRuleActionType geFormRuleActionType(String id) {
        for (FormRuleActionType t : getAllFormRuleActionTypes()) if (t.getId() != null && t.getId().equalsIgnoreCase(id)) return t;
        return null;
    }
}
