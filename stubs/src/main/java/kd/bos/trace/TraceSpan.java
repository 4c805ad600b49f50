// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.trace;

/** A span of the call trace; the stand-in keeps no trace. */
public class TraceSpan implements AutoCloseable {
    @Override
    public void close() { }
}
