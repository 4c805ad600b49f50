// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** The compare types of each group ("0" text, "1" number, "2" date, "3" base data): the store's "bos_comparetype" rows. */
public class FilterMetadata {
    private static final FilterMetadata INSTANCE = new FilterMetadata();
    public static FilterMetadata get() { return INSTANCE; }

    public List<CompareType> getCompareTypes(String groupId) {
        List<CompareType> list = new ArrayList<>();
        for (DynamicObject r : Store.get().rows("bos_comparetype")) {
            for (String g : String.valueOf(r.getString("groupid")).split(",")) {
                if (g.trim().equals(groupId)) list.add(new CompareType(r.getString("id"), r.getString("name")));
            }
        }
        return list;
    }

    public CompareType getCompareType(String groupId, String id) {
        for (CompareType t : getCompareTypes(groupId)) if (t.getId().equals(id)) return t;
        return null;
    }
}
