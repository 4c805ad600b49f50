// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

public class BillListAp extends kd.bos.metadata.form.ContainerAp<Object> {
    private String entityId;
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    private String queryType;
    public String getQueryType() { return queryType; }
    public void setQueryType(String queryType) { this.queryType = queryType; }
}
