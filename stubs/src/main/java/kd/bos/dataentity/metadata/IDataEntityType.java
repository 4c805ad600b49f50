// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata;

import java.util.Collections;
import java.util.List;

public interface IDataEntityType {
    String getName();
    default String getAlias() { return null; }
    default IDataEntityType getParent() { return null; }
    default boolean isDbIgnore() { return false; }
    /** The properties, also found by name. */
    default kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() { return new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection(); }
    default kd.bos.dataentity.entity.LocaleString getDisplayName() { return null; }
    /** A new data entity of this type. */
    default Object createInstance() { return new kd.bos.dataentity.entity.DynamicObject((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) this); }
}
