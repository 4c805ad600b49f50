// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.commonfield.Field;

/** A reference to a base data entity. */
public class BasedataField extends Field<BasedataField> {
    private String baseEntityId;
    private String displayProp;
    private boolean bizBasedata;
    private final List<RefProp> refProps = new ArrayList<>();

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
    public boolean isBizBasedata() { return bizBasedata; }
    public void setBizBasedata(boolean bizBasedata) { this.bizBasedata = bizBasedata; }
    public List<RefProp> getRefProps() { return refProps; }
}
