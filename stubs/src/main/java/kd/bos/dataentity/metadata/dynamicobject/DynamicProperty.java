// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty implements kd.bos.dataentity.metadata.IDataEntityProperty {
    private String name;
    private final Class<?> propertyType;
    private DynamicObjectType parent;

    public DynamicProperty(String name, Class<?> propertyType) { this.name = name; this.propertyType = propertyType; }
    public String getName() { return name; }
    public Class<?> getPropertyType() { return propertyType; }
    public DynamicObjectType getParent() { return parent; }
    void setParent(DynamicObjectType parent) { this.parent = parent; }
    private String alias;
    private String tableGroup;
    private boolean dbIgnore;
    private kd.bos.dataentity.entity.LocaleString displayName;

    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getTableGroup() { return tableGroup; }
    public void setTableGroup(String tableGroup) { this.tableGroup = tableGroup; }
    public boolean isDbIgnore() { return dbIgnore; }
    public void setDbIgnore(boolean dbIgnore) { this.dbIgnore = dbIgnore; }
    public kd.bos.dataentity.entity.LocaleString getDisplayName() { return displayName; }
    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) { this.displayName = displayName; }
    public void setName(String name) { this.name = name; }
}
