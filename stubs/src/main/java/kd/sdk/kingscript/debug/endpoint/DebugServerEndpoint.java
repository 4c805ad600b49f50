// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.sdk.kingscript.debug.endpoint;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/**
 * The script debugger's server (a stand-in): a debug protocol request is kept as a row of the store's
 * kingscript_debugrequest; the session debugging a script path is the store setting "kingscript.debugging.PATH".
 */
public class DebugServerEndpoint {
    public void request(String debugId, String message) {
        DynamicObject row = new DynamicObject();
        row.set("debugid", debugId);
        row.set("message", message);
        Store.get().save("kingscript_debugrequest", row);
    }

    public static String getDebuggingInfo(String path) {
        return Store.get().setting("kingscript.debugging." + path, null);
    }
}
