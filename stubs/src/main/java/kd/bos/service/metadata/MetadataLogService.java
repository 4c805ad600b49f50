// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service.metadata;

/** The metadata change log. */
public interface MetadataLogService {
    /** Removes the log records older than half a year. */
    void cleanLog();
    /** Logs a version of a form's design: who, when, which kind of change, and the design as its deploy file. */
    void addMetaLog(String formId, String formNumber, int logType, long fid, int metaType);
    /** Logs a change of a form's metadata with its content. */
    void addMetaLog(String formId, String number, Object content, int type, long logId, int metaType);
    /** Logs a change of an app's metadata. */
    void addAppMetaLog(String appId, int type, long logId, int metaType);
    /** Logs a change of a form's metadata. */
    void addMetaLog(String formId, String formNumber, String logType, long logId, String metaType);
    /** Logs a change of an app's metadata. */
    void addAppMetaLog(String appId, String logType, long logId, String metaType);
    /** A log record whose metadata kind is given as MetaType's value text. */
    default void addMetaLog(String formId, String formNumber, int logType, long logId, String metaType) {
        addMetaLog(formId, formNumber, logType, logId, Integer.parseInt(metaType));
    }
    default void addMetaLog(String formId, String formNumber, Object content, String logType, long logId, String metaType) {
        addMetaLog(formId, formNumber, logType, logId, metaType);
    }
}
