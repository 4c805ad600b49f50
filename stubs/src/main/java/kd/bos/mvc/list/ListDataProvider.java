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

    /** A page of the store's rows of the entity that meet the filters (the rows themselves, all their fields). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        int i = 0;
        for (kd.bos.dataentity.entity.DynamicObject row : standin.Store.get().rows(queryBuilder.getEntityName())) {
            if (!QFilter.testAll(queryBuilder.getFilters(), row)) continue;
            if (i++ < start) continue;
            if (limit >= 0 && rows.size() >= limit) break;
            rows.add(row);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(entityType, null);
        List<DynamicObject> all = stored();
        for (int i = Math.max(0, start); i < all.size() && i < start + limit; i++) rows.add(all.get(i));
        queryResult.setCollection(rows);
        return rows;
    }

    /** What the list asks: its entity, filters and page. */
    public static class QueryBuilder {
        private String entityName;
        private final List<QFilter> filters = new ArrayList<>();
        private int start;
        private int limit = 20;

        public String getEntityName() { return entityName; }
        public void setEntityName(String entityName) { this.entityName = entityName; }
        public QFilter[] getFilters() { return filters.toArray(new QFilter[0]); }
        public void setFilters(List<QFilter> filters) { this.filters.clear(); this.filters.addAll(filters); }
        public int getStart() { return start; }
        public void setStart(int start) { this.start = start; }
        public int getLimit() { return limit; }
        public void setLimit(int limit) { this.limit = limit; }
    }

    /** The rows the provider gave. */
    public static class QueryResult {
        private DynamicObjectCollection collection;

        public DynamicObjectCollection getCollection() { return collection; }
        public void setCollection(DynamicObjectCollection collection) { this.collection = collection; }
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
        for (DynamicObject row : standin.Store.get().rows(entityType.getName())) {
            if (standin.Rows.matches(row, qFilters.toArray(new QFilter[0]))) rows.add(row);
        }
        return rows;
    }

    public int getBillDataCount() { return stored().size(); }
    public int getMaxCount() { return stored().size(); }
}
