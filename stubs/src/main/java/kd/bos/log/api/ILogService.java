// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo info);
}
