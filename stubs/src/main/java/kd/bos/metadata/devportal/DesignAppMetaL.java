// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.devportal;

/** An app metadata's texts in one language. */
public class DesignAppMetaL extends kd.bos.metadata.DesignMetaL {
}
