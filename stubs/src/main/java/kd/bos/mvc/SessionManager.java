// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc;
import standin.Store;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    public static SessionManager getCurrent() { return CURRENT; }
    public String get(String key) { return Store.get().setting("session." + key, null); }
    public void put(String key, String value) { Store.get().setSetting("session." + key, value); }
    /** The open view with the page id (of the host running now), or null. */
    public kd.bos.form.IFormView getViewNoPlugin(String pageId) {
        standin.Host host = standin.Host.current();
        return host == null ? null : host.view(pageId);
    }
}
