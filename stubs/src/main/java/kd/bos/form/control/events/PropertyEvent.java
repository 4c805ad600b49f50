// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/** A designer's property event: the item, its meta type (formmeta/entitymeta), the property and the client's parameters. */
public class PropertyEvent extends EventObject {
    private final String itemId;
    private final String metaType;
    private final String propertName;
    private final Map<String, Object> param;

    public PropertyEvent(Object source, String itemId, String metaType, String propertName, Map<String, Object> param) {
        super(source);
        this.itemId = itemId;
        this.metaType = metaType;
        this.propertName = propertName;
        this.param = param == null ? new HashMap<>() : param;
    }

    public String getItemId() { return itemId; }
    public String getMetaType() { return metaType; }
    public String getPropertName() { return propertName; }
    public Map<String, Object> getParam() { return param; }
}
