// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** One page's query of a list: its filters, order, page and the type of the rows it returns. */
public class QueryBuilder {
    private QFilter[] filters = new QFilter[0];
    private String orderBy;
    private int start;
    private int limit;
    private boolean selectedAllRows;
    private DynamicObjectType returnEntityType;
    public QFilter[] getFilters() { return filters; }
    public void setFilters(QFilter[] filters) { this.filters = filters; }
    public String getOrderBys() { return orderBy; }
    public void setOrderBys(String orderBy) { this.orderBy = orderBy; }
    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }
    public int getLimit() { return limit; }
    public void setLimit(int limit) { this.limit = limit; }
    public boolean isSelectedAllRows() { return selectedAllRows; }
    public void setSelectedAllRows(boolean selectedAllRows) { this.selectedAllRows = selectedAllRows; }
    public DynamicObjectType getReturnEntityType() { return returnEntityType; }
    public void setReturnEntityType(DynamicObjectType type) { this.returnEntityType = type; }
    private String entityName;
    /** The entity the list queries: the one its rows are of. */
    public String getEntityName() { return returnEntityType == null ? null : returnEntityType.getName(); }
    public void setEntityName(String entityName) { this.entityName = entityName; }
}
