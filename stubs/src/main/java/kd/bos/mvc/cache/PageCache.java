// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc.cache;

import java.util.Map;

/** The page cache of another page, by its page id: the same cache that page's view holds. */
public class PageCache implements kd.bos.form.IPageCache {
    public PageCache(String pageId) {
        values = standin.PageCache.of(pageId);
    }
    @Override public void put(String key, String value) { values.put(key, value); }

    @Override public String get(String key) { return values.get(key); }
    private final standin.PageCache values;
    @Override public void put(Map<String, String> all) { values.put(all); }
    @Override public void remove(String key) { values.remove(key); }
    @Override public Map<String, String> getAll() { return values.getAll(); }
    @Override public void saveChanges() { }
}
