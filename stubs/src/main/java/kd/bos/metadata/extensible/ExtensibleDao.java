// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.extensible;

import kd.bos.metadata.AbstractMetadata;
import standin.Store;

/**
 * How an extension may change a property of an element: the store setting
 * "extlock.&lt;elementType&gt;.&lt;property&gt;" (nolock, lock, speciallock); nolock when unset.
 */
public class ExtensibleDao {
    public static ExtLockTypeEnum getExtLockType(AbstractMetadata meta, String elementType, String modelType, String elementId, String property) {
        return ExtLockTypeEnum.valueOf(Store.get().setting("extlock." + elementType + "." + property, "nolock"));
    }
}
