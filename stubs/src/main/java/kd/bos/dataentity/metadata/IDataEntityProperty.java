// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
    default String getAlias() { return null; }
    default IDataEntityType getParent() { return null; }
    default String getTableGroup() { return null; }
    default boolean isDbIgnore() { return false; }
    default kd.bos.dataentity.entity.LocaleString getDisplayName() { return null; }

    default void setValue(Object dataEntity, Object value) { ((kd.bos.dataentity.entity.DynamicObject) dataEntity).set(getName(), value); }
    default Object getValueFast(Object dataEntity) { return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(getName()); }
    default Object getValue(Object dataEntity) { return getValueFast(dataEntity); }
    /** The type of the property's value (an untyped property: Object). */
    default Class<?> getPropertyType() { return Object.class; }
}
