// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.script;

import kd.sdk.kingscript.engine.KingScriptEngine;

/** The script engine pool (the script engine cannot be had here): hands out a stand-in engine. */
public class ProjectInitializerManager {
    public static KingScriptEngine getEngine(boolean debug) {
        return new KingScriptEngine();
    }
}
