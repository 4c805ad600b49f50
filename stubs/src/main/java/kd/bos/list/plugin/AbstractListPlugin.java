// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;

/** The base of list plug-ins: it hears the list's toolbar ("toolbarap"). */
public abstract class AbstractListPlugin extends AbstractFormPlugin implements kd.bos.list.events.ListRowClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    /** The list asks for its data provider before it loads; a plug-in may give its own. */
    public void beforeCreateListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs args) { }

    /** A click on a row's hyperlink; cancelling keeps the list from opening the row. */
    public void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs args) { }
    /** A cell of the list is packed for the client: the event's source is its column. */
    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) { }

    public void beforeShowBill(BeforeShowBillFormEvent e) { }
    public void setFilter(kd.bos.form.events.SetFilterEvent e) { }
    public void beforePackageData(kd.bos.entity.datamodel.events.BeforePackageDataEvent e) { }
    /** The rows selected in the list. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() { return ((kd.bos.list.IListView) getView()).getSelectedRows(); }
    /** Before the list makes its columns (the form definition's fields). */
    public void beforeCreateListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs e) { }
}
