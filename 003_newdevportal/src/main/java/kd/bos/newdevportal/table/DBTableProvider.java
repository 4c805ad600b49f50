/*
 * Reads the structure of database tables (columns, indexes and constraints) through a pluggable
 * IGetTableHandler and turns each table into a DesignerTable bound to entity metadata.
 * getTableInfo loads one table through the handler's single-table defaults. getTableInfoByAppId
 * first builds a map from database route to table name to entity numbers, then loads columns,
 * indexes and constraints for each route in batches and builds one DesignerTable per table and
 * entity pair. The nested classes hold per-dialect SQL for MySQL, Oracle, PostgreSQL and KSQL,
 * plus a default that uses the DB metadata calls. The handler field is assigned only by setRoute
 * through initHandler, so setRoute must run before either load method.
 */
package kd.bos.newdevportal.table;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.FieldInfo;
import kd.bos.db.IndexInfo;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * 获取数据库表DDL信息
 */
class DBTableProvider extends TableInfoProvider {

    /**
     * Shared by the handlers for logging failures; getTableInfoByAppId logs unreachable routes
     * through getLog() instead.
     */
    private static Log log = LogFactory.getLog(DBTableProvider.class);

    //列、索引、约束去重
    private static boolean distinct = Boolean.parseBoolean(System.getProperty("bos.dev.tableprovider.distinct", "true"));

    /**
     * Strategy for all table reads in this class; it stays null until setRoute calls initHandler,
     * and every later call uses whichever handler was installed last.
     */
    protected IGetTableHandler handler;

    /**
     * Loads a single table on the current route with three separate handler calls (columns,
     * indexes, constraints), each wrapping the name in a one-element batch, and builds the result
     * with fastMode false.
     */
    @Override
    public DesignerTable getTableInfo(String tableName, String entityNum) {
        // The single-table defaults look up the handler's result map by exactly this string, so
        // the case has to match how the handler keys its results; DefaultTableHandler keys by the
        // lower-cased name.
        String lowerTableName = tableName.toLowerCase();
        // Any of these three lists can be null when the handler's map has no entry under this key;
        // buildTableInfo treats null as empty.
        List<DesignerColumn> cols = handler.getColumns(route, lowerTableName);
        List<DesignerIndex> idxs = handler.getIndexs(route, lowerTableName);
        List<DesignerConstaint> constraints = handler.getConstraints(route, lowerTableName);
        return buildTableInfo(cols, constraints, idxs, lowerTableName, entityNum, false);
    }

    /**
     * Assembles a DesignerTable from already loaded lists: it fills id, code and name, adds the
     * result of each item's copy call, optionally drops equal duplicates, then binds the entity
     * metadata. Callers may pass null for any list.
     */
    private DesignerTable buildTableInfo(List<DesignerColumn> cols, List<DesignerConstaint> constraints, List<DesignerIndex> idxs, String tableName, String entityNum, boolean fastMode) {
        DesignerTable tableInfo = new DesignerTable();
        // The id joins the route and the table name with '#', so the same table name on two routes
        // gives two distinct ids.
        tableInfo.setId(this.getRoute() + "#" + tableName);
        // The comment starts empty and the display name starts as the table name;
        // getTableInfoByAppId may replace the name with an entity caption afterwards.
        tableInfo.setComment(new LocaleString(""));
        tableInfo.setCode(tableName);
        tableInfo.setName(tableName);
        // A null list from the handler (table absent from its result map) leaves the matching
        // collection empty instead of failing.
        if (cols != null) {
            for (DesignerColumn column : cols) {
                tableInfo.getCols().add(DesignerColumn.copy(column));
            }
        }
        if (constraints != null) {
            for (DesignerConstaint constaint : constraints) {
                tableInfo.getConstaints().add(DesignerConstaint.copy(constaint));
            }
        }
        if (idxs != null) {
            for (DesignerIndex index : idxs) {
                tableInfo.getIdxs().add(DesignerIndex.copy(index));
            }
        }
        // Controlled by the system property bos.dev.tableprovider.distinct, which defaults to
        // true. Each pass keeps the first occurrence and the original order, judged by the element
        // type's equals, and replaces the list only when it is non-empty.
        if (distinct) {
            if (!tableInfo.getCols().isEmpty()) {
                List<DesignerColumn> distinctCols = new ArrayList<>(10);
                // Example: columns [fid, fname, fid], where both fid entries are equal, become
                // [fid, fname]; contains scans the growing list for each element.
                tableInfo.getCols().stream().forEach(it -> {
                    if (!distinctCols.contains(it)) {
                        distinctCols.add(it);
                    }
                });
                tableInfo.setCols(distinctCols);
            }

            // Same first-occurrence filtering as for columns, applied to the indexes.
            if (!tableInfo.getIdxs().isEmpty()) {
                List<DesignerIndex> distinctIdxs = new ArrayList<>(10);
                tableInfo.getIdxs().stream().forEach(it -> {
                    if (!distinctIdxs.contains(it)) {
                        distinctIdxs.add(it);
                    }
                });
                tableInfo.setIdxs(distinctIdxs);
            }

            // Same first-occurrence filtering, applied to the constraints.
            if (!tableInfo.getConstaints().isEmpty()) {
                List<DesignerConstaint> distinctCons = new ArrayList<>(10);
                tableInfo.getConstaints().stream().forEach(it -> {
                    if (!distinctCons.contains(it)) {
                        distinctCons.add(it);
                    }
                });
                tableInfo.setConstaints(distinctCons);
            }
        }
        // Runs last, so the entity binding sees the deduplicated lists that setCols, setIdxs and
        // setConstaints have just installed.
        tableInfo.bindEntityMeta(entityNum, fastMode);
        return tableInfo;
    }

    /**
     * Collects every table used by the entities of the given apps and returns one DesignerTable
     * per table and entity pair. Phase one builds map (route, then table name, then entity
     * numbers) either from the table dictionary (fast mode) or from form metadata resolved by
     * EntityTableUtil. Phase two loads the structure for each route in batches and builds the
     * tables with fastMode true.
     */
    @Override
    public List<DesignerTable> getTableInfoByAppId(List<String> appIds) {

        // Matches dictionary rows whose entry entity's main entity belongs to any of the app ids;
        // the filter is used only in fast mode.
        QFilter[] filter = new QFilter[]{new QFilter("entryentity.mainentity.bizapp.id", "in", appIds.toArray())};
        // The raw CaseInsensitiveMap merges route keys that differ only in case, so "Route" and
        // "route" share one table map.
        Map<String, Map<String, Set<String>>> map = new CaseInsensitiveMap(appIds.size());
        // Entity number to table name to TableInfo; only the non-fast branch fills it, and the
        // caption lookup below reads only from it, so in fast mode that lookup never finds a
        // mapping here.
        Map<String, Map<String, EntityTableUtil.TableInfo>> entityTableMapping = new HashMap<>(appIds.size());

        //快速模式，使用表属性元数据获取表与实体的对应关系
        if (Boolean.getBoolean("entitytable.export.fastmode")) {
            // Fast mode is on only when the system property entitytable.export.fastmode is "true"
            // (Boolean.getBoolean). Each dictionary row adds its entity number to the set for its
            // route and table, creating the nested containers on first sight. Example: rows (r1,
            // t_a, e1) and (r1, t_a, e2) give r1 -> {t_a -> {e1, e2}}.
            DynamicObjectCollection cols = QueryServiceHelper.query("bos_devp_tablediction", "entity.bizapp.dbroute,entity.bizapp.number,tablename,entity.number", filter);
            for (DynamicObject row : cols) {
                String dbroute = row.getString("entity.bizapp.dbroute");
                String tableName = row.getString("tablename");
                String entityNum = row.getString("entity.number");
                map.putIfAbsent(dbroute, new HashMap<>());
                map.get(dbroute).putIfAbsent(tableName, new HashSet<>());
                map.get(dbroute).get(tableName).add(entityNum);

            }
        } else {
            //查询appid对应的dbroute
            SqlBuilder builder = new SqlBuilder();
            // Route to (entity id to entity number), grouped from the metadata query below.
            Map<String, Map<String, String>> entityRouteMap = new HashMap<>(16);
            // Reads form designs of the given apps from the metadata route together with each
            // app's database route, leaving out rows whose ftype is '2'.
            builder.append("select t1.fid as entityid,t1.fnumber as entitynum,t2.fdbroute as route from t_meta_formdesign t1 " +
                    "inner join t_meta_bizapp t2 on t1.fbizappid = t2.fid where t1.ftype != '2'  and ", new Object[0]).
                    appendIn("t2.fid", appIds.toArray());
            // try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet dataSet = DB.queryDataSet("entitytable", DBRoute.meta, builder)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String entityId = row.getString("entityid");
                    String dbroute = row.getString("route");
                    String num = row.getString("entitynum");
                    // A row missing its id, route or number cannot be placed in the route map or
                    // resolved to tables, so it is skipped.
                    if (StringUtils.isBlank(entityId) || StringUtils.isBlank(dbroute) || StringUtils.isBlank(num)) {
                        continue;
                    }
                    // getOrDefault followed by put creates the inner map on the first entity of a
                    // route and reuses it after that, grouping entities by route.
                    Map<String, String> entityIds = entityRouteMap.getOrDefault(dbroute, new HashMap<>(30));
                    entityIds.put(entityId, num);
                    entityRouteMap.put(dbroute, entityIds);
                }

            }

            // For each route, resolves each entity's tables through EntityTableUtil.getTableRef
            // and records the entity number under every table it uses. The route entry is created
            // before any lookup, so a route whose entities all fail still appears, with no tables.
            for (Map.Entry<String, Map<String, String>> it : entityRouteMap.entrySet()) {
                //查询表与实体的对应关系
                map.put(it.getKey(), new HashMap<>(50));
                for (Map.Entry<String, String> idNumEntry : it.getValue().entrySet()) {
                    try {
                        // getTableRef is keyed by entity id, but the results are stored by entity
                        // number, because the later caption lookup and the map of sets both work
                        // with numbers.
                        Map<String, EntityTableUtil.TableInfo> tableRef = EntityTableUtil.getTableRef(idNumEntry.getKey());
                        entityTableMapping.put(idNumEntry.getValue(), tableRef);
                        for (Map.Entry<String, EntityTableUtil.TableInfo> tables : tableRef.entrySet()) {
                            map.get(it.getKey()).putIfAbsent(tables.getKey(), new HashSet<>());
                            map.get(it.getKey()).get(tables.getKey()).add(idNumEntry.getValue());
                        }
                    } catch (Exception e) {
                        // A failure for one entity is logged and that entity is skipped; the other
                        // entities and routes still load.
                        log.error("导出数据表解析元数据报错:" + e.getMessage(), e);
                    }
                }

            }
        }
        // Batch size comes from the system property devp.tableprovider.batchsize, defaulting to
        // 1000 table names per handler call.
        int batchSize = Integer.getInteger("devp.tableprovider.batchsize", 1000);
        List<DesignerTable> result = new ArrayList<>(10);

        for (Map.Entry<String, Map<String, Set<String>>> it :
                map.entrySet()) {
            // DB.getDBType serves as a probe: if the route cannot be resolved, the error is logged
            // and the whole route is skipped so the remaining routes still load.
            DBRoute route = DBRoute.of(it.getKey());
            try {
                DB.getDBType(route);
            } catch (Exception e) {
                this.getLog().error(e);
                continue;
            }
            // The distinct table names of this route, in map iteration order; subList below slices
            // this list.
            List<String> tables = new ArrayList<>(it.getValue().keySet());

            int max = tables.size();
            // Case-insensitive so the later lookups by dictionary or metadata table names find
            // entries whatever case the handler used for its keys (for example the upper-case
            // names returned by Oracle).
            Map<String, List<DesignerColumn>> colsMaps = new CaseInsensitiveMap();
            Map<String, List<DesignerIndex>> idxsMaps = new CaseInsensitiveMap();
            Map<String, List<DesignerConstaint>> constsMaps = new CaseInsensitiveMap();
            // The loop steps i by batchSize while i <= max, and off caps each slice at max.
            // Example: max 2500 and batch 1000 give slices [0,1000), [1000,2000) and [2000,2500),
            // then i becomes 3000 and the loop ends. When max is a multiple of batchSize, or zero,
            // the last slice is empty and each handler returns an empty map at once.
            for (int i = 0; i <= max; i = i + batchSize) {
                int off = i + batchSize > max ? max : i + batchSize;
                // Each slice costs three handler calls; the merged maps then hold the structure of
                // every table on the route before any DesignerTable is built.
                colsMaps.putAll(handler.batchLoadColumns(route, tables.subList(i, off)));
                idxsMaps.putAll(handler.batchLoadIndexs(route, tables.subList(i, off)));
                constsMaps.putAll(handler.batchLoadConstraints(route, tables.subList(i, off)));
            }
            // Builds one DesignerTable per (table, entity) pair, so a table used by two entities
            // appears twice in the result, each bound to its own entity.
            for (Map.Entry<String, Set<String>> items : it.getValue().entrySet()) {
                for (String entityNum : items.getValue()) {
                    DesignerTable designerTable = buildTableInfo(colsMaps.get(items.getKey()), constsMaps.get(items.getKey()), idxsMaps.get(items.getKey()), items.getKey(), entityNum, true);
                    Object extCaption = entityTableMapping.
                            getOrDefault(entityNum, new HashMap<>(0)).
                            getOrDefault(items.getKey(), new EntityTableUtil.TableInfo()).
                            getExtInfo().get("caption");
                    // Only an ILocaleString caption replaces the name, using its toString; any
                    // other value, or none, leaves the table name.
                    if (extCaption instanceof ILocaleString) {
                        designerTable.setName(extCaption.toString());
                    }
                    result.add(designerTable);

                }
            }
        }
        return result;
    }

    /**
     * Stores the route in the base class first, then installs the handler; this is the only place
     * in the class that sets the handler.
     */
    @Override
    protected void setRoute(DBRoute route) {
        super.setRoute(route);
        this.initHandler(route);
    }

    /**
     * Installs a new DefaultTableHandler on every call, whatever route is passed, replacing any
     * earlier handler.
     */
    protected void initHandler(DBRoute route) {
        handler = new DefaultTableHandler();
    }

    /**
     * Reads MySQL structure from information_schema and SHOW INDEX. Column and constraint results
     * are keyed by TABLE_NAME exactly as MySQL returns it, in a case-sensitive HashMap; index
     * results are keyed by the lower-cased input name.
     */
    static class MySQLHandler implements IGetTableHandler {

        /**
         * Runs one information_schema.COLUMNS query for the whole batch, limited to the
         * connection's schema when it has one, and maps each row to a DesignerColumn grouped by
         * table.
         */
        @Override
        public Map<String, List<DesignerColumn>> batchLoadColumns(DBRoute route, List<String> tableNames) {
            // An empty batch returns an empty map without querying, which also keeps an empty IN
            // list out of the SQL.
            if (tableNames.isEmpty()) {
                return new HashMap<>();
            }
            // 所有表名转为小写
            List<String> lowerCaseTables = tableNames.stream().map(String::toLowerCase).collect(Collectors.toList());
            // When the connection reports no schema, the schema condition is left out and matching
            // table names from any schema are returned.
            String schema = getTableScheme(route);
            SqlBuilder builder = new SqlBuilder();
            builder.
                    append("/*dialect*/", new Object[0]).
                    append(" SELECT TABLE_NAME,COLUMN_NAME ,COLUMN_DEFAULT ,IS_NULLABLE ," +
                            "DATA_TYPE ,CHARACTER_MAXIMUM_LENGTH ,NUMERIC_PRECISION ,NUMERIC_SCALE," +
                            "COLLATION_NAME ,COLUMN_KEY ,COLUMN_COMMENT,COLUMN_TYPE  ", new Object[0]).
                    append(" FROM information_schema.COLUMNS ", new Object[0]).
                    append(" WHERE ", new Object[0]);
            // The schema is bound as a VARCHAR parameter, and " AND " is appended so the IN clause
            // that follows joins the same WHERE.
            if (StringUtils.isNotBlank(schema)) {
                builder.append(" TABLE_SCHEMA = ? ", new Object[]{new SqlParameter(":TABLE_SCHEMA", Types.VARCHAR, schema)})
                        .append(" AND ", new Object[0]);
            }

            builder.appendIn(" TABLE_NAME ", lowerCaseTables.toArray());


            // The handler groups rows by their TABLE_NAME value, creating each table's list when
            // the table is first seen.
            Map<String, List<DesignerColumn>> data = DB.query(route, builder, rs -> {
                Map<String, List<DesignerColumn>> result = new HashMap<>(tableNames.size());
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    result.putIfAbsent(tableName, new ArrayList<>());
                    List<DesignerColumn> dbcols = result.get(tableName);
                    DesignerColumn col = new DesignerColumn();
                    String name = rs.getString("COLUMN_NAME");
                    Object defvalue = rs.getObject("COLUMN_DEFAULT");
                    Object nullable = rs.getObject("IS_NULLABLE");
                    String type = rs.getString("DATA_TYPE");
                    Object length = rs.getObject("CHARACTER_MAXIMUM_LENGTH");
                    Object precision = rs.getObject("NUMERIC_PRECISION");
                    Object scale = rs.getObject("NUMERIC_SCALE");
                    Object comment = rs.getObject("COLUMN_COMMENT");
                    // A missing column comment becomes an empty string, so every column gets a
                    // non-null LocaleString.
                    String desc = comment == null ? "" : comment.toString();
                    col.setCode(name);
                    col.setName(name);
                    col.setType(type);
                    col.setFullType(rs.getString("COLUMN_TYPE"));
                    col.setComment(new LocaleString(desc));
                    col.setDefValue(defvalue == null ? null : String.valueOf(defvalue));
                    // Length is CHARACTER_MAXIMUM_LENGTH when set, else NUMERIC_PRECISION, else
                    // -1, and precision is copied from length; scale null becomes 0. Example:
                    // decimal(19,6) has no character length, so length 19, precision 19 and scale
                    // 6; varchar(50) gives length 50, precision 50 and scale 0. A parse failure
                    // sets length -1 and scale 0, and precision is then not set.
                    try {
                        col.setScale(scale == null ? 0 : Integer.parseInt(String.valueOf(scale)));
                        col.setLength((length == null) ? (precision == null ? -1L : Long.parseLong(String.valueOf(precision))) : Long.parseLong(String.valueOf(length)));
                        col.setPrecision(col.getLength());
                    } catch (Exception e) {
                        col.setLength(-1L);
                        col.setScale(0);
                    }
                    // Only IS_NULLABLE "NO" (any case) marks the column not null; null or any
                    // other value leaves it nullable.
                    col.setNotnull("NO".equalsIgnoreCase(String.valueOf(nullable)));
                    dbcols.add(col);
                }
                return result;
            });
            return data;
        }


        /**
         * Returns the schema reported by a connection for the route key; a SQLException is
         * rethrown as KDException with code env.tablequery.err.
         */
        private String getTableScheme(DBRoute route) {
            String schema = null;

            try {
                schema = TX.__getConnection(route.getRouteKey(), true).getSchema();
            } catch (SQLException e) {
                throw new KDException(new ErrorCode("env.tablequery.err", "query databasename err"), new Object[]{e});
            }
            return schema;
        }

        /**
         * Runs one SHOW INDEX per table, because that statement takes a single table. Result keys
         * are the lower-cased names, and each table gets a list even when its query fails.
         */
        @Override
        public Map<String, List<DesignerIndex>> batchLoadIndexs(DBRoute route, List<String> tableNames) {
            if (tableNames.isEmpty()) {
                return new HashMap<>();
            }
            List<String> lowerCaseTables = tableNames.stream().map(String::toLowerCase).collect(Collectors.toList());
            Map<String, List<DesignerIndex>> result = new HashMap<>(16);
            for (String tablename : lowerCaseTables) {
                result.putIfAbsent(tablename, new ArrayList<>());
                try {
                    StringBuilder sbuilder = new StringBuilder();
                    // The table name is appended to the statement text as given after
                    // lower-casing; it is not bound as a parameter.
                    sbuilder.append("/*dialect*/").append(" show index from ").append(tablename);
                    // SHOW INDEX returns one row per indexed column, so rows are grouped by
                    // Key_name. Example: an index on (c1, c2) gives two rows that merge into one
                    // DesignerIndex with refCols [c1, c2] in row order.
                    Map<String, DesignerIndex> tableIndexs = DB.query(route, sbuilder.toString(), null, rs -> {
                        Map<String, DesignerIndex> indexMap = new HashMap<>(5);
                        while (rs.next()) {
                            String indexName = rs.getString("Key_name");
                            String column = rs.getString("Column_name");
                            indexMap.putIfAbsent(indexName, new DesignerIndex());
                            DesignerIndex index = indexMap.get(indexName);
                            index.setCode(indexName);
                            index.setName(indexName);
                            // Non_unique "0" marks a unique index; any other value gives Common.
                            // The name, type and table setters rerun on every row of the same
                            // index with the same values.
                            String uniqueStr = rs.getString("Non_unique");
                            if ("0".equals(uniqueStr)) {
                                index.setIndexType(IndexType.Unique);
                            } else {
                                index.setIndexType(IndexType.Common);
                            }
                            index.setIndexdef("");
                            index.setComment(new LocaleString(indexName));
                            index.getRefCols().add(column);
                            index.setTablename(tablename);
                        }
                        return indexMap;
                    });
                    // The list always exists here because of the putIfAbsent at the top of the
                    // loop.
                    result.get(tablename).addAll(tableIndexs.values());
                } catch (Exception e) {
                    // A failure on one table is logged and that table keeps an empty list; the
                    // remaining tables are still queried.
                    log.error("devp.dbtableprovider.err", e);
                }

            }

            return result;
        }

        /**
         * Reads TABLE_CONSTRAINTS for the batch and pairs each constraint with the primary-key
         * columns that getPrimaryKeys reports for its table; tables with no primary-key columns
         * contribute no constraints. Each constraint's refCols holds exactly one entry, the first
         * primary-key column of the table.
         */
        @Override
        public Map<String, List<DesignerConstaint>> batchLoadConstraints(DBRoute route, List<String> tableNames) {
            if (tableNames.isEmpty()) {
                return new HashMap<>();
            }
            List<String> lowerCaseTables = tableNames.stream().map(String::toLowerCase).collect(Collectors.toList());
            String schema = getTableScheme(route);
            SqlBuilder builder = new SqlBuilder();
            builder.append("/*dialect*/", new Object[0]).
                    append("select  CONSTRAINT_NAME ,CONSTRAINT_TYPE,TABLE_NAME   FROM information_schema.TABLE_CONSTRAINTS ", new Object[0]).
                    append(" WHERE ", new Object[0]);
            if (StringUtils.isNotBlank(schema)) {
                builder.append("  CONSTRAINT_SCHEMA = ? ", new Object[]{new SqlParameter(":CONSTRAINT_SCHEMA", Types.VARCHAR, schema)})
                        .append(" AND ", new Object[0]);
            }
            builder.appendIn("TABLE_NAME", lowerCaseTables.toArray());
            // Loaded before the constraint query so the row callback can look up primary-key
            // columns by the TABLE_NAME value of each row.
            Map<String, List<String>> pkInfos = getPrimaryKeys(DB.getDBType(route), route, lowerCaseTables);
            Map<String, Map<String, DesignerConstaint>> data = DB.query(route, builder, rs -> {
                Map<String, Map<String, DesignerConstaint>> result = new HashMap<>(16);
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    // Registered before the primary-key check, so a table without primary-key
                    // columns still appears, with an empty list.
                    result.putIfAbsent(tableName, new HashMap<>());
                    List<String> cols = pkInfos.get(tableName);
                    if (cols == null || cols.isEmpty()) {
                        continue;
                    }
                    Map<String, DesignerConstaint> constaints = result.get(tableName);
                    String name = rs.getString("CONSTRAINT_NAME");
                    DesignerConstaint constaint = constaints.getOrDefault(name, new DesignerConstaint());
                    constaints.put(name, constaint);
                    constaint.setName(name);
                    constaint.setCode(name);
                    constaint.setComment(new LocaleString(""));
                    // set(0, ...) instead of add keeps refCols at one entry when the same
                    // constraint name comes back in more than one row.
                    if (constaint.getRefCols().isEmpty()) {
                        constaint.getRefCols().add(cols.get(0));
                    } else {
                        constaint.getRefCols().set(0, cols.get(0));
                    }
                    // The constraint type is mapped from MySQL's CONSTRAINT_TYPE text by
                    // ConstaintType.of.
                    constaint.setConstaintType(ConstaintType.of(rs.getString("CONSTRAINT_TYPE")));
                }
                return result;
            });
            // Flattens each table's name-to-constraint map into a list; the order follows HashMap
            // value order, not the catalog order.
            Map<String, List<DesignerConstaint>> returnData = new HashMap<>(data.size());
            data.forEach((k, v) -> {
                returnData.put(k, new ArrayList<>(v.values()));
            });
            return returnData;
        }
    }


    /**
     * Reads Oracle structure from the USER_* dictionary views, so only tables owned by the
     * connected user are seen. Names are upper-cased because Oracle stores unquoted identifiers in
     * upper case, and the results go into case-insensitive maps so lookups by lower-case names
     * still hit.
     */
    static class OracleHandler implements IGetTableHandler {

        @Override
        public Map<String, List<DesignerColumn>> batchLoadColumns(DBRoute route, List<String> tableNames) {
            if (tableNames.isEmpty()) {
                return new HashMap<>();
            }
            // 所有表名转为大写
            List<String> upperTables = tableNames.stream().map(String::toUpperCase).collect(Collectors.toList());
            // Joins USER_TAB_COLUMNS with USER_COL_COMMENTS on table and column name to get each
            // column's comment in the same row.
            SqlBuilder builder = new SqlBuilder();
            builder.append("/*dialect*/", new Object[0]).append("select ", new Object[0])
                    .append("T.TABLE_NAME AS TABLENAME,T.COLUMN_NAME AS COLUMNNAME, " +
                            "T.DATA_TYPE AS COLTYPE, T.DATA_LENGTH LENGTH,T.DATA_PRECISION AS COLPRECISION," +
                            "T.DATA_SCALE AS COLSCALE,T.NULLABLE AS NULLABLE,C.COMMENTS  AS COMMENTS ," +
                            "T.DATA_DEFAULT AS COLDEFAULT ", new Object[0])
                    .append(" FROM USER_TAB_COLUMNS T, USER_COL_COMMENTS C WHERE T.TABLE_NAME = C.TABLE_NAME AND T.COLUMN_NAME = C.COLUMN_NAME AND ", new Object[0])
                    .appendIn("T.TABLE_NAME", upperTables.toArray());
            return DB.query(route, builder, rs -> {
                // Case-insensitive so getColumns, which looks up by the lower-case name, finds the
                // upper-case TABLE_NAME key.
                Map<String, List<DesignerColumn>> map = new CaseInsensitiveMap(tableNames.size());
                while (rs.next()) {
                    String tableName = rs.getString("TABLENAME");
                    map.putIfAbsent(tableName, new ArrayList<>());
                    List<DesignerColumn> dbcols = map.get(tableName);
                    DesignerColumn col = new DesignerColumn();
                    String name = rs.getString("COLUMNNAME");
                    Object nullable = rs.getObject("NULLABLE");
                    String type = rs.getString("COLTYPE");
                    Object length = rs.getObject("LENGTH");
                    Object precision = rs.getObject("COLPRECISION");
                    Object scale = rs.getObject("COLSCALE");
                    Object comment = rs.getObject("COMMENTS");
                    Object defvalue = rs.getObject("COLDEFAULT");
                    String desc = comment == null ? "" : comment.toString();
                    col.setCode(name);
                    col.setName(name);
                    col.setType(type);
                    // Full type is the bare DATA_TYPE, with no length or scale added.
                    col.setFullType(type);
                    col.setComment(new LocaleString(desc));
                    col.setDefValue(defvalue == null ? null : String.valueOf(defvalue));
                    try {
                        // Length is DATA_PRECISION when present, else DATA_LENGTH. Example:
                        // NUMBER(19,6) gives 19, and VARCHAR2(100), whose precision is null, gives
                        // DATA_LENGTH 100. A parse failure gives -1. Precision itself is not set
                        // by this handler.
                        col.setLength(precision == null ? Integer.parseInt(String.valueOf(length)) : Integer.parseInt(String.valueOf(precision)));
                    } catch (Exception e) {
                        col.setLength(-1L);
                    }
                    // A null DATA_SCALE becomes 0; this parse is outside the try above.
                    col.setScale(scale == null ? 0 : Integer.parseInt(String.valueOf(scale)));
                    // Oracle's NULLABLE column holds 'N' for not-null columns.
                    col.setNotnull("N".equalsIgnoreCase(String.valueOf(nullable)));
                    dbcols.add(col);
                }
                return map;

            });

        }

        /**
         * Joins USER_INDEXES with USER_IND_COLUMNS on index name; each row carries one column, so
         * rows are grouped by table and then by index name into one DesignerIndex per index.
         */
        @Override
        public Map<String, List<DesignerIndex>> batchLoadIndexs(DBRoute route, List<String> tableNames) {
            if (tableNames.isEmpty()) {
                return new HashMap<>();
            }
            List<String> upperTables = tableNames.stream().map(String::toUpperCase).collect(Collectors.toList());

            SqlBuilder builder = new SqlBuilder();
            builder.append("/*dialect*/", new Object[0]).
                    append("SELECT T1.INDEX_NAME , T1.INDEX_TYPE, T1.UNIQUENESS,T1.TABLE_NAME, T2.COLUMN_NAME FROM USER_INDEXES T1 ", new Object[0])
                    .append("INNER JOIN  USER_IND_COLUMNS T2  ON T1.INDEX_NAME = T2.INDEX_NAME  WHERE ", new Object[0])
                    .appendIn("T1.TABLE_NAME", upperTables.toArray());
            Map<String, Map<String, DesignerIndex>> queryResult = DB.query(route, builder, rs -> {
                Map<String, Map<String, DesignerIndex>> result = new CaseInsensitiveMap(tableNames.size());
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");

                    result.putIfAbsent(tableName, new CaseInsensitiveMap());
                    Map<String, DesignerIndex> idxs = result.get(tableName);

                    String name = rs.getString("INDEX_NAME");
                    Object unique = rs.getObject("UNIQUENESS");
                    // getOrDefault followed by put registers the index on its first row; later
                    // rows of the same index only append their column.
                    DesignerIndex idx = idxs.getOrDefault(name, new DesignerIndex());
                    idxs.put(name, idx);
                    idx.setName(name);
                    idx.setTablename(tableName);
                    idx.setCode(name);
                    idx.getRefCols().add(rs.getString("COLUMN_NAME"));
                    // UNIQUENESS 'UNIQUE' gives a Unique index; otherwise the type comes from
                    // INDEX_TYPE through IndexType.of.
                    if ("unique".equalsIgnoreCase(String.valueOf(unique))) {
                        idx.setIndexType(IndexType.Unique);
                    } else {
                        String type = rs.getString("INDEX_TYPE");
                        idx.setIndexType(IndexType.of(type));
                    }

                }
                return result;

            });
            // Flattens the per-index maps into lists, again in a case-insensitive map so lookups
            // by lower-case table names succeed.
            Map<String, List<DesignerIndex>> map = new CaseInsensitiveMap(16);
            for (Map.Entry<String, Map<String, DesignerIndex>> item :
                    queryResult.entrySet()) {
                map.put(item.getKey(), new ArrayList<>(item.getValue().values()));
            }
            return map;
        }

        /**
         * Loads only primary keys (CONSTRAINT_TYPE 'P') by joining USER_CONSTRAINTS with
         * USER_CONS_COLUMNS; each row adds one column to its constraint, so a composite key
         * collects all its columns in row order.
         */
        @Override
        public Map<String, List<DesignerConstaint>> batchLoadConstraints(DBRoute route, List<String> tableNames) {
            if (tableNames.isEmpty()) {
                return new HashMap<>();
            }
            List<String> upperTables = tableNames.stream().map(String::toUpperCase).collect(Collectors.toList());
            SqlBuilder builder = new SqlBuilder();
            builder.append("/*dialect*/", new Object[0])
                    .append("SELECT ", new Object[0])
                    .append("  USER_CONS_COLUMNS.CONSTRAINT_NAME AS CONNAME , USER_CONS_COLUMNS.TABLE_NAME AS TABLENAME ," +
                            "USER_CONS_COLUMNS.COLUMN_NAME AS COLNAME ", new Object[0])
                    .append(" FROM USER_CONSTRAINTS JOIN USER_CONS_COLUMNS ON (USER_CONSTRAINTS.CONSTRAINT_NAME = USER_CONS_COLUMNS.CONSTRAINT_NAME) WHERE ", new Object[0])
                    .append(" CONSTRAINT_TYPE = 'P' AND", new Object[0]).appendIn("USER_CONS_COLUMNS.TABLE_NAME", upperTables.toArray());
            Map<String, Map<String, DesignerConstaint>> data = DB.query(route, builder, rs -> {
                Map<String, Map<String, DesignerConstaint>> map = new CaseInsensitiveMap();
                while (rs.next()) {
                    String tableName = rs.getString("TABLENAME");
                    String name = rs.getString("CONNAME");
                    map.putIfAbsent(tableName, new HashMap<>());
                    map.get(tableName).putIfAbsent(name, new DesignerConstaint());
                    DesignerConstaint constaint = map.get(tableName).get(name);
                    constaint.setName(name);
                    constaint.setCode(name);
                    constaint.setComment(new LocaleString(""));
                    // Column 3 is COLNAME, the primary-key column of this row.
                    constaint.getRefCols().add(rs.getString(3));
                    // Always Primary, since the query returns only 'P' constraints.
                    constaint.setConstaintType(ConstaintType.Primary);
                }
                return map;

            });
            // Flattened into a case-insensitive map for the same lower-case lookups as the other
            // Oracle results.
            Map<String, List<DesignerConstaint>> map = new CaseInsensitiveMap(16);
            for (Map.Entry<String, Map<String, DesignerConstaint>> item :
                    data.entrySet()) {
                map.put(item.getKey(), new ArrayList<>(item.getValue().values()));
            }
            return map;
        }
    }

    /**
     * Reads PostgreSQL structure from the pg_catalog tables, pg_indexes and information_schema,
     * with table names lower-cased to match how PostgreSQL stores unquoted identifiers. Result
     * maps are keyed by the catalog's table name in case-sensitive HashMaps.
     */
    static class PostgreSQLHandler implements IGetTableHandler {

        /**
         * Only the typname "numeric" (any case) gets its precision and scale decoded from
         * atttypmod.
         */
        private boolean isNumricType(String type) {
            return "numeric".equalsIgnoreCase(type);
        }

        private List<String> exprIndexRef(String createStr) {
            // CREATE UNIQUE INDEX INDEX_NAME ON TABLE_NAME (COL_NAME)
            int start = createStr.indexOf('(') + 1;
            // Returns the text between the first '(' and the first ')', split on commas without
            // trimming. Example: "CREATE UNIQUE INDEX idx_a ON public.t_a USING btree (fid,
            // fname)" gives ["fid", " fname"], the second entry with its leading space. A
            // definition without parentheses makes substring throw.
            int end = createStr.indexOf(')');
            String data = createStr.substring(start, end);
            return Arrays.asList(data.split(","));
        }

        private String exprIndexType(String createStr, String idxNum) {
            // Splits the definition on the index name (used as a regular expression) and drops
            // text up to the first space of the leading part. Example: "CREATE UNIQUE INDEX idx_a
            // ON ..." gives "UNIQUE INDEX " and "CREATE INDEX idx_b ON ..." gives "INDEX ", both
            // handed to IndexType.of.
            String[] parts = createStr.split(idxNum);
            int index = parts[0].indexOf(" ") + 1;
            return parts[0].substring(index);
        }

        /**
         * Builds one catalog query for the batch that returns, per column, its type name,
         * formatted full type, a derived length, nullability, default expression and description,
         * then decodes numeric precision and scale.
         */
        @Override
        public Map<String, List<DesignerColumn>> batchLoadColumns(DBRoute route, List<String> tableNames) {
            if (tableNames.isEmpty()) {
                return new HashMap<>();
            }
            List<String> lowerCaseTables = tableNames.stream().map(String::toLowerCase).collect(Collectors.toList());
            SqlBuilder builder = new SqlBuilder();
            // flength is attlen for fixed-size types and atttypmod - 4 otherwise, since PostgreSQL
            // stores varchar(n) with a typmod of n + 4. Example: varchar(50) has attlen -1 and
            // atttypmod 54, giving 50. The default expression is joined in by a subquery over
            // pg_attrdef matched on column name.
            builder.append("/*dialect*/ select distinct  c.relname as ftablename,\n", new Object[0])
                    .append("a.attname   as fname,\n", new Object[0])
                    .append("format_type(a.atttypid, a.atttypmod)  as ffulltype,\n", new Object[0])
                    .append("(case when a.attlen > 0 then a.attlen else a.atttypmod - 4 end) as flength,\n", new Object[0])
                    .append(" not a.attnotnull  as fnullable,\n", new Object[0])
                    .append(" pg_get_expr(d.adbin,d.adrelid)          as fdefvalue,\n", new Object[0])
                    .append(" col_description(a.attrelid, a.attnum)                           as fdesc,\n", new Object[0])
                    .append(" a.attlen   as   fattlen,    a.atttypmod   as    fatttypmod     ,t.typname  as  ftype", new Object[0])
                    .append(" from pg_class c,\n", new Object[0])
                    .append(" pg_attribute a\n", new Object[0])
                    .append(" inner join (select  distinct a.attname, ad.adbin,ad.adrelid\n", new Object[0])
                    .append(" from pg_class c,\n", new Object[0])
                    .append(" pg_attribute a,\n", new Object[0])
                    .append(" pg_attrdef ad,\n", new Object[0])
                    .append(" pg_type t", new Object[0])
                    .append(" where ", new Object[0])
                    .appendIn("relname", lowerCaseTables.toArray())
                    .append(" and ad.adrelid = c.oid\n", new Object[0])
                    .append(" and adnum = a.attnum\n", new Object[0])
                    .append(" and attrelid = c.oid) as d on a.attname = d.attname\n", new Object[0])
                    .append("  , pg_type t ", new Object[0])
                    .append("where ", new Object[0])
                    .appendIn("c.relname", lowerCaseTables.toArray())
                    .append("  and a.attrelid = c.oid\n", new Object[0])
                    .append("  and a.attnum > 0 and a.atttypid = t.oid;", new Object[0]);
            // Rows are grouped by ftablename, creating each table's list when the table is first
            // seen.
            return DB.query(route, builder, rs -> {
                Map<String, List<DesignerColumn>> result = new HashMap<>(16);
                while (rs.next()) {
                    String tableName = rs.getString("ftablename");

                    result.putIfAbsent(tableName, new ArrayList<>());
                    List<DesignerColumn> cols = result.get(tableName);
                    DesignerColumn col = new DesignerColumn();
                    String name = rs.getString("fname");
                    String type = rs.getString("ftype");
                    // The derived length is set first and kept for every type except numeric,
                    // whose length is overwritten below.
                    int lenght = rs.getInt("flength");
                    boolean nullable = rs.getBoolean("fnullable");
                    Object defvalue = rs.getObject("fdefvalue");
                    String desc = rs.getString("fdesc");
                    col.setCode(name);
                    col.setName(name);
                    col.setType(type);
                    col.setFullType(rs.getString("ffulltype"));
                    Integer atttypmod = rs.getInt("fatttypmod");
                    col.setLength(lenght);
                    if (isNumricType(type)) {
                        // A numeric typmod holds ((precision << 16) | scale) + 4; subtraction
                        // binds tighter than the shift, so this is ((atttypmod - 4) >> 16) &
                        // 65535. Example: numeric(19,6) has atttypmod 1245194; minus 4 is 1245190,
                        // giving precision 19 and scale 6.
                        int precision = (atttypmod - 4 >> 16) & 65535;
                        int scale = (atttypmod - 4) & 65535;
                        col.setLength(precision);
                        col.setPrecision(precision);
                        col.setScale(scale);
                    }

                    col.setNotnull(!nullable);
                    String defstr = defvalue == null ? null : String.valueOf(defvalue);
                    // The default is cut at the first "::" to drop PostgreSQL's cast suffix.
                    // Example: "'0'::character varying" is stored as "'0'".
                    col.setDefValue(defstr == null ? null : defstr.split("::")[0]);
                    // A blank column description falls back to the column name, so the comment is
                    // never empty here.
                    if (StringUtils.isNotBlank(desc)) {
                        col.setComment(new LocaleString(desc));
                    } else {
                        col.setComment(new LocaleString(name));
                    }
                    cols.add(col);
                }
                return result;
            });

        }

        /**
         * Reads each index's definition from pg_indexes and derives the index type and columns by
         * parsing that text; the result columns are read by position (table, name, definition).
         */
        @Override
        public Map<String, List<DesignerIndex>> batchLoadIndexs(DBRoute route, List<String> tableNames) {
            if (tableNames.isEmpty()) {
                return new HashMap<>();
            }
            List<String> lowerCaseTables = tableNames.stream().map(String::toLowerCase).collect(Collectors.toList());
            SqlBuilder builder = new SqlBuilder();
            builder.append("/*dialect*/", new Object[0])
                    .append(" SELECT TABLENAME,INDEXNAME,INDEXDEF ", new Object[0])
                    .append(" FROM PG_INDEXES ", new Object[0])
                    .append(" WHERE ", new Object[0])
                    .appendIn("TABLENAME", lowerCaseTables.toArray());
            return DB.query(route, builder, rs -> {
                Map<String, List<DesignerIndex>> result = new HashMap<>(tableNames.size());
                while (rs.next()) {
                    String tableName = rs.getString(1);
                    result.putIfAbsent(tableName, new ArrayList<>());
                    List<DesignerIndex> idxs = result.get(tableName);
                    DesignerIndex idx = new DesignerIndex();
                    String name = rs.getString(2);
                    String indexof = rs.getString(3);
                    idx.setName(name);
                    idx.setCode(name);
                    idx.setIndexdef(indexof);
                    // The type comes from the words between "CREATE" and the index name, and the
                    // columns come from the first parenthesised list, both parsed by the helpers
                    // above.
                    idx.setIndexType(IndexType.of(exprIndexType(indexof, name)));
                    idx.setRefCols(exprIndexRef(indexof));
                    idxs.add(idx);
                }
                return result;

            });

        }

        /**
         * Joins TABLE_CONSTRAINTS with KEY_COLUMN_USAGE and CONSTRAINT_COLUMN_USAGE on constraint
         * name to get each constraint's column and type, with result columns read by position.
         */
        @Override
        public Map<String, List<DesignerConstaint>> batchLoadConstraints(DBRoute route, List<String> tableNames) {
            if (tableNames.isEmpty()) {
                return new HashMap<>();
            }
            List<String> lowerCaseTables = tableNames.stream().map(String::toLowerCase).collect(Collectors.toList());
            SqlBuilder builder = new SqlBuilder();
            builder.append("/*dialect*/", new Object[0])
                    .append(" SELECT TC.TABLE_NAME,TC.CONSTRAINT_NAME, KCU.COLUMN_NAME,", new Object[0])
                    .append(" TC.CONSTRAINT_TYPE ", new Object[0])
                    .append(" FROM ", new Object[0])
                    .append(" INFORMATION_SCHEMA.TABLE_CONSTRAINTS AS TC \n", new Object[0])
                    .append(" JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE AS KCU ON TC.CONSTRAINT_NAME = KCU.CONSTRAINT_NAME ", new Object[0])
                    .append(" JOIN INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE AS CCU ON CCU.CONSTRAINT_NAME = TC.CONSTRAINT_NAME ", new Object[0])
                    .append(" WHERE  ", new Object[0])
                    .appendIn("TC.TABLE_NAME", lowerCaseTables.toArray());
            return DB.query(route, builder, rs -> {
                Map<String, List<DesignerConstaint>> result = new HashMap<>(10);
                while (rs.next()) {
                    String tableName = rs.getString(1);
                    result.putIfAbsent(tableName, new ArrayList<>());
                    List<DesignerConstaint> constaints = result.get(tableName);
                    String name = rs.getString(2);
                    // Each result row becomes its own DesignerConstaint holding one column, so a
                    // multi-column constraint gives several entries with the same name; whether
                    // buildTableInfo merges them depends on the type's equals.
                    DesignerConstaint constaint = new DesignerConstaint();
                    constaints.add(constaint);
                    constaint.setName(name);
                    constaint.setCode(name);
                    constaint.setComment(new LocaleString(""));
                    constaint.getRefCols().add(rs.getString(3));
                    // Maps the information_schema CONSTRAINT_TYPE text, such as "PRIMARY KEY" or
                    // "UNIQUE", through ConstaintType.of.
                    constaint.setConstaintType(ConstaintType.of(rs.getString(4)));
                }
                return result;
            });

        }
    }


    /**
     * Reads structure from the KSQL_USERCOLUMNS, KSQL_INDEXES and KSQL_CONSTRAINTS views filtered
     * by KSQL_TABNAME, refining column types from pg_catalog. Primary keys come from
     * getPrimaryKeys for the route's actual database type. When the index view fails on a MySQL
     * route, indexes fall back to SHOW INDEX.
     */
    static class KSQLTableHandler implements IGetTableHandler {

        @Override
        public Map<String, List<DesignerColumn>> batchLoadColumns(DBRoute route, List<String> tableNames) {
            if (tableNames.isEmpty()) {
                return new HashMap<>();
            }
            // 所有表名转为小写
            List<String> lowerCaseTables = tableNames.stream().map(String::toLowerCase).collect(Collectors.toList());
            // Columns come from KSQL_USERCOLUMNS, filtered by the lower-cased names in
            // KSQL_TABNAME.
            SqlBuilder builder = new SqlBuilder();
            builder.append("SELECT TABLE_NAME,COLUMN_DEFAULT,IS_NULLABLE", new Object[0])
                    .append(",NUMERIC_SCALE,COLUMN_NAME,CHARACTER_MAXIMUM_LENGTH ", new Object[0])
                    .append(",DATA_TYPE  ", new Object[0])
                    .append(",NUMERIC_PRECISION  ", new Object[0])
                    .append("  ", new Object[0])
                    .append(" FROM KSQL_USERCOLUMNS WHERE ", new Object[0])
                    .appendIn("KSQL_TABNAME", lowerCaseTables.toArray());

            // Groups columns by table and then by column name, so the second query can find a
            // column by name; a repeated column name keeps the last row.
            Map<String, Map<String, DesignerColumn>> data = DB.query(route, builder, rs -> {
                Map<String, Map<String, DesignerColumn>> result = new HashMap<>(tableNames.size());
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    String name = rs.getString("COLUMN_NAME");
                    result.putIfAbsent(tableName, new HashMap<>());
                    DesignerColumn col = new DesignerColumn();
                    Object defvalue = rs.getObject("COLUMN_DEFAULT");
                    Object nullable = rs.getObject("IS_NULLABLE");
                    String type = rs.getString("DATA_TYPE");
                    Object length = rs.getObject("CHARACTER_MAXIMUM_LENGTH");
                    Object precision = rs.getObject("NUMERIC_PRECISION");
                    Object scale = rs.getObject("NUMERIC_SCALE");
                    String desc = "";
                    col.setCode(name);
                    col.setName(name);
                    col.setType(type);
                    col.setFullType(type);
                    col.setComment(new LocaleString(desc));
                    String defstr = defvalue == null ? null : String.valueOf(defvalue);
                    // As in the PostgreSQL handler, a default is cut at the first "::" to drop the
                    // cast.
                    col.setDefValue(defstr == null ? null : defstr.split("::")[0]);
                    // Length is CHARACTER_MAXIMUM_LENGTH when set, else NUMERIC_PRECISION, else
                    // -1, parsed through the string "-1". Example: a numeric(19,6) column has no
                    // character length, so it gets length 19 and scale 6. Precision is not set
                    // here, and these parses are not guarded.
                    col.setLength((length == null) ? Integer.parseInt(String.valueOf(precision == null ? "-1" : precision)) : Integer.parseInt(String.valueOf(length)));
                    col.setScale(scale == null ? 0 : Integer.parseInt(String.valueOf(scale)));
                    col.setNotnull("NO".equalsIgnoreCase(String.valueOf(nullable)));
                    result.get(tableName).put(name, col);
                }
                return result;
            });
            // A second catalog query reads each column's pg_type name and replaces the view's
            // DATA_TYPE with it. Matching is by exact table and column name, and columns not found
            // keep DATA_TYPE as their type; the full type stays DATA_TYPE.
            SqlBuilder typeBuild = new SqlBuilder();
            typeBuild.append("/*dialect*/", new Object[0])
                    .append(" select c.relname as ftablename,  a.attname   as fname, format_type(a.atttypid, a.atttypmod)  as ffulltype, t.typname  as  ftype " +
                            "  from pg_class c  inner join  " +
                            " pg_attribute a  on a.attrelid = c.oid\n" +
                            "             inner join pg_type t on a.atttypid = t.oid  where a.attnum > 0 and", new Object[0])
                    .appendIn("c.relname", lowerCaseTables.toArray());
            DB.query(route, typeBuild, rs -> {
                while (rs.next()) {
                    String table = rs.getString(1);
                    String column = rs.getString(2);
                    if (table != null && column != null) {
                        String fulltype = rs.getString(3);
                        String type = rs.getString(4);
                        Map<String, DesignerColumn> items = data.get(table);
                        if (items != null) {
                            DesignerColumn item = items.get(column);
                            if (item != null) {
                                item.setType(type);
                            }
                        }
                    }
                }
                // The callback only updates the columns already held in data, so the query's
                // return value is not needed.
                return null;
            });
            // Flattens the per-column maps into lists; order follows HashMap value order.
            Map<String, List<DesignerColumn>> resultData = new HashMap<>(16);
            for (Map.Entry<String, Map<String, DesignerColumn>> item :
                    data.entrySet()) {
                resultData.put(item.getKey(),
                        new ArrayList<>(item.getValue().values()));

            }
            return resultData;
        }

        /**
         * Reads index definitions from KSQL_INDEXES and parses them like the PostgreSQL handler.
         * If that fails on a MySQL route, it falls back to SHOW INDEX per table; on any other
         * database type the failure is only logged.
         */
        @Override
        public Map<String, List<DesignerIndex>> batchLoadIndexs(DBRoute route, List<String> tableNames) {
            // Created before the try so the catch block can fill it; the batch result is added
            // only after the whole query succeeds, so it is still empty when the catch runs.
            Map<String, List<DesignerIndex>> datas = new HashMap<>(tableNames.size());
            if (tableNames.isEmpty()) {
                return datas;
            }
            try {
                List<String> lowerCaseTables = tableNames.stream().map(String::toLowerCase).collect(Collectors.toList());
                SqlBuilder builder = new SqlBuilder();
                builder.append(" SELECT ", new Object[0])
                        .append(" INDEXNAME,INDEXDEF,TABLENAME ", new Object[0])
                        .append(" FROM KSQL_INDEXES ", new Object[0])
                        .append(" ", new Object[0])
                        .append(" WHERE ", new Object[0])
                        .appendIn("KSQL_TABNAME", lowerCaseTables.toArray());
                datas.putAll(DB.query(route, builder, rs -> {
                    Map<String, List<DesignerIndex>> result = new HashMap<>(tableNames.size());
                    while (rs.next()) {
                        String tableName = rs.getString("TABLENAME");
                        result.putIfAbsent(tableName, new ArrayList<>());
                        List<DesignerIndex> idxs = result.get(tableName);
                        DesignerIndex idx = new DesignerIndex();
                        String name = rs.getString("INDEXNAME");
                        String indexof = rs.getString("INDEXDEF");
                        idx.setName(name);
                        idx.setCode(name);
                        idx.setIndexdef(indexof);
                        idx.setIndexType(IndexType.of(exprIndexType(indexof, name)));
                        idx.setRefCols(exprIndexRef(indexof));
                        idxs.add(idx);
                    }
                    return result;

                }));
            } catch (Exception e) {
                // The fallback keys its lists by the original table names, not the lower-cased
                // ones; index type is not set, and errors inside it propagate to the caller.
                DBType type = DB.getDBType(route);
                if (DBType.MySQL == type) {
                    for (String tablename : tableNames) {
                        StringBuilder sbuilder = new StringBuilder();
                        sbuilder.append("/*dialect*/").append(" show index from ").append(tablename);
                        datas.putIfAbsent(tablename, new ArrayList<>());
                        // As in MySQLHandler, SHOW INDEX returns one row per column, so rows are
                        // grouped into one DesignerIndex per Key_name.
                        Map<String, DesignerIndex> tableIndexs = DB.query(route, sbuilder.toString(), rs -> {
                            Map<String, DesignerIndex> indexMap = new HashMap<>(5);
                            while (rs.next()) {
                                String indexName = rs.getString("Key_name");
                                String column = rs.getString("Column_name");
                                indexMap.putIfAbsent(indexName, new DesignerIndex());
                                DesignerIndex index = indexMap.get(indexName);
                                index.setCode(indexName);
                                index.setName(indexName);
                                index.setComment(new LocaleString(indexName));
                                index.getRefCols().add(column);
                                index.setTablename(tablename);
                            }
                            return indexMap;
                        });
                        datas.get(tablename).addAll(tableIndexs.values());

                    }
                } else {
                    // On non-MySQL routes the failure is logged and an empty map is returned for
                    // the batch.
                    log.error("数据表查询索引失败:" + e.getMessage(), e);
                }
            }

            return datas;
        }

        /**
         * Same parsing as PostgreSQLHandler.exprIndexRef: the first parenthesised list, split on
         * commas without trimming.
         */
        private List<String> exprIndexRef(String createStr) {
            // CREATE UNIQUE INDEX INDEX_NAME ON TABLE_NAME (COL_NAME)
            int start = createStr.indexOf('(') + 1;
            int end = createStr.indexOf(')');
            String data = createStr.substring(start, end);
            return Arrays.asList(data.split(","));
        }

        /**
         * Same parsing as PostgreSQLHandler.exprIndexType: the text before the index name, minus
         * its first word.
         */
        private String exprIndexType(String createStr, String idxNum) {
            String[] parts = createStr.split(idxNum);
            int index = parts[0].indexOf(" ") + 1;
            return parts[0].substring(index);
        }

        /**
         * Reads primary-key rows from KSQL_CONSTRAINTS and attaches the full primary-key column
         * list from getPrimaryKeys. That helper throws for database types it does not handle, and
         * it is called before the constraint query runs.
         */
        @Override
        public Map<String, List<DesignerConstaint>> batchLoadConstraints(DBRoute route, List<String> tableNames) {
            if (tableNames.isEmpty()) {
                return new HashMap<>();
            }
            List<String> lowerCaseTables = tableNames.stream().map(String::toLowerCase).collect(Collectors.toList());
            SqlBuilder builder = new SqlBuilder();
            builder.append("SELECT * FROM KSQL_CONSTRAINTS ", new Object[0])
                    .append(" WHERE ", new Object[0])
                    .appendIn("TABLE_NAME", lowerCaseTables.toArray())
                    .append(" and CONSTRAINT_TYPE = 'PRIMARY KEY'", new Object[0]);
            Map<String, List<String>> pkInfos = getPrimaryKeys(DB.getDBType(route), route, lowerCaseTables);
            return DB.query(route, builder, rs -> {
                Map<String, List<DesignerConstaint>> result = new HashMap<>(10);
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    List<String> cols = pkInfos.get(tableName);
                    // Tables with no primary-key columns from getPrimaryKeys are skipped entirely,
                    // so they get no list at all rather than an empty one.
                    if (cols == null || cols.isEmpty()) {
                        continue;
                    }
                    result.putIfAbsent(tableName, new ArrayList<>());
                    List<DesignerConstaint> constaints = result.get(tableName);
                    String name = rs.getString("CONSTRAINT_NAME");
                    DesignerConstaint constaint = new DesignerConstaint();
                    constaints.add(constaint);
                    constaint.setName(name);
                    constaint.setCode(name);

                    // refCols receives every primary-key column in the order getPrimaryKeys
                    // returned them; no comment is set on these constraints.
                    constaint.getRefCols().addAll(cols);
                    constaint.setConstaintType(ConstaintType.of(rs.getString("CONSTRAINT_TYPE")));
                }
                return result;
            });
        }
    }

    /**
     * 从底层实现取表信息
     */
    static class DefaultTableHandler implements IGetTableHandler {

        /**
         * Loads columns through DB.getFieldInfo, one metadata call per table. Results are keyed by
         * the lower-cased names, which getTableInfo also uses, so its lookups hit. Each column's
         * comment is empty.
         */
        @Override
        public Map<String, List<DesignerColumn>> batchLoadColumns(DBRoute route, List<String> tableNames) {
            if (tableNames.isEmpty()) {
                return new HashMap<>();
            }
            // 所有表名转为小写
            List<String> lowerCaseTables = tableNames.stream().map(String::toLowerCase).collect(Collectors.toList());

            Map<String, Map<String, DesignerColumn>> res = new HashMap<>(tableNames.size());
            for (String lowerTable : lowerCaseTables) {
                res.putIfAbsent(lowerTable, new HashMap<>());
                // Every requested table gets an entry, even when it has no fields.
                List<FieldInfo> fields = DB.getFieldInfo(route, lowerTable);
                for (FieldInfo field : fields) {
                    DesignerColumn col = new DesignerColumn();
                    String name = field.getFieldName();
                    col.setCode(String.valueOf(name));
                    col.setName(name);
                    col.setType(field.getDataType());
                    col.setFullType(field.getDataType());
                    String desc = "";
                    col.setComment(new LocaleString(desc));

                    Object defaultValue = field.getDataDefault();
                    col.setDefValue(defaultValue == null ? null : String.valueOf(defaultValue));
                    //长度为0时取精度
                    long fieldLenth = field.getDataLength();
                    if (fieldLenth == 0) {
                        fieldLenth = field.getDataPrecision();
                    }
                    col.setLength(fieldLenth);
                    col.setPrecision(field.getDataPrecision());
                    col.setScale(field.getDataScale());
                    // Not-null is the inverse of the field's isNullable flag.
                    col.setNotnull(!field.isNullable());
                    res.get(lowerTable).put(name, col);
                }

            }
            // Flattened from name-keyed HashMaps, so column order follows the map's iteration
            // order, not the field order DB.getFieldInfo returned.
            Map<String, List<DesignerColumn>> resultData = new HashMap<>(16);
            for (Map.Entry<String, Map<String, DesignerColumn>> item : res.entrySet()) {
                resultData.put(item.getKey(), new ArrayList<>(item.getValue().values()));
            }
            return resultData;
        }

        /**
         * Loads indexes through DB.getIndexInfo per table; every index is typed Common, with
         * refCols in IndexFieldInfo order.
         */
        @Override
        public Map<String, List<DesignerIndex>> batchLoadIndexs(DBRoute route, List<String> tableNames) {
            Map<String, List<DesignerIndex>> datas = new HashMap<>(tableNames.size());
            if (tableNames.isEmpty()) {
                return datas;
            }
            // A failure on any table is caught once for the whole batch; since results are copied
            // into datas only after the loop, the batch then returns an empty map.
            try {
                List<String> lowerCaseTables = tableNames.stream().map(String::toLowerCase).collect(Collectors.toList());
                Map<String, List<DesignerIndex>> res = new HashMap<>(tableNames.size());

                for (String lowTable : lowerCaseTables) {
                    res.putIfAbsent(lowTable, new ArrayList<>());
                    List<IndexInfo> indexInfos = DB.getIndexInfo(route, lowTable);
                    for (IndexInfo indexInfo : indexInfos) {
                        List<DesignerIndex> idxs = res.get(lowTable);
                        DesignerIndex idx = new DesignerIndex();
                        String indexName = indexInfo.getIndexName();
                        idx.setName(indexName);
                        idx.setCode(indexName);
                        // The index definition text is just the Common type's typeValue; no real
                        // definition is read here.
                        idx.setIndexdef(IndexType.Common.typeValue);
                        idx.setIndexType(IndexType.Common);
                        List<IndexInfo.IndexFieldInfo> indexfieldInfos = indexInfo.getIndexFieldInfo();
                        List<String> fieldNames = new ArrayList<>(10);
                        for (IndexInfo.IndexFieldInfo indexfieldInfo : indexfieldInfos) {
                            fieldNames.add(indexfieldInfo.getFieldName());
                        }
                        idx.setRefCols(fieldNames);
                        idxs.add(idx);
                    }
                }
                datas.putAll(res);
            } catch (Exception e) {
                log.error("数据表查询索引失败:" + e.getMessage(), e);
            }
            return datas;
        }

        /**
         * Builds primary-key constraints from DB.getPrimaryKeys per table. One DesignerConstaint
         * is made per key column, named after that column, and each carries the full key list as
         * refCols. Example: a key (fid, fseq) gives constraints "fid" and "fseq", each with
         * refCols [fid, fseq]. Failures are not caught here.
         */
        @Override
        public Map<String, List<DesignerConstaint>> batchLoadConstraints(DBRoute route, List<String> tableNames) {
            if (tableNames.isEmpty()) {
                return new HashMap<>();
            }
            List<String> lowerCaseTables = tableNames.stream().map(String::toLowerCase).collect(Collectors.toList());
            Map<String, List<DesignerConstaint>> res = new HashMap<>(10);
            for (String lowerTable : lowerCaseTables) {
                res.putIfAbsent(lowerTable, new ArrayList<>());
                List<DesignerConstaint> constaints = res.get(lowerTable);
                List<String> primaryKeys = DB.getPrimaryKeys(route, lowerTable);
                for (String primaryKey : primaryKeys) {
                    DesignerConstaint constaint = new DesignerConstaint();
                    constaints.add(constaint);
                    constaint.setName(primaryKey);
                    constaint.setCode(primaryKey);
                    constaint.setRefCols(primaryKeys);
                    constaint.setConstaintType(ConstaintType.Primary);
                }
            }

            return res;
        }
    }

    /**
     * Contract for per-dialect table readers: implementations supply the three batch loaders, and
     * the defaults wrap them for single tables, return empty ext info, and build dialect-specific
     * primary-key queries.
     */
    interface IGetTableHandler {
        /**
         * Wraps the name in a one-element batch and looks up the result by the exact string
         * passed; it returns null when the handler keyed the table differently or found nothing.
         */
        default List<DesignerColumn> getColumns(DBRoute route, String tablename) {
            List<String> list = new ArrayList<>(1);
            list.add(tablename);
            return this.batchLoadColumns(route, list).get(tablename);
        }

        /**
         * Same one-element-batch wrapper for indexes, with the same exact-key lookup.
         */
        default List<DesignerIndex> getIndexs(DBRoute route, String tablename) {
            List<String> list = new ArrayList<>(1);
            list.add(tablename);
            return this.batchLoadIndexs(route, list).get(tablename);
        }

        /**
         * Same one-element-batch wrapper for constraints, with the same exact-key lookup.
         */
        default List<DesignerConstaint> getConstraints(DBRoute route, String tablename) {
            List<String> list = new ArrayList<>(1);
            list.add(tablename);
            return this.batchLoadConstraints(route, list).get(tablename);
        }

        /**
         * Returns an immutable empty map; no handler in this class overrides it.
         */
        default Map<String, Object> getTableExtInfo(DBRoute route, String tablename) {
            return Collections.emptyMap();
        }

        /**
         * Batch loaders map each table name to its items; every implementation here returns an
         * empty map for an empty list, and the key case depends on the implementation.
         */
        Map<String, List<DesignerColumn>> batchLoadColumns(DBRoute route, List<String> tableNames);

        Map<String, List<DesignerIndex>> batchLoadIndexs(DBRoute route, List<String> tableNames);

        Map<String, List<DesignerConstaint>> batchLoadConstraints(DBRoute route, List<String> tableNames);


        /**
         * Returns an immutable empty map; no handler in this class overrides it.
         */
        default Map<String, Map<String, Object>> batchLoadTableExtInfo(DBRoute route, List<String> tableNames) {
            return Collections.emptyMap();
        }

        /**
         * Returns table name to primary-key column names for the given database type, keyed by the
         * table name as the query returns it. Oracle, DM and SQL Server are queried with
         * upper-cased names, PostgreSQL with lower-cased names, and MySQL with the names as given
         * within the current schema(). Oracle and PostgreSQL order columns by key position; other
         * types throw a RuntimeException.
         */
        default Map<String, List<String>> getPrimaryKeys(DBType dbType, DBRoute route, List<String> tableNames) {
            if (tableNames.isEmpty()) {
                return new HashMap<>();
            }
            SqlBuilder builder = new SqlBuilder();
            List<String> lowerCaseTables = tableNames.stream().map(String::toLowerCase).collect(Collectors.toList());
            List<String> upCaseTables = tableNames.stream().map(String::toUpperCase).collect(Collectors.toList());

            // Oracle and DM share the USER_CONSTRAINTS query, ordered by column position in the
            // key.
            if (DBType.Oracle == dbType || DBType.DM == dbType) {
                builder.append("/*dialect*/select col.column_name,col.table_name from user_constraints con, user_cons_columns col " +
                        "where con.constraint_name = col.constraint_name and con.constraint_type='P'", new Object[0])
                        .append(" and ", new Object[0]).appendIn("col.table_name", upCaseTables.toArray())
                        .append(" order by position", new Object[0]);
            } else if (DBType.MySQL == dbType) {
                // MySQL names its primary-key constraint 'PRIMARY', so key_column_usage is
                // filtered on that name; there is no ORDER BY in this branch.
                builder.append("/*dialect*/select column_name,table_name from information_schema.key_column_usage " +
                        "where TABLE_SCHEMA = schema() and constraint_name= 'PRIMARY' ", new Object[0])
                        .append(" and ", new Object[0]).appendIn("table_name", tableNames.toArray());
            } else if (DBType.PostgreSQL == dbType) {
                // 表名小写
                builder.append("/*dialect*/select kcu.column_name,kcu.table_name as key_column from information_schema.table_constraints tco " +
                        "join information_schema.key_column_usage kcu on kcu.constraint_name = tco.constraint_name " +
                        "and kcu.constraint_schema = tco.constraint_schema and kcu.constraint_name = tco.constraint_name " +
                        "where tco.constraint_type = 'PRIMARY KEY' ", new Object[0]).
                        append(" and ", new Object[0]).
                        appendIn("kcu.table_name", lowerCaseTables.toArray())
                        .append(" order by kcu.ordinal_position", new Object[0]);
            } else if (DBType.SQLServer == dbType) {
                // SQL Server reads the sysindexes, sysindexkeys, sysobjects and syscolumns
                // catalogs, keeping user tables whose index has a matching 'PK' object; table
                // names are upper-cased.
                builder.append("/*dialect*/select c.name,o.name from sysindexes i " +
                        "join sysindexkeys k on i.id = k.id and i.indid = k.indid " +
                        "join sysobjects o on i.id = o.id " +
                        "join syscolumns c on i.id=c.id and k.colid = c.colid " +
                        "where o.xtype = 'U' " +
                        "and exists(select 1 from sysobjects where xtype = 'PK' and name = i.name) ", new Object[0])
                        .append(" and ", new Object[0]).
                        appendIn("o.name", upCaseTables.toArray());
            } else {
                throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
            }
            // Every branch returns the column name first and the table name second, so the rows
            // are read by position regardless of the aliases used.
            return DB.query(route, builder, rs -> {
                Map<String, List<String>> cols = new HashMap<>(16);
                while (rs.next()) {
                    String table = rs.getString(2);
                    cols.putIfAbsent(table, new ArrayList<>());
                    List<String> list = cols.get(table);
                    list.add(rs.getString(1));
                }
                return cols;
            });
        }

    }

}
