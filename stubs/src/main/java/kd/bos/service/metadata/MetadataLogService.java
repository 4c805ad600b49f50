// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service.metadata;

/** The metadata change log. */
public interface MetadataLogService {
    /** Removes the log records older than half a year. */
    void cleanLog();
}
