// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc;
import standin.Store;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    public static SessionManager getCurrent() { return CURRENT; }
    public String get(String key) { return Store.get().setting("session." + key, null); }
    public void put(String key, String value) { Store.get().setSetting("session." + key, value); }
    /** An open view of the current session by page id. */
    public kd.bos.form.IFormView getView(String pageId) { return standin.Host.current() == null ? null : standin.Host.current().view(pageId); }
    /** The page cache of an open page. */
    public kd.bos.form.IPageCache getPageCache(String pageId) { standin.Host h = standin.Host.current(); kd.bos.form.IFormView v = h == null ? null : h.view(pageId); return v == null ? new standin.PageCache() : v.getPageCache(); }
    /** The open view with the page id (of the host running now), or null. */
    public kd.bos.form.IFormView getViewNoPlugin(String pageId) {
        standin.Host host = standin.Host.current();
        return host == null ? null : host.view(pageId);
    }
}
