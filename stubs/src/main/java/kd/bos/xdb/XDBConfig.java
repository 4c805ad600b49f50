// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfig;

/** Sharding configuration; no table is sharded in the stand-in. */
public class XDBConfig {
    public static ShardingConfigProvider getShardingConfigProvider() { return table -> null; }

    public interface ShardingConfigProvider {
        ShardingConfig getConfig(String table);
    }
}
