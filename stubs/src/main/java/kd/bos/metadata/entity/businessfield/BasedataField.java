// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.property.RefProp;

import kd.bos.metadata.entity.commonfield.Field;

/** A reference to base data: the id of the entity it points at. */
public class BasedataField extends Field<Object> implements IBasedataField {
    private String baseEntityId;

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }

    private String displayProp;
    private boolean bizBasedata;
    private final List<RefProp> refProps = new ArrayList<>();
    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
    public boolean isBizBasedata() { return bizBasedata; }
    public void setBizBasedata(boolean bizBasedata) { this.bizBasedata = bizBasedata; }
    public List<RefProp> getRefProps() { return refProps; }
    private java.util.Set<String> runtimeRefProps = new java.util.LinkedHashSet<>(java.util.List.of("number", "name"));
    /** The base data's properties read at runtime: number and name, and those the field names. */
    public java.util.Set<String> getRuntimeRefProps() { return runtimeRefProps; }
}
