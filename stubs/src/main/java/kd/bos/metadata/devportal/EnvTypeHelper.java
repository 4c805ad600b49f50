// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.devportal;

import standin.Store;

public class EnvTypeHelper {
    public static boolean isDeploying() { return Boolean.parseBoolean(Store.get().setting("deploying", "false")); }
    /** Whether this is a production environment (setting "envType" = "product"). */
    public static boolean isProductEnv() { return "product".equals(Store.get().setting("envType", "develop")); }
}
