// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The base of list plug-ins: it hears the list's toolbar ("toolbarap"). */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) { }
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) { }
    public void beforeShowBill(BeforeShowBillFormEvent e) { }
}
