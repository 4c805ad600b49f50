// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();
    private final Map<String, DistributeSessionlessCache> caches = new LinkedHashMap<>();
    public static CacheFactory getCommonCacheFactory() { return COMMON; }
    public TempFileCache getTempFileCache() { return tempFileCache; }
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) { return caches.computeIfAbsent(region, k -> new DistributeSessionlessCache()); }
}
