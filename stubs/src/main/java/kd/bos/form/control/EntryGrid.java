// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.PackageDataEvent;

/** An entry's grid. */
public class EntryGrid extends AbstractGrid {
    protected final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) { packageDataListeners.add(listener); }
    public void setColumnProperty(String column, String property, Object value) { record("column " + column + "." + property, value); }
}
