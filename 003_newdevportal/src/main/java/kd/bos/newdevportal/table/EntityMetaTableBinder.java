/*
 * Builds two case-insensitive lookups keyed by table name from an entity's runtime type and its
 * design items: the caption for each table, and the entity or entry type stored in it. The
 * constructor fills both in one pass, walking the main type and, recursively, every collection
 * item type.
 */
package kd.bos.newdevportal.table;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * 实体与数据表的对应：每张表的说明（所属实体或分录的名称）和它所在的实体或分录类型
 */
class EntityMetaTableBinder {
    /**
     * CaseInsensitiveMap lets callers look up "T_X" and "t_x" alike.
     */
    private final Map<String, ILocaleString> tableDesc = new CaseInsensitiveMap<>();
    private final Map<String, IDataEntityType> tableEntryProps = new CaseInsensitiveMap<>();

    EntityMetaTableBinder(EntityMetadata entityMeta, MainEntityType mainType) {
        bind(entityMeta.getItems(), mainType);
    }

    private void bind(List<? extends Object> items, IDataEntityType type) {
        if (StringUtils.isNotBlank(type.getAlias())) {
            // put overwrites, so if two types share an alias the one visited last wins.
            tableEntryProps.put(type.getAlias(), type);
            tableDesc.put(type.getAlias(), caption(items, type.getName()));
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof ICollectionProperty) {
                bind(items, ((ICollectionProperty) prop).getItemType());
            } else if (StringUtils.isNotBlank(prop.getTableGroup()) && StringUtils.isNotBlank(type.getAlias())) {
                // A property with a table group adds the key alias_group; for example, alias t_x
                // with group a gives t_x_a, and putIfAbsent keeps the first type and caption
                // registered under that key.
                String groupTable = String.format("%s_%s", type.getAlias(), prop.getTableGroup());
                tableEntryProps.putIfAbsent(groupTable, type);
                tableDesc.putIfAbsent(groupTable, caption(items, type.getName()));
            }
        }
    }

    /** 实体或分录在设计元数据中的名称，找不到时用它的标识 */
    private static ILocaleString caption(List<? extends Object> items, String key) {
        // Returns the first Entity item whose key matches ignoring case and whose name is set.
        for (Object item : items) {
            if (item instanceof Entity && StringUtils.equalsIgnoreCase(((Entity<?, ?>) item).getKey(), key)
                    && ((Entity<?, ?>) item).getName() != null) {
                return ((Entity<?, ?>) item).getName();
            }
        }
        return new LocaleString(key);
    }

    Map<String, ILocaleString> getTableDesc() {
        return tableDesc;
    }

    Map<String, IDataEntityType> getTableEntryProps() {
        return tableEntryProps;
    }
}
