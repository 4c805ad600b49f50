// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.List;

/** An entry's grid. */
public class EntryGrid extends Control {
    public void hideOperateItems(String operationColumnKey, int row, List<String> operationKeys) {
        record("hideOperateItems row " + row + " " + operationColumnKey, operationKeys);
    }
}
