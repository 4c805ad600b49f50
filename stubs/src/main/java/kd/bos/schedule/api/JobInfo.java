// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/** A job to run: its task class and parameters. */
public class JobInfo {
    private String id;
    private String name;
    private String appId;
    private JobType jobType;
    private String taskClassname;
    private Lang runByLang;
    private Map<String, Object> params = new HashMap<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public JobType getJobType() { return jobType; }
    public void setJobType(JobType jobType) { this.jobType = jobType; }
    public String getTaskClassname() { return taskClassname; }
    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }
    public Lang getRunByLang() { return runByLang; }
    public void setRunByLang(Lang runByLang) { this.runByLang = runByLang; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
    private int timeout;

    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    private long runByUserId;
    public long getRunByUserId() { return runByUserId; }
    public void setRunByUserId(long runByUserId) { this.runByUserId = runByUserId; }
}
