// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

import standin.PrintDesignService;

/**
 * Creates instances of the host's classes by name. The host's print designer service is not had here:
 * its name gives the stand-in {@link PrintDesignService}.
 */
public class TypesContainer {
    private static final Map<String, String> STAND_INS = new HashMap<>();
    static { STAND_INS.put("kd.bos.designer.PrintDesignerService", PrintDesignService.class.getName()); }

    public static Object createInstance(String className) {
        try {
            return Class.forName(STAND_INS.getOrDefault(className, className)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
