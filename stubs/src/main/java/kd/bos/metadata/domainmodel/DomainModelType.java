// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.domainmodel;

public class DomainModelType {
    public static String getVersion() { return "1.0"; }
}
