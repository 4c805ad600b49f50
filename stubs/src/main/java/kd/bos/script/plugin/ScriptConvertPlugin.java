// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.script.plugin;

import kd.bos.script.annotations.KSObject;

/** The base that a script of this kind extends, as scripts see it. */
@KSObject(name = "ConvertPlugin")
public class ScriptConvertPlugin {
}
