// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import standin.Store;

/** Follows a task run in the background: when it ended, its result is kept as a message to the user (objects "sch_taskmessage"). */
public class BackgroundTaskSubscriber implements Runnable {
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext ctx, JobFormInfo jobFormInfo, String taskId) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    public void run() {
        kd.bos.schedule.api.TaskInfo info = ScheduleServiceHelper.queryTask(taskId);
        if (info != null && info.isTaskEnd()) Store.get().putObject("sch_taskmessage", taskId, info.getData());
    }
}
