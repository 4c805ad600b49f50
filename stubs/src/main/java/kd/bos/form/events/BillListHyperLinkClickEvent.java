// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private final ListSelectedRow currentRow;
    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }
    public ListSelectedRow getCurrentRow() { return currentRow; }
}
