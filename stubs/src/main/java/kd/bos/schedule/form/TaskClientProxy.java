// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import standin.Store;

/** The background tasks a user follows (objects "sch_clienttask" of the store) and the page showing each one's progress. */
public class TaskClientProxy {
    public static void setProgressPageId(String taskId, String pageId) {
        if (taskId != null) Store.get().putObject("sch_progresspage", taskId, pageId);
    }

    public static boolean isExistTask(String taskId) { return Store.get().findObject("sch_clienttask", taskId) != null; }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        Store.get().putObject("sch_clienttask", taskInfo == null ? null : taskInfo.getId(), jobFormInfo);
    }
}
