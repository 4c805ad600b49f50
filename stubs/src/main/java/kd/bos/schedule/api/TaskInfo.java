// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.api;

/** A task's state: whether it ended and the data it returned (JSON). */
public class TaskInfo {
    private String id;
    private boolean taskEnd;
    private String data;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public boolean isTaskEnd() { return taskEnd; }
    public void setTaskEnd(boolean taskEnd) { this.taskEnd = taskEnd; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    private int progress;
    private String status;
    private String failureReason;
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getFailureReason() { return failureReason; }
    public void setFailureReason(String failureReason) { this.failureReason = failureReason; }
}
