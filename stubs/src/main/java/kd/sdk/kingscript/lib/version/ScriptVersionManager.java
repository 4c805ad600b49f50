// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.sdk.kingscript.lib.version;

import standin.Store;

/** The script engine's version of each script path, kept as the store setting "kingscript.version.PATH". */
public class ScriptVersionManager {
    public static void setVersion(String path, String version, String tenantId) {
        Store.get().setSetting("kingscript.version." + path, version);
    }
}
