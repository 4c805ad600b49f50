/*
 * Runs a progress dialog for a page import that executes as a realtime scheduled job. On the first
 * progress-bar tick it builds and dispatches the job. Each later tick polls the task through
 * ScheduleServiceHelper and shows its progress, capped at 99 until the result is handled on a
 * second tick after the task ends. The start flag, finish flag, task id and serialized job form
 * info live in the page cache, while the cancel flag lives in the app cache, where click,
 * beforeClosed, confirmCallBack and dispatchTask all read it. beforeClosed turns a close into a
 * prompt to abort or to move the job to the background, and closeForm sets canClose so its own
 * close passes through.
 */
package kd.bos.devportal.page.plugin;

import java.security.SecureRandom;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * @Description pageImportPlan 插件，页面导入进度插件
 **/
public class PageImportPlanPlugin extends AbstractFormPlugin implements ProgresssListener {

    private final static String PROGRESSBARAP = "progressbarap";
    private final static String BTN_CANCEL = "btncancel";

    /**
     * Page-cache key recording that the first progress tick has run, so the job is dispatched at
     * most once from onProgress.
     */
    private final static String CACHEKEY_ISSTART = "isstart";

    private static final String CUSTPARAM_ENTITYNAME = "entityname";

    /**
     * Custom-parameter keys that buildJobFormInfo copies into the job params for PageImportTask.
     */
    private static final String URLARR = "urlarr";
    private static final String BIZAPPID = "bizappid";
    private static final String BIZUNITID = "bizunitid";
    private static final String PARENTPAGEID = "parentpageid";

    /**
     * Page-cache flag set on the first tick that sees the task ended; the result is only acted on
     * from the following tick.
     */
    private final static String CACHEKEY_ISFINISHED = "isfinished";

    /**
     * Read from custom params first, as the task id is, and otherwise from the page cache.
     */
    private final static String CACHEKEY_JOBFORMINFO = "page_import_jobforminfo";

    private final static String CACHEKEY_TASKID = "page_import_taskid";

    /**
     * Cancel flag kept in the app cache, not the page cache; the cancel button sets it, and
     * confirmCallBack or dispatchTask removes it.
     */
    private final static String PAGE_IMPORT_IS_CANCEL = "PAGE_IMPORT_IS_CANCEL";

    /**
     * Resource project name passed to every ResManager.loadKDString lookup here.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    /**
     * 是否可以关闭页面，如果任务异步执行，则可以关闭，无需弹框
     */
    private boolean canClose = false;
    private static final Log LOG = LogFactory.getLog(PageImportPlanPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressbar = this.getControl(PROGRESSBARAP);
        progressbar.addProgressListener(this);
        this.addClickListeners(BTN_CANCEL);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        // Starting the bar makes the control begin its progress callbacks into onProgress.
        bar.start();

        String taskId = getTaskId();
        // A task id can already exist here when it comes in through custom params; the bar then
        // resumes from the task's progress, held below 100 as in onProgress.
        if (StringUtils.isNotBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            if (progress >= 100) {
                progress = 99;
            }
            bar.setPercent(progress);
        }

    }

    @Override
    public void onProgress(ProgressEvent e) {
        try {
            String taskId = getTaskId();
            // isStart is read before setStart, so only the very first tick sees false.
            boolean isStart = isStart();
            setStart();
            if (!isStart && StringUtils.isBlank(taskId)) {
                dispatchTask();
                // 特殊处理，起步为 0~50% 之间的随机进度
                double n = new SecureRandom().nextDouble();
                // nextDouble lies in [0,1), so the shown value is 0 to 49; for example n = 0.63
                // gives 31.
                e.setProgress((int) (50 * n));
                return;
            } else if (StringUtils.isBlank(taskId)) {
                return;
            }
            // 任务开始了
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (taskInfo.isTaskEnd()) {
                // 任务结束了
                // 二次确认任务成功
                boolean isFinished = isFinished();
                setFinished();
                if (!isFinished) {
                    // 第一次只更新进度条
                    e.setProgress(99);
                    return;
                }

                IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                String taskInfoData = taskInfo.getData();
                if(taskInfoData != null){
                    Map<String, Object> data = SerializationUtils.fromJsonString(taskInfoData, Map.class);
                    // A FAILED task shows its failure reason in this dialog and stops the bar, but
                    // it does not close the form or clear the task id.
                    if(StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())){
                        this.getView().showErrMessage(taskInfo.getFailureReason(), "");
                        stopBar();
                        return;
                    }

                    // The task data carries "success" as a string; only a value parseBoolean reads
                    // as true returns the map to the parent and fills the bar.
                    if(Boolean.parseBoolean((String) data.get("success"))){
                        this.getView().returnDataToParent(data);
                        e.setProgress(100);
                    }else {
                        // 导入失败提交错误信息
                        parentView.showErrMessage("" + data.get("error"), "");
                        // The error was set on the parent view, so its pending actions are sent
                        // along with this view's response.
                        getView().sendFormAction(parentView);
                    }
                }
                // Reached after success, after a reported error, or when the task produced no
                // data.
                stopBar();
                closeForm();
                // 二次成功，结束
                this.getCurrentAppCache().remove(CACHEKEY_TASKID);
            } else {
                // While the task runs, a reported 100 is shown as 99, so a full bar only follows a
                // handled success.
                int progress = taskInfo.getProgress();
                if (progress >= 100) {
                    progress = 99;
                }
                e.setProgress(progress);
            }
        } catch (Exception exception) {
            // Any exception while polling stops the bar, reports the message on the parent view,
            // logs it and closes the dialog.
            stopBar();
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            parentView.showErrMessage(String.format(ResManager.loadKDString("报错信息: %s","PageImportPlanPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]), exception.getMessage()), "");
            LOG.error(exception);
            getView().sendFormAction(parentView);
            closeForm();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // The cancel flag is set before close so that beforeClosed sees it and asks for
        // confirmation instead of closing directly.
        if (BTN_CANCEL.equals(c.getKey())) {
            // 关闭窗口
            this.getCurrentAppCache().put(PAGE_IMPORT_IS_CANCEL, "true");
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String isStop = this.getCurrentAppCache().get(PAGE_IMPORT_IS_CANCEL, String.class);
        // Before the task starts, closing is cancelled unless closeForm allowed it. Only a close
        // from the cancel button asks for confirmation.
        if (!canClose && !isStart()) {
            if (Boolean.parseBoolean(isStop)) {
                this.getView().showConfirm(ResManager.loadKDString("您确认要终止页面导入？","PageImportPlanPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_UNSTART", this));

                e.setCancel(true);
                return;
            }
            e.setCancel(true);
            return;
        }
        // 如果没有完成，则询问异步执行
        if (!canClose && !this.isFinished()) {
            if(StringUtils.isNotBlank(getTaskId())) {
                // 如果是人为关闭，则提示关闭
                if (Boolean.parseBoolean(isStop)) {
                    this.getView().showConfirm(ResManager.loadKDString("您确认要终止页面导入？","PageImportPlanPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_START", this));
                    // The bar is paused while the prompt is open; confirmCallBack restarts it if
                    // the user declines.
                    stopBar();
                    e.setCancel(true);
                    return;
                }
                // 提示是否后台执行
                this.getView().showConfirm(ResManager.loadKDString("您确认要把页面导入转为后台执行？","PageImportPlanPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED", this));
                stopBar();
                e.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // CLOSE_START aborts a dispatched task, CLOSE_UNSTART handles a close before start, and
        // any other callback id is the background prompt.
        if ("CLOSE_START".equals(messageBoxClosedEvent.getCallBackId())) {
            // 取消操作的确认
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 停止进度条
                ProgressBar bar = getControl(PROGRESSBARAP);
                bar.stop();
                // 关闭当前页面
                closeForm();
            } else {
                // 启动进度条
                ProgressBar bar = getControl(PROGRESSBARAP);
                bar.start();
            }
        } else if ("CLOSE_UNSTART".equals(messageBoxClosedEvent.getCallBackId())) {
            // 任务未启动提示
            // 取消操作的确认
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 停止进度条
                ProgressBar bar = getControl(PROGRESSBARAP);
                bar.stop();
                // 关闭当前页面
                closeForm();
            } else {
                // 执行任务
                dispatchTask();
            }
        } else {
            // 后台执行的确认
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Closes the dialog and leaves the task running, handing its monitoring to
                // TaskClientProxy.
                toBackground();
            } else {
                // 启动进度条
                ProgressBar bar = getControl(PROGRESSBARAP);
                bar.start();
            }
        }
        // 清理标记
        this.getCurrentAppCache().remove(PAGE_IMPORT_IS_CANCEL);
    }

    /**
     * Custom params take precedence over the page cache. A key present there with a null value
     * yields null without falling back to the page cache.
     */
    private String getTaskId() {
        // 先从传递参数获取（异步返回的情况），再从本地缓存中取出（开始异步过程的时候）
        if (getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_TASKID)) {
            return (String) getView().getFormShowParameter().getCustomParam(CACHEKEY_TASKID);
        }
        return getPageCache().get(CACHEKEY_TASKID);
    }

    /**
     * A missing or blank value counts as not started; otherwise Boolean.parseBoolean decides.
     */
    private boolean isStart() {
        String start = this.getPageCache().get(CACHEKEY_ISSTART);
        if (StringUtils.isBlank(start)) {
            return false;
        }
        return Boolean.parseBoolean(start);
    }

    private void setStart() {
        this.getPageCache().put(CACHEKEY_ISSTART, String.valueOf(true));
    }

    private void dispatchTask() {
        JobFormInfo jobFormInfo = buildJobFormInfo();
        // 启动任务之前校验是否已经取消任务执行
        String isStop = this.getCurrentAppCache().get(PAGE_IMPORT_IS_CANCEL, String.class);
        // If cancel was flagged before dispatch, the flag is cleared and no task id is stored, so
        // later ticks return early.
        if (Boolean.parseBoolean(isStop)) {
            this.getCurrentAppCache().remove(PAGE_IMPORT_IS_CANCEL);
            return;
        }
        // Task id and job info go into the page cache so later ticks, beforeClosed and
        // toBackground can find them.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        putTaskId(taskId);
        putJobFormInfo(jobFormInfo);
    }

    /**
     * Builds a realtime job for PageImportTask that runs as the current user and in the current
     * language. Its params carry the parent page id plus the app, unit and URL custom params, and
     * the form info holds the page ids and timeout.
     */
    private JobFormInfo buildJobFormInfo() {
        JobInfo jobInfo = new JobInfo();
        FormShowParameter fs = this.getView().getFormShowParameter();
        jobInfo.setName(String.format(ResManager.loadKDString("导入 - %s","PageImportPlanPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]), getEntityName()));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(fs.getServiceAppId());
        jobInfo.setTaskClassname(PageImportTask.class.getName());

        Map<String, Object> params = new HashMap<>(3);
        params.put(PARENTPAGEID, fs.getParentPageId());
        params.put(BIZAPPID, fs.getCustomParam(BIZAPPID));
        params.put(BIZUNITID, fs.getCustomParam(BIZUNITID));
        params.put(URLARR, fs.getCustomParam(URLARR));

        jobInfo.setParams(params);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(fs.getParentPageId());
        jobFormInfo.setRootPageId(fs.getRootPageId());
        jobFormInfo.setTimeout(this.getImportTimeout());
        // Every custom param of this form is also copied into the form-info params, including
        // entityname and any passed task id.
        jobFormInfo.getParams().putAll(fs.getCustomParams());

        return jobFormInfo;
    }

    /**
     * A missing entity name becomes empty, so the job name never contains the text "null".
     */
    private String getEntityName() {
        String name = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNAME);
        if (name == null) {
            name = "";
        }
        return name;
    }

    /**
     * 60 * 30 = 1800, handed to JobFormInfo.setTimeout.
     */
    private int getImportTimeout() {
        // 30min
        return 60 * 30;
    }

    /**
     * The app cache is looked up by the form's app id, not by this page, which is why the cancel
     * flag is stored there.
     */
    private IAppCache getCurrentAppCache() {
        return AppCache.get(this.getView().getFormShowParameter().getFormConfig().getAppId());
    }

    private void putTaskId(String taskId) {
        this.getPageCache().put(CACHEKEY_TASKID, taskId);
    }

    /**
     * Passing null removes the key, after which getJobFormInfo returns null.
     */
    private void putJobFormInfo(JobFormInfo jobFormInfo) {
        if (jobFormInfo == null) {
            this.getPageCache().remove(CACHEKEY_JOBFORMINFO);
        } else {
            String str = SerializationUtils.toJsonString(jobFormInfo);
            this.getPageCache().put(CACHEKEY_JOBFORMINFO, str);
        }
    }

    /**
     * Same rule as isStart: blank means false.
     */
    private boolean isFinished() {
        String finished = this.getPageCache().get(CACHEKEY_ISFINISHED);
        if (StringUtils.isBlank(finished)) {
            return false;
        }
        return Boolean.parseBoolean(finished);
    }

    private void setFinished() {
        this.getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(true));
    }

    private void stopBar() {
        ProgressBar bar = (ProgressBar) getView().getControl(PROGRESSBARAP);
        bar.stop();
    }

    /**
     * 关闭当前页面
     */
    private void closeForm() {
        // canClose is set before closing, so beforeClosed lets this close through without
        // prompting.
        canClose = true;
        TaskClientProxy.setProgressPageId(getTaskId(), "");
        getView().close();
    }

    private void toBackground() {
        // 关闭进度页面，任务转入后台继续执行
        closeForm();
        String taskId = getTaskId();
        if (StringUtils.isBlank(taskId)) {
            return;
        }

        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);

        // The task is registered and monitored only when TaskClientProxy does not already track
        // it. The subscriber is started even when no job form info was found.
        if (!TaskClientProxy.isExistTask(taskId)) {
            JobFormInfo jobFormInfo = getJobFormInfo();
            if (jobFormInfo != null) {
                TaskClientProxy.addTask(getView(), jobFormInfo, taskInfo);
            }
            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
            ThreadPools.executeOnce("task-background-monitor", subscriber);
        }
    }

    /**
     * Uses the same lookup order as getTaskId, then deserializes the JSON; blank yields null.
     */
    private JobFormInfo getJobFormInfo() {
        String str = null;
        if (getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_JOBFORMINFO)) {
            str = (String) getView().getFormShowParameter().getCustomParam(CACHEKEY_JOBFORMINFO);
        } else {
            str = getPageCache().get(CACHEKEY_JOBFORMINFO);
        }
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return SerializationUtils.fromJsonString(str, JobFormInfo.class);
    }
}
