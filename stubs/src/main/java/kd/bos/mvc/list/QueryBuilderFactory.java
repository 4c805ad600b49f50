// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc.list;

import kd.bos.entity.list.QueryBuilder;

public class QueryBuilderFactory {
    public static QueryBuilder createQueryBuilder(ListDataProvider provider, int start, int limit, boolean isOnlyPK, boolean selectedAllRows, boolean defaultOrder) {
        QueryBuilder qb = new QueryBuilder();
        qb.setFilters(provider.getQFilters().toArray(new kd.bos.orm.query.QFilter[0]));
        qb.setOrderBys(provider.getOrderByExpr());
        qb.setStart(start);
        qb.setLimit(limit);
        qb.setSelectedAllRows(selectedAllRows);
        qb.setReturnEntityType(provider.getEntityType());
        return qb;
    }
}
