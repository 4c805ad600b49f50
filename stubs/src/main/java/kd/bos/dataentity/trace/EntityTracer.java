// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.trace;

public class EntityTracer {
    public static EntityTraceSpan create(String type, String name) { return new EntityTraceSpan(type, name); }
}
