// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.xdb.sharding.config;

public class ChildrenTableConfig extends ShardingConfig {
    private ShardingConfig parent;

    public ShardingConfig getParent() { return parent; }
    public void setParent(ShardingConfig parent) { this.parent = parent; }
}
