// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.lang;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A property in several languages and the object that holds it. */
public class LocaleItem {
    private final IDataEntityProperty property;
    private final Object dataEntity;
    public LocaleItem(IDataEntityProperty property, Object dataEntity) { this.property = property; this.dataEntity = dataEntity; }
    public IDataEntityProperty getProperty() { return property; }
    public Object getDataEntity() { return dataEntity; }
}
