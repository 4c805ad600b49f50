// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A data entity handed to a validator, with its bill number. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    public ExtendedDataEntity(DynamicObject dataEntity) { this.dataEntity = dataEntity; }
    public DynamicObject getDataEntity() { return dataEntity; }
    /** The "number" field, as the host's bill number. */
    public Object getBillNo() { return dataEntity.get("number"); }
}
