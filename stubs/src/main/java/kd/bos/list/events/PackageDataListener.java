// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
