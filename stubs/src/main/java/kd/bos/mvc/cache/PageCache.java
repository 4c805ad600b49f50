// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc.cache;

import kd.bos.form.IPageCache;

/** The page cache of another page, by its page id (the page open in the host). */
public class PageCache {
    private final IPageCache cache;

    public PageCache(String pageId) {
        standin.StandInView view = standin.Host.current() == null ? null : standin.Host.current().view(pageId);
        this.cache = view == null ? new standin.PageCache() : view.getPageCache();
    }
    public void put(String key, String value) { cache.put(key, value); }
    public String get(String key) { return cache.get(key); }
}
