// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity's type; a type kept in a platform table names that table and, for an ORM class, the class. */
public class EntityType extends DynamicObjectType {
    private String dbTableName;
    private Class<?> beanClass;

    public EntityType() { }
    public EntityType(String name) { super(name); }

    public String getDBTableName() { return dbTableName; }
    public void setDBTableName(String dbTableName) { this.dbTableName = dbTableName; }
    public Class<?> getBeanClass() { return beanClass; }
    public void setBeanClass(Class<?> beanClass) { this.beanClass = beanClass; }
    /** An instance of the ORM class, or a data object. */
    @Override public Object createInstance() {
        if (beanClass == null) return super.createInstance();
        try { return beanClass.getDeclaredConstructor().newInstance(); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }
}
