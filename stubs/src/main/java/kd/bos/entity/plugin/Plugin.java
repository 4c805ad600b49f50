// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.plugin;

/** A plug-in registered on a form. */
public class Plugin {
    /** Whether forms of the model type take script (KingScript) plug-ins: the store setting "plugin.kingscript.modeltypes". */
    public static boolean enableKingScript(String modelType) {
        for (String t : standin.Store.get().setting("plugin.kingscript.modeltypes", "").split(",")) if (t.trim().equals(modelType)) return true;
        return false;
    }
}
