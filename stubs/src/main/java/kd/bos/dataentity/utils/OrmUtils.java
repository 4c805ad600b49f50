// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {

    /** The type of a class's objects, as the serializers know it: by the class's simple name. */
    public static IDataEntityType getDataEntityType(Class<?> type) { return new standin.ClassType(type); }
}
