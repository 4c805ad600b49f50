// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A named lock, held in this process. */
public class DLock implements AutoCloseable {
    private static final Set<String> held = ConcurrentHashMap.newKeySet();
    private final String key;
    private boolean locked;

    private DLock(String key) { this.key = key; }

    public static DLock create(String key) { return new DLock(key); }

    public boolean tryLock(long waitMillis) {
        locked = held.add(key);
        return locked;
    }

    public void unlock() {
        if (locked) held.remove(key);
        locked = false;
    }

    @Override
    public void close() { unlock(); }
}
