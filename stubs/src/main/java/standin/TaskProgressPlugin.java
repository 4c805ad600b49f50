// Stand-in for the platform host (not the real platform): the host's progress page of a dispatched task.
package standin;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.executor.AbstractTask;

/**
 * The progress page of a task dispatched with JobClient (custom parameter "taskId"): when the task has
 * finished (the stand-in runs it at once), the page returns the task's data (JSON) to its opener and closes.
 */
public class TaskProgressPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        Object task = Store.get().findObject("task", getView().getFormShowParameter().getCustomParam("taskId"));
        if (task instanceof AbstractTask && ((AbstractTask) task).getProgress() >= 100) {
            getView().returnDataToParent(JSON.toJSONString(((AbstractTask) task).getCustomData()));
            getView().close();
        }
    }
}
