// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The page of rows a list has read, before its cells are formatted. */
public class BeforePackageDataEvent extends EventObject {
    private final DynamicObjectCollection pageData;
    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) { super(source); this.pageData = pageData; }
    public DynamicObjectCollection getPageData() { return pageData; }
}
