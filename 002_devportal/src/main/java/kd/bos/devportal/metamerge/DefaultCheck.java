/*
 * Indexes a form's controls and an entity's items by id, then offers typed lookups and pruning of
 * passed check results. check builds both indexes once, on its first call. getFieldById and
 * getEntryById read the entity index that check built.
 */
package kd.bos.devportal.metamerge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class DefaultCheck  implements MergeCheck {
    public Map<String,ControlAp<?>> controlItems;
    public Map<String, EntityItem<?>> fieldItems;
    public static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    @Override
    public List<CheckItem> check(FormMetadata formMetadata, EntityMetadata entityMetadata, FormMetadata oldFormMetadata, EntityMetadata oldEntityMetadata) {
        // Indexes are built only while still null, so later calls with different metadata reuse
        // the first indexes.
        if (controlItems==null){
            controlItems=createIndex(formMetadata);
        }
        if (fieldItems==null){
            fieldItems = createIndex(entityMetadata);
        }
        return null;
    }

    /**
     * A null form gives a null index; if two controls share an id, the later one in the list
     * replaces the earlier.
     */
    private Map<String,ControlAp<?>> createIndex(FormMetadata formMetadata){
        if (formMetadata==null){
            return null;
        }
        Map<String,ControlAp<?>> mapItems = new HashMap<>(16);
        List<ControlAp<?>> items = formMetadata.getItems();
        for (ControlAp<?> ap : items) {
            mapItems.put(ap.getId(),ap);
        }
        return mapItems;
    }
    private Map<String, EntityItem<?>> createIndex(EntityMetadata entityMetadata) {
        if (entityMetadata==null){
            return null;
        }
        Map<String,EntityItem<?>> mapItems = new HashMap<>(16);
        List<EntityItem<?>> items = entityMetadata.getItems();
        for (EntityItem<?> ap : items) {
            mapItems.put(ap.getId(),ap);
        }
        return mapItems;
    }

    /**
     * Relies on fieldItems having been filled by check; returns null when the id is absent or the
     * item is not a Field.
     */
    public Field<?> getFieldById(String fieldId){
        Object o = fieldItems.get(fieldId);
        if (o instanceof Field){
            return (Field<?>) o;
        }else {
            return null;
        }
    }

    /**
     * Same as getFieldById but keeps only EntryEntity items, so a plain field id gives null.
     */
    public EntryEntity getEntryById(String entryId){
        Object o = fieldItems.get(entryId);
        if (o instanceof EntryEntity){
            return (EntryEntity) o;
        }else {
            return null;
        }
    }

    /**
     * 非布局检查时，移除描述匹配且已通过的检查项
     */
    public void checkCount(List<CheckItem> checkItems, boolean layout, String description ){
        // Removes through the iterator so the list can shrink while it is being walked.
        Iterator<CheckItem> iterator = checkItems.iterator();
        while(iterator.hasNext()) {
            CheckItem item = iterator.next();
            // With layout true, the loop removes nothing and the list is left as it was.
            if(!layout){
                // The description must be non-null because equals is called on it; items whose
                // description is null never match.
                if (description.equals(item.getDescription())){
                    if (item.isStatus()) {
                        iterator.remove();
                    }
                }
            }
        }
    }
}
