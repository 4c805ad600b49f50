// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.plugin.manager;

/** How a script event handler stands to the plug-in's method. */
public enum EventAction {
    OVERRIDE, BEFORE, AFTER
}
