// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.domainmodel;

/** A model type of forms (DynamicFormModel, BillFormModel, ...): it names which element types its metadata may hold. */
public class DomainModelType {
    private final String id;

    public DomainModelType(String id) { this.id = id; }

    public static DomainModelType getDomainModelType(String id) { return new DomainModelType(id); }
    public static DomainModelType getDomainModelType(String id, boolean loadFromCache) { return new DomainModelType(id); }

    public String getId() { return id; }
    public String getName() { return id; }
    /** The version of the design model format. */
    public static String getVersion() { return "1.0"; }
}
