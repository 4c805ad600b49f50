// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.plugin;

/** The standard tree list plug-in. */
public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
