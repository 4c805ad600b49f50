/*
 * Base for readers that load a table's columns, indexes and constraints, by table name or by app
 * ids; create is the factory and sets the route before returning the provider.
 */
package kd.bos.newdevportal.table;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 数据表信息的提供者：按路由读取表的列、索引与约束
 */
abstract class TableInfoProvider {

    protected DBRoute route;

    /**
     * getClass() makes the logger carry the concrete subclass's name.
     */
    private final Log log = LogFactory.getLog(getClass());

    /**
     * 取路由上的表信息提供者（读数据库表结构）
     */
    static TableInfoProvider create(DBRoute route) {
        TableInfoProvider provider = new DBTableProvider();
        provider.setRoute(route);
        return provider;
    }

    public abstract DesignerTable getTableInfo(String tableName, String entityNum);

    public abstract List<DesignerTable> getTableInfoByAppId(List<String> appIds);

    protected void setRoute(DBRoute route) {
        this.route = route;
    }

    public DBRoute getRoute() {
        return route;
    }

    protected Log getLog() {
        return log;
    }
}
