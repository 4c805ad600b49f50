// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private DynamicObjectCollection collection;
    public DynamicObjectCollection getCollection() { return collection; }
    public void setCollection(DynamicObjectCollection collection) { this.collection = collection; }
}
