// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity;
import java.util.HashMap;
import java.util.Map;
import standin.PrintDesignService;
import java.util.concurrent.ConcurrentHashMap;

/** Creates an instance of a class by name; a class the stand-in does not hold gives null. */
public class TypesContainer {

    public static Object createInstance(String className) {
        try {
            return Class.forName(STAND_INS.getOrDefault(className, className)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
    private static final Map<String, String> STAND_INS = new HashMap<>();
    static { STAND_INS.put("kd.bos.designer.PrintDesignerService", PrintDesignService.class.getName()); }
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();
    public static Object getOrRegisterSingletonInstance(String className) {
        return SINGLETONS.computeIfAbsent(className, n -> {
            try {
                return Class.forName(n).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + n, e);
            }
        });
    }
}
