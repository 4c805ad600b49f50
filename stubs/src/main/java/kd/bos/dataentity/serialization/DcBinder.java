// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.serialization;

/** How a serializer binds element names to types. */
public class DcBinder {
}
