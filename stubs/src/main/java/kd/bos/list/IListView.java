// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public interface IListView extends kd.bos.form.IFormView {
    String getBillFormId();
    ListSelectedRowCollection getSelectedRows();
    default void clearSelection() { getSelectedRows().clear(); }
    default Object getFocusRowPkId() { return getSelectedRows().isEmpty() ? null : getSelectedRows().get(getSelectedRows().size() - 1).getPrimaryKeyValue(); }
    /**
     * Does nothing in this stub, whereas the platform's list view reloads its rows.
     */
    default void refresh() { }
    /** The form's root control: its key is the form id. */
    default kd.bos.form.control.Control getRootControl() { kd.bos.form.control.Control c = new kd.bos.form.control.Control(); c.setKey(getFormShowParameter().getFormId()); return c; }
    /** The list's model: its entity type is the listed bill form's. */
    default kd.bos.entity.datamodel.IListModel getListModel() { return () -> new kd.bos.entity.MainEntityType(getBillFormId()); }
}
