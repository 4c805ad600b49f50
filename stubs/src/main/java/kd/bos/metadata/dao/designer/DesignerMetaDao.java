// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao.designer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Reads the designs of forms (the store's bos_formmeta rows). */
public class DesignerMetaDao {
    public DynamicObject[] getFormDesignMeta(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load("bos_formmeta", selectFields, filters);
    }
}
