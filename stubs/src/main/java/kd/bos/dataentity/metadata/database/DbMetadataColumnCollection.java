// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

import kd.bos.dataentity.RefObject;

public class DbMetadataColumnCollection extends ArrayList<DbMetadataColumn> {
    /** True when a column of that name exists; the column is put into the holder. */
    public boolean TryGetValue(String name, RefObject<DbMetadataColumn> holder) {
        for (DbMetadataColumn c : this) {
            if (c.getName().equalsIgnoreCase(name)) {
                if (holder != null) holder.setValue(c);
                return true;
            }
        }
        return false;
    }
}
