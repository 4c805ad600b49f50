// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Exports;
import standin.Store;

/** Code rules: rows of bos_coderule (id, number, name, bizappid). */
public class CodeRuleServiceHelper {
    public static List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appIds) {
        List<CodeRuleInfo> list = new ArrayList<>();
        for (DynamicObject row : Store.get().rows("bos_coderule")) {
            if (appIds.contains(row.getString("bizappid"))) {
                CodeRuleInfo info = new CodeRuleInfo();
                info.setId(row.getString("id"));
                info.setName(row.getString("name"));
                list.add(info);
            }
        }
        return list;
    }

    public static List<CoderuleFile> exportCodeRuleByCoderuleID(List<String> ids) {
        List<CoderuleFile> files = new ArrayList<>();
        for (String id : ids) {
            DynamicObject row = Store.get().find("bos_coderule", id);
            if (row != null) files.add(new CoderuleFile("coderule_" + row.getString("number"), Exports.insertLines("t_cr_coderule", row)));
        }
        return files;
    }
}
