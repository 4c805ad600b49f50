// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.cache;

/** How a distributed cache keeps its values available (the stand-in's cache is in memory). */
public class DistributeCacheHAPolicy {
    private final boolean enableHA;
    private final boolean syncWrite;
    public DistributeCacheHAPolicy(boolean enableHA, boolean syncWrite) { this.enableHA = enableHA; this.syncWrite = syncWrite; }
    public boolean isEnableHA() { return enableHA; }
    public boolean isSyncWrite() { return syncWrite; }
}
