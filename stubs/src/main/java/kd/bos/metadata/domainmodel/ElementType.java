// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** A kind of element of a model type (a field, a container ...): its id, name, package and properties. */
public class ElementType {
    private String id;
    private LocaleString name;
    private String packageName;
    private final List<Property> properties = new ArrayList<>();

    @SimplePropertyAttribute(name = "Id")
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    @SimplePropertyAttribute(name = "Name")
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    @SimplePropertyAttribute(name = "PackageName")
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    @CollectionPropertyAttribute(name = "Properties", collectionItemPropertyType = Property.class)
    public List<Property> getProperties() { return properties; }
    /** The full class name of the element (package and id). */
    public String getClassName() { return packageName == null ? id : packageName + "." + id; }
    /**
     * The data entity type of the element's class: its designer properties, simple values as simple properties,
     * collections and complex values as plain ones.
     */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDataEntityType() {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(id);
        try {
            for (standin.Beans.Prop p : standin.Beans.props(Class.forName(getClassName()))) {
                type.registerSimpleProperty(p.kind == 0 ? new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(p.name, p.getter.getReturnType())
                    : new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(p.name, p.getter.getReturnType()));
            }
        } catch (ClassNotFoundException e) {
            // an element the stand-in has no class for: no properties
        }
        return type;
    }
}
