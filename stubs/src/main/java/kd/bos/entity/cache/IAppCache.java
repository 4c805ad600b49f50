// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.cache;

/** An application-wide cache: values under a key. */
public interface IAppCache {
    void put(String key, Object value);
    <T> T get(String key, Class<T> type);
    void remove(String key);
}
