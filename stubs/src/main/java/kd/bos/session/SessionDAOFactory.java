// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One SessionDAO per session id. */
public class SessionDAOFactory {
    private static final Map<String, SessionDAO> SESSIONS = new ConcurrentHashMap<>();
    public static SessionDAO getSessionDAO(String sessionId) {
        return SESSIONS.computeIfAbsent(String.valueOf(sessionId), k -> new SessionDAO());
    }
}
