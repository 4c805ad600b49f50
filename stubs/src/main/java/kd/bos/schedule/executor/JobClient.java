// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.executor;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;

/** Dispatches a job: the stand-in runs its task at once and answers the task id. */
public class JobClient {
    public static String dispatch(JobInfo job) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), job.getParams());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("task " + job.getTaskClassname(), e);
        }
        return job.getId() == null ? UUID.randomUUID().toString() : job.getId();
    }
}
