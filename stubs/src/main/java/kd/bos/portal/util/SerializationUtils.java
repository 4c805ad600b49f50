// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.portal.util;

/** JSON writing for the portal. */
public class SerializationUtils {
    public static String toJsonString(Object obj) { return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(obj); }
}
