// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel;

/** The base of the host's data models. */
public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds a row per row of the setter to the entry, with the setter's values (a data fill: no change events). */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getCount());
        beginInit();
        for (int r = 0; r < rows.length; r++) {
            for (int f = 0; f < setter.getFields().size(); f++) setValue(setter.getFields().get(f), setter.get(r, f), rows[r]);
        }
        endInit();
        return rows;
    }
    /** The rows of the entry. */
    public Object getEntityEntity(String entryKey) { return getEntryEntity(entryKey); }
}
