// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

/** The cache of an entity's data; the stand-in does not cache, so removing is a no-op. */
public class DataEntityCacheManager {
    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) { this.type = type; }

    public void removeByFilterDt() { }
    public void removeByPrimaryKey(Object[] pks) { }
}
