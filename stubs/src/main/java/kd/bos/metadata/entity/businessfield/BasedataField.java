// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

/** A reference to base data: the id of the entity it points at. */
public class BasedataField extends Field<Object> {
    private String baseEntityId;

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
}
