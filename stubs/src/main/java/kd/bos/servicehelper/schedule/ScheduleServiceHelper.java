// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.schedule;

import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import standin.Store;

/**
 * The scheduler: a dispatched job's task runs at once in the caller's context; its state (progress,
 * status, the data it returned, the failure) is kept in the store (objects "sch_task") under the task id.
 */
public class ScheduleServiceHelper {
    public static String dispatch(JobInfo job) {
        String taskId = job.getId() == null ? UUID.randomUUID().toString().replace("-", "") : job.getId();
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        info.setStatus("RUNNING");
        Store.get().putObject("sch_task", taskId, info);
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), job.getParams());
            info.setProgress(100);
            info.setStatus("COMPLETED");
            info.setData(JSON.toJSONString(task.getCustomData()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            info.setStatus("FAILED");
            info.setFailureReason(String.valueOf(e.getMessage()));
        }
        info.setTaskEnd(true);
        return taskId;
    }

    public static TaskInfo queryTask(String taskId) { return (TaskInfo) Store.get().findObject("sch_task", taskId); }
}
