// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;

/** The inheritance of forms: a form's parent (bos_formmeta.parentid). */
public class MetadataExtends {
    public static void resetParent(String id, String newParentId) {
        DynamicObject row = MetadataDao.row(id);
        if (row == null) throw new IllegalArgumentException("metadata " + id + " not found");
        row.set("parentid", newParentId == null ? null : new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(MetadataDao.FORM_META), newParentId));
    }
}
