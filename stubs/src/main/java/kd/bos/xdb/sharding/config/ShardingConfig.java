// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.xdb.sharding.config;

import java.util.HashSet;
import java.util.Set;

/** The sharding of a table: its sharding fields and indexed names. */
public class ShardingConfig {
    private boolean enabled;
    private String[] shardingFields = new String[0];
    private final Options options = new Options();

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String[] getShardingFields() { return shardingFields; }
    public void setShardingFields(String[] fields) { this.shardingFields = fields; }
    public Options getOptions() { return options; }

    public static class Options {
        private final Set<String> indexNameSet = new HashSet<>();
        public Set<String> getIndexNameSet() { return indexNameSet; }
    }
}
