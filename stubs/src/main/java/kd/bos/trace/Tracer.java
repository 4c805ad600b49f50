// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) { return new TraceSpan(); }
}
