// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

/** Whether a design's tables are sharded: the store setting "sharding" (none here by default). */
public class ShardingUtil {
    public static boolean isUseSharding(kd.bos.metadata.entity.EntityMetadata meta) {
        return Boolean.parseBoolean(standin.Store.get().setting("sharding", "false"));
    }
}
