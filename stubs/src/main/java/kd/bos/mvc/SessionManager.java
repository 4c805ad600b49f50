// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc;
import standin.Store;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    public static SessionManager getCurrent() { return CURRENT; }
    public String get(String key) { return Store.get().setting("session." + key, null); }
    public void put(String key, String value) { Store.get().setSetting("session." + key, value); }
    /** An open form of the session by page id. */
    public kd.bos.form.IFormView getView(String pageId) { return standin.Host.last() == null ? null : standin.Host.last().view(pageId); }
    public kd.bos.form.IFormView getViewNoPlugin(String pageId) { return getView(pageId); }
}
