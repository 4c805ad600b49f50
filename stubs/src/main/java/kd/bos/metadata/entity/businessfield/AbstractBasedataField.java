// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

import java.util.List;

import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.commonfield.Field;

/** The base of fields referencing base data: the referenced entity and the properties loaded with it. */
public class AbstractBasedataField extends Field<Object> {
    private final List<RefProp> refProps = new java.util.ArrayList<>();
    private String baseEntityId;
    public List<RefProp> getRefProps() { return refProps; }
    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String id) { this.baseEntityId = id; }
}
