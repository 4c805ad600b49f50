// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The base of mobile list plug-ins. */
public abstract class AbstractMobListPlugin extends AbstractFormPlugin {
}
