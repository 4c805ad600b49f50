// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
    private Object dataEntity;
    public BizDataEventArgs(Object source) { super(source); }
    public Object getDataEntity() { return dataEntity; }
    public void setDataEntity(Object dataEntity) { this.dataEntity = dataEntity; }
}
