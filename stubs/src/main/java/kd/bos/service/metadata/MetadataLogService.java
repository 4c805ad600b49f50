// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service.metadata;

/** The metadata change log. */
public interface MetadataLogService {
    /** Removes the log records older than half a year. */
    void cleanLog();
    /** Logs a change of a form's metadata. */
    void addMetaLog(String formId, String formNumber, String logType, long logId, String metaType);
    /** Logs a change of an app's metadata. */
    void addAppMetaLog(String appId, String logType, long logId, String metaType);
}
