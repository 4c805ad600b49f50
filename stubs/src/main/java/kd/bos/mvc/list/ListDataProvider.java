// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Gives a list its rows: by default the store's rows of the list's entity that meet the filters. */
public class ListDataProvider {
    private final QueryBuilder queryBuilder = new QueryBuilder();
    private final QueryResult queryResult = new QueryResult();

    public QueryBuilder getQueryBuilder() { return queryBuilder; }
    public QueryResult getQueryResult() { return queryResult; }

    public int getMaxReturnData() { return 10000; }

    public int getRealCount() {
        return QueryServiceHelper.query(queryBuilder.getEntityName(), "id", queryBuilder.getFilters()).size();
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
}
