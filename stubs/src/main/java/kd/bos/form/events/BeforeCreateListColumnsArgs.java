// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

/** A list is about to make its columns: plug-ins may change them. */
public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }
    public List<IListColumn> getListColumns() { return listColumns; }
}
