// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.script.debug;

/** Whether the script debugger is on: the Store setting "script.debug" (default false). */
public class DebugConfig {
    public static boolean isDebugEnabled() { return Boolean.parseBoolean(standin.Store.get().setting("script.debug", "false")); }
}
