// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

/** The ORM's cache of an entity's data objects; the stand-in reads the store each time, so there is nothing to evict. */
public class DataEntityCacheManager {
    private final IDataEntityType type;
    public DataEntityCacheManager(IDataEntityType type) { this.type = type; }
    public void removeByPrimaryKey(Object[] pks) { }
}
