// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.utils;

import kd.bos.logging.LogFactory;

/** Logs an exception with a message. */
public class LogPrintUtil {
    public static void printExceptionMessage(Throwable e, String message) {
        LogFactory.getLog(LogPrintUtil.class).error(message + ": " + e);
    }
}
