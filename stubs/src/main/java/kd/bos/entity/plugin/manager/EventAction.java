// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.plugin.manager;

/** How a plug-in's event method joins the platform's: overrides it, or runs before / after it. */
public enum EventAction { OVERRIDE, BEFORE, AFTER }
