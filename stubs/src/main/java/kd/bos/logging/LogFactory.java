// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) { return getLog(type.getName()); }

    public static Log getLog(String name) {
        return new Log() {
            private void err(String level, String msg, Throwable e) {
                System.err.println(level + " " + name + ": " + msg + (e == null ? "" : " (" + e + ")"));
                if (e != null && Boolean.getBoolean("standin.trace")) e.printStackTrace();
            }
            // This stub drops info and debug messages, unlike the platform's logger, which writes
            // them when its level allows.
            public void info(String msg) { }
            public void info(String msg, Object... args) { }
            public void debug(String msg) { }
            public void warn(String msg) { err("WARN", msg, null); }
            public void warn(String msg, Throwable e) { err("WARN", msg, e); }
            public void error(String msg) { err("ERROR", msg, null); }
            public void error(Throwable e) { err("ERROR", String.valueOf(e.getMessage()), e); }
            public void error(String msg, Throwable e) { err("ERROR", msg, e); }
            public void error(String msg, Object... args) { err("ERROR", msg, null); }
            public boolean isDebugEnabled() { return false; }
            public boolean isInfoEnabled() { return false; }
        };
    }
}
