// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import standin.StandInView;

/**
 * Runs a job as the progress form does: the stand-in runs its task at once; when it ends, the progress
 * form closes and the caller's close callback gets {"taskinfo": the task's state as JSON}.
 */
public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        dispatch(info.getJobInfo(), view, info.getCloseCallBack());
    }

    public static void dispatch(JobInfo job, IFormView view, CloseCallBack closeCallBack) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("task " + job.getTaskClassname(), e);
        }
        if (view instanceof StandInView) ((StandInView) view).record("job " + job.getName() + " runs " + job.getTaskClassname());
        task.execute(RequestContext.get(), job.getParams());
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(job.getId());
        taskInfo.setTaskEnd(true);
        taskInfo.setData(JSON.toJSONString(task.getCustomData()));
        if (view instanceof StandInView) ((StandInView) view).record("job " + job.getName() + " ended: " + taskInfo.getData());
        if (closeCallBack == null || !(view instanceof StandInView)) return;
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", JSON.toJSONString(taskInfo));
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, closeCallBack.getActionId(), returnData);
        for (IFormPlugin p : ((StandInView) view).plugins()) {
            if (p.getClass().getName().equals(closeCallBack.getClassName())) p.closedCallBack(e);
        }
    }
}
