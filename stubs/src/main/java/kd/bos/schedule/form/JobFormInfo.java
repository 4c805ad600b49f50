// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/** A job shown in the progress form. */
public class JobFormInfo {
    private final JobInfo jobInfo;
    private CloseCallBack closeCallBack;
    private boolean canBackground;

    public JobFormInfo(JobInfo jobInfo) { this.jobInfo = jobInfo; }

    public JobInfo getJobInfo() { return jobInfo; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public boolean isCanBackground() { return canBackground; }
    public void setCanBackground(boolean canBackground) { this.canBackground = canBackground; }
    private String parentPageId;
    private String rootPageId;
    private int timeout;
    private java.util.Map<String, Object> params = new java.util.HashMap<>();
    public JobFormInfo() { this(new JobInfo()); }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    public String getRootPageId() { return rootPageId; }
    public void setRootPageId(String rootPageId) { this.rootPageId = rootPageId; }
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public java.util.Map<String, Object> getParams() { return params; }
    public void setParams(java.util.Map<String, Object> params) { this.params = params; }
}
