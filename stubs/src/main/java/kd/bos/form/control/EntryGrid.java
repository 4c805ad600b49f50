// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;
import java.util.List;

/** The grid of an entry. */
public class EntryGrid extends AbstractGrid {
    private final java.util.List<java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent>> packageDataListeners = new java.util.ArrayList<>();
    public void addPackageDataListener(java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent> listener) { packageDataListeners.add(listener); }
    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) { record("cellStyle", styles); }

    public void hideOperateItems(String operationColumnKey, int row, List<String> operationKeys) {
        record("hideOperateItems row " + row + " " + operationColumnKey, operationKeys);
    }
}
