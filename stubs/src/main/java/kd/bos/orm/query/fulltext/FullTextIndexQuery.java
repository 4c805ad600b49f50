// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm.query.fulltext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** The set-up full-text indexes: the rows of bos_fulltextindex in the store (entity fentitynumber, fields ffieldname). */
public class FullTextIndexQuery {
    public static final String ENTITY = "bos_fulltextindex";

    public boolean isFullTextIndexesExist() { return !standin.Store.get().rows(ENTITY).isEmpty(); }

    public List<FullTextIndex> getFullTextIndexes() {
        List<FullTextIndex> indexes = new ArrayList<>();
        for (DynamicObject row : standin.Store.get().rows(ENTITY)) {
            Object entity = row.get("fentitynumber");
            String number = entity instanceof DynamicObject ? ((DynamicObject) entity).getString("number") : String.valueOf(entity);
            FullTextIndex index = new FullTextIndex(number, row.getString("ffieldname"));
            index.setId(row.getLong("id"));
            indexes.add(index);
        }
        return indexes;
    }
}
