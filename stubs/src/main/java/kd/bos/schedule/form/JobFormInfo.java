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
}
