// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

/** Before the list makes its data provider: a plug-in may give its own. */
public class BeforeCreateListDataProviderArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) { super(source); }

    public ListDataProvider getListDataProvider() { return listDataProvider; }
    public void setListDataProvider(ListDataProvider listDataProvider) { this.listDataProvider = listDataProvider; }
    private ListDataProvider provider;
}
