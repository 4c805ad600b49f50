// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.executor;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;

/** Dispatches a job: the stand-in runs its task at once, keeps it by its id, and answers the id. */
public class JobClient {
    public static String dispatch(JobInfo job) {
        String id = job.getId() == null ? UUID.randomUUID().toString() : job.getId();
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), job.getParams());
            // the finished task, as its progress form follows it by id
            standin.Store.get().putObject("task", id, task);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("task " + job.getTaskClassname(), e);
        }
        return id;
    }
}
