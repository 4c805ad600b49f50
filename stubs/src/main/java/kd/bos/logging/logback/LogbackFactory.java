// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.logging.logback;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** The log factory: the stand-in's logs. */
public class LogbackFactory {
    public static Log getLog(Class<?> type) { return LogFactory.getLog(type); }
}
