// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc.cache;

import java.util.Map;

import standin.Store;
import kd.bos.form.IPageCache;

/** The server-side cache of a page by its id (objects "pagecache" of the store), as another request reads it. */
public class PageCache implements kd.bos.form.IPageCache {
    private final standin.PageCache values;

    public PageCache(String pageId) {
        Object cache = Store.get().findObject("pagecache", pageId);
        if (cache == null) {
            cache = new standin.PageCache();
            Store.get().putObject("pagecache", pageId, cache);
        }
        values = (standin.PageCache) cache;
    }

    @Override public String get(String key) { return values.get(key); }
    @Override public void put(String key, String value) { values.put(key, value); }
    @Override public void put(Map<String, String> all) { values.put(all); }
    @Override public void remove(String key) { values.remove(key); }
    @Override public Map<String, String> getAll() { return values.getAll(); }
    @Override public void saveChanges() { }
}
