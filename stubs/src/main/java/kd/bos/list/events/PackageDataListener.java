// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

/** Hears the rows a list packs for the client; it is also a consumer of them, so either form can be added. */
public interface PackageDataListener extends java.util.function.Consumer<PackageDataEvent> {
    void packageData(PackageDataEvent e);
    @Override default void accept(PackageDataEvent e) { packageData(e); }
}
