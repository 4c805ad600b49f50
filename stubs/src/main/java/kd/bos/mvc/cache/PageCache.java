// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc.cache;

import java.util.Map;

import kd.bos.form.IPageCache;

/** The page cache of the page with an id: the same values that the view of that page holds. */
public class PageCache implements IPageCache {
    private final IPageCache values;
    public PageCache(String pageId) { values = standin.PageCache.of(pageId); }
    @Override public String get(String key) { return values.get(key); }
    @Override public void put(String key, String value) { values.put(key, value); }
    @Override public void put(Map<String, String> all) { values.put(all); }
    @Override public void remove(String key) { values.remove(key); }
    @Override public Map<String, String> getAll() { return values.getAll(); }
    @Override public void saveChanges() { }
}
