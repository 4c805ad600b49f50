// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityType;

/** The data entity type of a plain Java class. */
public class DataEntityType implements IDataEntityType {
    private final Class<?> type;

    private DataEntityType(Class<?> type) { this.type = type; }
    public static DataEntityType getDataEntityType(Class<?> type) { return new DataEntityType(type); }
    public Class<?> getJavaType() { return type; }
    @Override public String getName() { return type.getSimpleName(); }
    @Override public String getAlias() { return null; }
    @Override public IDataEntityType getParent() { return null; }
    @Override public boolean isDbIgnore() { return true; }
    /** A plain class registers no data properties. */
    @Override public DataEntityPropertyCollection getProperties() { return new DataEntityPropertyCollection(); }
}
