// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata;
import java.util.List;

public interface IDataEntityType {
    String getName();
    String getAlias();
    IDataEntityType getParent();
    boolean isDbIgnore();
    List<? extends IDataEntityProperty> getProperties();
}
