// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
    public static ExecutorService newCachedExecutorService(String name, int core, int max) {
        return Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; });
    }
}
