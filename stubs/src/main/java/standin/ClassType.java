// Stand-in for the platform host (not the real platform): only what the program calls.
package standin;

import kd.bos.dataentity.metadata.IDataEntityType;

/** The stand-in's data entity type of a plain class: named by the class's simple name. */
public class ClassType implements IDataEntityType {
    private final Class<?> type;
    public ClassType(Class<?> type) { this.type = type; }
    public Class<?> type() { return type; }
    @Override public String getName() { return type.getSimpleName(); }
    @Override public String getAlias() { return null; }
    @Override public IDataEntityType getParent() { return null; }
    @Override public boolean isDbIgnore() { return true; }
    @Override public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() { return new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection(); }
}
