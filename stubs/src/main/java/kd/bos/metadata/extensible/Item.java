// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.extensible;

import java.util.ArrayList;
import java.util.List;

/** An element (field, rule, operation, ...) with the extension locks of its properties. */
public class Item {
    private String id;
    private List<Prop> props = new ArrayList<>();
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public List<Prop> getProps() { return props; }
    public void setProps(List<Prop> props) { this.props = props; }

    /** The name of the property's lock; a property without one (none set, or set back to defaults) reads as defaults. */
    public String getPropExtLockType(String propId) {
        if (props != null) for (Prop p : props) if (p.getId() != null && p.getId().equals(propId)) return p.getLockType() == null ? null : p.getLockType().name();
        return ExtLockTypeEnum.defaults.name();
    }
}
