// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

import java.util.Set;

/** A field referring to base data: the base entity and the properties of it that are read at runtime. */
public interface IBasedataField {
    String getBaseEntityId();
    Set<String> getRuntimeRefProps();
}
