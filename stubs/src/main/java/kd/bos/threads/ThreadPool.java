// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.threads;

import java.util.concurrent.Future;

public interface ThreadPool {
    Future<?> submit(Runnable task);
    void execute(Runnable task);

    /** Runs the task in the given request context (the stand-in has one context). */
    default void execute(Runnable task, kd.bos.context.RequestContext context) { execute(task); }
}
