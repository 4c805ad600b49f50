// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPools {
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, maxSize), r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        return new ThreadPool() {
            public Future<?> submit(Runnable task) { return executor.submit(task); }
            public void execute(Runnable task) { executor.execute(task); }
        };
    }

    /** Runs the task now, in the caller's request context. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) { task.run(); }
    public static ExecutorService newCachedExecutorService(String name, int core, int max) {
        return Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; });
    }
    /** Runs the task now (the stand-in has no background threads for it). */
    public static void executeOnce(String name, Runnable task) { task.run(); }
}
