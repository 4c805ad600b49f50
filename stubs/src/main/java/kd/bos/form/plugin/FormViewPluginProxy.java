// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.CustomEventArgs;

/** Sends events to all plug-ins of a view. */
public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins;

    public FormViewPluginProxy(List<IFormPlugin> plugIns) { this.plugIns = plugIns; }
    public void fireCustomEvent(CustomEventArgs e) { for (IFormPlugin p : new ArrayList<>(plugins)) p.customEvent(e); }
    private final List<IFormPlugin> plugIns;
    public List<IFormPlugin> getPlugIns() { return plugIns; }
}
