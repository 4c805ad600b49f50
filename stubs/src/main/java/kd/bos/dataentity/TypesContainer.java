// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One shared instance per class name. */
public class TypesContainer {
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
