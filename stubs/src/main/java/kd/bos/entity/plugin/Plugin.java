// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.plugin;

/** A plug-in registered on a form or operation. */
public class Plugin {
    /** Whether the script platform is on for forms of this model type: the store's setting "kingscript.enable" (default off). */
    public static boolean enableKingScript(String modelType) {
        return Boolean.parseBoolean(standin.Store.get().setting("kingscript.enable", "false"));
    }
}
