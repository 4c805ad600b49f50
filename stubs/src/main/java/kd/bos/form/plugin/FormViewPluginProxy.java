// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.plugin;

import java.util.ArrayList;
import kd.bos.form.events.CustomEventArgs;

import java.util.List;

/** The plug-ins of a view. */
public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<IFormPlugin> plugIns) { this.plugIns = plugIns; }
    public List<IFormPlugin> getPlugIns() { return plugIns; }

    public void fireCustomEvent(CustomEventArgs e) { for (IFormPlugin p : new ArrayList<>(plugIns)) p.customEvent(e); }
    /** The plug-in named in the callback hears closedCallBack with the data. */
    public void fireClosedCallBack(kd.bos.form.CloseCallBack callBack, Object returnData) {
        kd.bos.form.events.ClosedCallBackEvent e = new kd.bos.form.events.ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        for (IFormPlugin p : new ArrayList<>(plugIns)) if (p.getClass().getName().equals(callBack.getClassName())) p.closedCallBack(e);
    }
    /** The loaded plug-in of this class name, or null. */
    public Object getPlugin(String className) {
        for (IFormPlugin p : plugIns) if (p.getClass().getName().equals(className)) return p;
        return null;
    }
}
