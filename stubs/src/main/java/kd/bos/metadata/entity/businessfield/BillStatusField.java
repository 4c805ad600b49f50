// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.businessfield.billstatusfield.StatusItem;
import kd.bos.metadata.entity.commonfield.Field;

/** A bill status field: its status values. */
public class BillStatusField extends Field<Object> {
    private List<StatusItem> statusItems = new ArrayList<>();

    public List<StatusItem> getStatusItems() { return statusItems; }
    public void setStatusItems(List<StatusItem> statusItems) { this.statusItems = statusItems; }
}
