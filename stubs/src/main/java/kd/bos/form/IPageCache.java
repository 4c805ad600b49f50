// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);
    void put(String key, String value);
    void put(Map<String, String> values);
    void remove(String key);
    Map<String, String> getAll();
    void saveChanges();
    default void batchRemove(java.util.List<String> keys) { for (String k : keys) remove(k); }
}
