// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    String saveAsUrl(String name, InputStream in, int timeoutSeconds);
    InputStream getInputStream(String url);
    default String saveAsUrl(String name, byte[] data, int timeoutSeconds) { return saveAsUrl(name, new java.io.ByteArrayInputStream(data), timeoutSeconds); }
}
