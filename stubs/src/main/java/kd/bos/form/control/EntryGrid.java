// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

/** The grid of an entry. */
public class EntryGrid extends AbstractGrid {
    private final java.util.List<java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent>> packageDataListeners = new java.util.ArrayList<>();
    public void addPackageDataListener(java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent> listener) { packageDataListeners.add(listener); }
    private final java.util.List<kd.bos.form.control.events.EntryGridBindDataListener> dataBindListeners = new java.util.ArrayList<>();
    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) { dataBindListeners.add(listener); }
}
