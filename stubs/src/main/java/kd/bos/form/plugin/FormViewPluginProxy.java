// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.plugin;

import java.util.List;

/** The plug-ins of a view. */
public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<IFormPlugin> plugIns) { this.plugIns = plugIns; }
    public List<IFormPlugin> getPlugIns() { return plugIns; }
}
