// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.domainmodel;

public class DomainModelTypeFactory {
    public static DomainModelType getDomainModelType(String id, boolean loadFromCache) { return DomainModelType.getDomainModelType(id, loadFromCache); }
}
