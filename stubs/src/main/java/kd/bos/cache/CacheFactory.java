// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The temp file cache writes files under the directory of the system property
 * "standin.tempfiles" (default: java.io.tmpdir/standin-tempfiles) and answers their file: URLs.
 */
public class CacheFactory {
    /**
     * Hands out in-memory caches and a temp file cache on local disk; unlike the platform, whose
     * caches expire their entries, this stub ignores every timeout, size limit and HA policy
     * passed in, so values and files stay until removed.
     */
    private static final CacheFactory common = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() { return common; }

    public TempFileCache getTempFileCache() {
        return new TempFileCache() {
            public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
                try {
                    Path dir = Path.of(System.getProperty("standin.tempfiles", System.getProperty("java.io.tmpdir") + "/standin-tempfiles"));
                    Files.createDirectories(dir);
                    Path file = dir.resolve(name);
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                    return file.toUri().toString();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            public InputStream getInputStream(String url) {
                try {
                    return Files.newInputStream(Path.of(java.net.URI.create(url)));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    private final Map<String, DistributeSessionlessCache> caches = new LinkedHashMap<>();
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) { return caches.computeIfAbsent(region, k -> new DistributeSessionlessCache()); }
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) { return getDistributeSessionlessCache(region); }
    private final Map<String, LocalMemoryCache> localCaches = new LinkedHashMap<>();
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) { return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache()); }
}
