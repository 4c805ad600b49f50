// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds a service by its interface: the Store setting "service.&lt;interface name&gt;" may name the implementing
 * class; otherwise the class "&lt;interface name&gt;Impl" is used.
 */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, t -> {
            String impl = standin.Store.get().setting("service." + t.getName(), t.getName() + "Impl");
            try {
                return Class.forName(impl).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no service " + t.getName() + ": " + e, e);
            }
        }));
    }
}
