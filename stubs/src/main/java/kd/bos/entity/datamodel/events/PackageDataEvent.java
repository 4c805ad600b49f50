// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Packing a row's data for the client: the row and the cells shown without link. */
public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private final List<String> noLinkKey = new ArrayList<>();
    public PackageDataEvent(Object source, DynamicObject rowData) { super(source); this.rowData = rowData; }
    public DynamicObject getRowData() { return rowData; }
    public List<String> getNoLinkKey() { return noLinkKey; }
    private Object formatValue;
    /** The text the cell shows, when a plug-in sets one. */
    public Object getFormatValue() { return formatValue; }
    public void setFormatValue(Object formatValue) { this.formatValue = formatValue; }
    private boolean canSelectRow = true;
    public boolean isCanSelectRow() { return canSelectRow; }
    public void setCanSelectRow(boolean canSelectRow) { this.canSelectRow = canSelectRow; }
}
