// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;

/** Gives a list its rows: by default the store's rows of the list's entity that meet the filters. */
public class ListDataProvider {
    private QueryBuilder queryBuilder;
    private final QueryResult queryResult = new QueryResult();
    public QueryBuilder getQueryBuilder() {
        if (queryBuilder == null) queryBuilder = QueryBuilderFactory.createQueryBuilder(this, 0, 0, false, false, true);
        return queryBuilder;
    }
    public QueryResult getQueryResult() { return queryResult; }
    public int getMaxReturnData() { return maxReturnData; }

    public int getRealCount() {
        return stored().size();
    }

    /**
     * This stub reads the store's rows in their stored order, ignoring orderByExpr and
     * maxReturnData, whereas the platform's provider sends the list's order to its database query.
     */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entityType, null);
        List<DynamicObject> all = stored();
        for (int i = Math.max(0, start); i < all.size() && i < start + limit; i++) rows.add(all.get(i));
        queryResult.setCollection(rows);
        return rows;
    }

    private DynamicObjectType entityType = new DynamicObjectType("list");
    private final List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private String listFields;
    private String keyFields;
    private int maxReturnData = 10000;

    public void setEntityType(DynamicObjectType type) { this.entityType = type; }
    public DynamicObjectType getEntityType() { return entityType; }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setOrderByExpr(String orderByExpr) { this.orderByExpr = orderByExpr; }
    public String getOrderByExpr() { return orderByExpr; }
    public void setDefaultOrder(boolean defaultOrder) { }
    protected void setSelectedAllRows(boolean selectedAllRows) { }
    protected boolean isOnlyPK4SelectedAllRows() { return false; }
    protected String getPKFields() { return "id"; }
    protected void setListFields(String fields) { this.listFields = fields; }
    protected void setKeyFields(String fields) { this.keyFields = fields; }
    public void setQueryBuilder(QueryBuilder qb) { this.queryBuilder = qb; }

    private List<DynamicObject> stored() {
        List<DynamicObject> rows = new ArrayList<>();
        rows.addAll(standin.Rows.select(entityType.getName(), qFilters.toArray(new QFilter[0]), null, 0));
        return rows;
    }

    public int getBillDataCount() { return stored().size(); }
    public int getMaxCount() { return stored().size(); }
}
