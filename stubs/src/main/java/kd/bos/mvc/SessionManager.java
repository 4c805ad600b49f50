// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import standin.Store;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    public static SessionManager getCurrent() { return CURRENT; }
    public String get(String key) { return Store.get().setting("session." + key, null); }
    public void put(String key, String value) { Store.get().setSetting("session." + key, value); }

    public IFormView getView(String pageId) { return standin.Host.last() == null ? null : standin.Host.last().view(pageId); }
    public IFormView getViewNoPlugin(String pageId) { return getView(pageId); }
    /** The page cache of the open view; an empty one when the page is not open. */
    public IPageCache getPageCache(String pageId) {
        IFormView v = getView(pageId);
        return v == null ? new standin.PageCache() : v.getPageCache();
    }
}
