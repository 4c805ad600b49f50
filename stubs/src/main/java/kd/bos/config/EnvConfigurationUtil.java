// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.config;

import standin.Store;

public class EnvConfigurationUtil {
    /** Whether this is a pure platform environment (setting "purePlatform"). */
    public static boolean isPurePlatform() { return Boolean.parseBoolean(Store.get().setting("purePlatform", "false")); }
}
