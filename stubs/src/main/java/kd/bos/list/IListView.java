// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public interface IListView extends kd.bos.form.IFormView {
    String getBillFormId();
    ListSelectedRowCollection getSelectedRows();
}
