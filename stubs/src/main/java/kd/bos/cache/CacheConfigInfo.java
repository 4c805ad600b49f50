// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.cache;

/** The settings of a local memory cache. */
public class CacheConfigInfo {
    private int timeout;
    private int maxItemSize;
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public int getMaxItemSize() { return maxItemSize; }
    public void setMaxItemSize(int maxItemSize) { this.maxItemSize = maxItemSize; }
}
