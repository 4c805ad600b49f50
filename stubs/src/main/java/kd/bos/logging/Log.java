// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.logging;

public interface Log {
    void info(String msg);
    void info(String msg, Object... args);
    void debug(String msg);
    void warn(String msg);
    void warn(String msg, Throwable e);
    void error(String msg);
    void error(Throwable e);
    void error(String msg, Throwable e);
    void error(String msg, Object... args);
    boolean isDebugEnabled();
    boolean isInfoEnabled();
    default void warn(String msg, Object... args) { warn(msg + " " + java.util.Arrays.toString(args)); }
}
