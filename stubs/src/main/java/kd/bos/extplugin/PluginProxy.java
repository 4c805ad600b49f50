// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.Store;

/**
 * The extension plug-ins registered for an interface: the Store setting "extplugin.&lt;interface name&gt;" lists their
 * class names (comma separated). Without any, the default plug-in (if given) is used.
 */
public class PluginProxy<T> {
    private final T defaultPlugin;
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(T defaultPlugin, Class<T> cls) {
        this.defaultPlugin = defaultPlugin;
        String names = Store.get().setting("extplugin." + cls.getName(), "");
        for (String name : names.split(",")) {
            if (name.isBlank()) continue;
            try {
                plugins.add(cls.cast(Class.forName(name.trim()).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("extension plug-in " + name + ": " + e, e);
            }
        }
    }

    public static <T> PluginProxy<T> create(Class<T> cls, String caseNumber) { return new PluginProxy<>(null, cls); }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> cls, String caseNumber) { return new PluginProxy<>(defaultPlugin, cls); }

    public List<T> getPlugins() { return plugins; }

    /** Calls the registered plug-ins, or the default one when none is registered. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (plugins.isEmpty()) {
            if (defaultPlugin != null) results.add(call.apply(defaultPlugin));
        } else {
            for (T p : plugins) results.add(call.apply(p));
        }
        return results;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) { return callReplace(call); }
}
