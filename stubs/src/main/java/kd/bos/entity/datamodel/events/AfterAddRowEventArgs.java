// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

/** Rows were added to an entry. */
public class AfterAddRowEventArgs {
    private final EntryProp entryProp;
    private final RowDataEntity[] rowDataEntities;
    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) { this.entryProp = entryProp; this.rowDataEntities = rowDataEntities; }
    public EntryProp getEntryProp() { return entryProp; }
    public RowDataEntity[] getRowDataEntities() { return rowDataEntities; }
}
