// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The base of list plug-ins: it hears the list's toolbar ("toolbarap"). */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }
}
