// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.domainmodel;

public class DomainModelType {
    public static String getVersion() { return "1.0"; }
    private final String id;

    public DomainModelType(String id) { this.id = id; }

    public static DomainModelType getDomainModelType(String id) { return new DomainModelType(id); }
    public static DomainModelType getDomainModelType(String id, boolean loadFromCache) { return new DomainModelType(id); }

    public String getId() { return id; }
    public String getName() { return id; }
}
