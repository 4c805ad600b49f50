// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

/** Heard before a list makes its data provider: a plug-in may give its own. */
public class BeforeCreateListDataProviderArgs extends java.util.EventObject {
    private ListDataProvider provider;
    public BeforeCreateListDataProviderArgs(Object source) { super(source); }
    public ListDataProvider getListDataProvider() { return provider; }
    public void setListDataProvider(ListDataProvider provider) { this.provider = provider; }
}
