// Stand-in for the platform host (not the real platform): a view's page cache.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();
    @Override public String get(String key) { return values.get(key); }
    @Override public void put(String key, String value) { values.put(key, value); }
    @Override public void put(Map<String, String> all) { values.putAll(all); }
    @Override public void remove(String key) { values.remove(key); }
    @Override public Map<String, String> getAll() { return values; }
    @Override public void saveChanges() { }

    private static final Map<String, PageCache> BY_PAGE = new java.util.concurrent.ConcurrentHashMap<>();
    /** The page cache of the page with the id (a new one for no id). */
    public static PageCache of(String pageId) { return pageId == null ? new PageCache() : BY_PAGE.computeIfAbsent(pageId, k -> new PageCache()); }
}
