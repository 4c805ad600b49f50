// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;
import java.util.Set;

/** A field referring to base data. */
public interface IBasedataField {
    String getBaseEntityId();
    Set<String> getRuntimeRefProps();
}
