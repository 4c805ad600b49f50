/*
 * Collects the database tables behind an entity's metadata and stores one row per table in
 * t_meta_tablediction, with the owning entity, app, parent table and caption. getTableRef walks
 * the entity's property tree into a table-to-owner map, adds extra tables for some base-data and
 * bill entities, then turns each table into a TableInfo. syncTableInfo replaces one entity's rows
 * inside a new transaction. syncAll fills in entities that have no rows yet: a distributed lock
 * keeps it to one run, worker tasks on a shared pool put insert parameters into one shared queue,
 * and the calling thread waits on a latch, then writes the queue in one batch and deletes
 * duplicate rows.
 */
package kd.bos.newdevportal.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 实体数据表工具类
 */
class EntityTableUtil {

    /**
     * Shared by the sync paths and the worker tasks to record failures, which are logged rather
     * than thrown.
     */
    private static Log log = LogFactory.getLog(EntityTableUtil.class);

    /**
     * Upper bound of the worker pool, read from the system property entityTableSync.maxThread with
     * a default of 5 and capped at 50; a value of 80 still gives 50.
     */
    private static int maxSize = Math.min(Integer.getInteger("entityTableSync.maxThread", 5), 50);


    /**
     * 获取实体中所有table表的引用信息
     *
     * @param entityMeta
     * @param mainEntityType
     * @return
     */
    private static Map<String, TableInfo> getTableRef(EntityMetadata entityMeta, MainEntityType mainEntityType) {
        // Both maps ignore case, so table names that differ only in case share one entry and a
        // later put replaces the earlier owner.
        Map<String, TableInfo> tableInfos = new CaseInsensitiveMap();
        Map<String, String> tableRef = new CaseInsensitiveMap();
        if (entityMeta == null) {
            return tableInfos;
        }
        // Each early return below gives an empty map, so syncTableInfo leaves the stored rows for
        // this entity unchanged.
        MainEntityType mainType = mainEntityType;
        if (mainType == null) {
            return tableInfos;
        }

        //过滤元数据
        if (mainType.isDbIgnore()) {
            return tableInfos;
        }

        // Entities whose alias equals this fixed value are skipped, the same as db-ignored ones.
        if ("t_isv_xxx".equalsIgnoreCase(mainType.getAlias())) {
            return tableInfos;
        }

        // The binder supplies two table-keyed maps: captions, and the entity type each table
        // belongs to; the loop at the end reads the type map for every collected table.
        EntityMetaTableBinder binder = new EntityMetaTableBinder(entityMeta, mainEntityType);
        Map<String, ILocaleString> tableDesc = binder.getTableDesc();
        Map<String, IDataEntityType> tableEntryIndexs = binder.getTableEntryProps();
        // The main table is recorded first; the property walk can then add entry, complex-type and
        // table-group tables.
        tableRef.put(mainType.getAlias(), mainEntityType.getName());

        for (IDataEntityProperty prop : mainType.getProperties()) {
            if (prop instanceof ISimpleProperty) {
                readSimpleProperty((ISimpleProperty) prop, tableRef, mainType);
            } else if (prop instanceof ICollectionProperty) {
                readCollectionProperty((ICollectionProperty) prop, tableRef, mainType);
            } else if (prop instanceof IComplexProperty) {
                readComplexProperty((IComplexProperty) prop, tableRef, mainType);
            }
        }
        // 单据基础资料 从基础资料继承的附属表添加
        MainEntity rootEntityMeta = entityMeta.getRootEntity();
        // Base-data roots get their four suffixed side tables only when the inherit path contains
        // one of the three fixed ids; other base data gets none.
        if (rootEntityMeta instanceof BaseEntity) {
            String inheritPath = entityMeta.getInheritPath();
            if (inheritPath.indexOf("6138b0d200000eac") >= 0 || inheritPath.indexOf("ab7efc31000015ac") >= 0 || inheritPath.indexOf("b0d31cea000006ac") >= 0) {
                addBaseDataExtTable((BaseEntity) rootEntityMeta, "UseReg", tableRef);
                addBaseDataExtTable((BaseEntity) rootEntityMeta, "Exc", tableRef);
                addBaseDataExtTable((BaseEntity) rootEntityMeta, "U", tableRef);
                addBaseDataExtTable((BaseEntity) rootEntityMeta, "M", tableRef);
            }
        } else if (rootEntityMeta instanceof BillEntity) {
            //追溯表和wbs表
            String tracker = ((BillEntity) rootEntityMeta).getLinkSet().getTrackerTable();
            // Bill tracker and snapshot tables are owned by the main entity and get the main type
            // as their entry type, so their parenttable is the main table's alias.
            String wbsnap = ((BillEntity) rootEntityMeta).getLinkSet().getWbSnapTable();
            if (StringUtils.isNotBlank(tracker)) {
                tableRef.put(tracker, mainType.getName());
                tableEntryIndexs.put(tracker, mainType);
            }
            if (StringUtils.isNotBlank(wbsnap)) {
                tableRef.put(wbsnap, mainType.getName());
                tableEntryIndexs.put(wbsnap, mainType);
            }
        }

        // Turns every collected table into one TableInfo, so each row written for the entity
        // shares the same entity id, app id and entity number.
        for (Map.Entry<String, String> entry : tableRef.entrySet()) {
            String tableName = entry.getKey();
            // tableInfos starts empty and the keys of tableRef are unique, so this yields a new
            // TableInfo each time.
            TableInfo tb = tableInfos.getOrDefault(tableName, new TableInfo());
            tb.setEntityId(entityMeta.getId());
            tb.setAppId(entityMeta.getBizappId());
            tb.setTableName(tableName);
            tb.setEntityNum(entityMeta.getKey());
            Map<String, Object> ext = tb.getExtInfo();
            IDataEntityType entryType = tableEntryIndexs.get(tableName);
            String ptable = "";
            // When the table is the entry type's own table, its parent type's alias is used;
            // otherwise the table is a split or extension of that type and the type's alias is
            // used. With main table t_a and an entry table t_a_e whose parent is the main type,
            // both t_a_e and a group table t_a_g mapped to the main type get parenttable t_a.
            if (StringUtils.equalsIgnoreCase(entryType.getAlias(), tableName)) {
                ptable = entryType == null ? "" : entryType.getParent() == null ? "" : entryType.getParent().getAlias();
            } else {
                ptable = entryType.getAlias();
            }
            // Stored in lower case, so the same table gets the same value no matter how the alias
            // is cased.
            ext.put("parenttable", ptable.toLowerCase());
            // putIfAbsent keeps any caption already present in the ext map.
            ext.putIfAbsent("caption", tableDesc.get(tableName));
            tb.setExtInfo(ext);
            tableInfos.put(tableName, tb);
        }
        return tableInfos;
    }


    /**
     * 初始化基础资料子表（主表字段）
     *
     * @param baseEntity
     * @param suffix
     * @param tableMapping
     */
    private static void addBaseDataExtTable(BaseEntity baseEntity, String suffix, Map<String, String> tableMapping) {
        // Side table name is the base table name plus the suffix in upper case; base table t_bd_x
        // with suffix U gives T_BD_X_U.
        String usereg = String.format("%s_%s", baseEntity.getTableName(), suffix).toUpperCase();
        // With the check switched off, the table is registered without asking the database whether
        // it exists; with it on, only tables that exist are kept.
        if (!checkBaseDataExtTable() || DB.exitsTable(DBRoute.of(baseEntity.getdbRoute()), usereg)) {
            tableMapping.put(usereg, baseEntity.getKey());
        }
    }


    /**
     * Controlled by the system property devp.entitytable.check.enable, which is on unless set to
     * false.
     */
    private static boolean checkBaseDataExtTable() {
        return (Boolean.parseBoolean(System.getProperty("devp.entitytable.check.enable", "true")));
    }


    /**
     * Records the table that physically holds this field, which includes its table group, against
     * the name of the entity or entry that owns it.
     */
    private static void readSimpleProperty(ISimpleProperty prop, Map<String, String> tableNames, MainEntityType mainType) {
        tableNames.put(getTableName(prop), getPropEntryKey(prop));
    }

    /**
     * Entries that are db-ignored or have no alias add nothing, and neither do their child
     * properties.
     */
    private static void readCollectionProperty(ICollectionProperty prop, Map<String, String> tableNames, MainEntityType mainType) {
        if (prop.isDbIgnore()) {
            return;
        }

        if (StringUtils.isBlank(prop.getItemType().getAlias())) {
            return;
        }
        //子表信息
        tableNames.put(prop.getItemType().getAlias(), prop.getName());
        for (IDataEntityProperty child : prop.getItemType().getProperties()) {
            if (child instanceof ISimpleProperty) {
                //子表字段
                readSimpleProperty((ISimpleProperty) child, tableNames, mainType);
            } else if (child instanceof ICollectionProperty) {
                readCollectionProperty((ICollectionProperty) child, tableNames, mainType);
            } else if (child instanceof IComplexProperty) {
                readComplexProperty((IComplexProperty) child, tableNames, mainType);
            }
        }
    }

    /**
     * The table holding the reference field itself is recorded before the checks, so a db-ignored
     * complex property still contributes its host table.
     */
    private static void readComplexProperty(IComplexProperty prop, Map<String, String> tables, MainEntityType mainType) {
        tables.put(getTableName(prop), getPropEntryKey(prop));
        if (prop.isDbIgnore()) {
            return;
        }

        // A complex property that has the main type's name is not expanded, which stops the walk
        // from recursing back into the main entity.
        if (StringUtils.equalsIgnoreCase(mainType.getName(), prop.getName())) {
            return;
        }

        // The complex type's own table is mapped to the property name and its children are walked
        // recursively.
        String tableName = prop.getComplexType().getAlias();
        tables.put(tableName, prop.getName());
        for (IDataEntityProperty child : prop.getComplexType().getProperties()) {
            if (child instanceof ISimpleProperty) {
                readSimpleProperty((ISimpleProperty) child, tables, mainType);
            } else if (child instanceof ICollectionProperty) {
                readCollectionProperty((ICollectionProperty) child, tables, mainType);
            } else if (prop instanceof IComplexProperty) {
                readComplexProperty((IComplexProperty) child, tables, mainType);
            }
        }
    }

    /**
     * 根据实体ID获取实体所有表信息
     *
     * @param entityId
     * @return
     */
    public static Map<String, TableInfo> getTableRef(String entityId) {
        // Loads runtime metadata by id; a missing entity or one that builds no data type gives an
        // empty map.
        Map<String, TableInfo> tableRef = new CaseInsensitiveMap();
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        if (entityMeta == null) {
            return tableRef;
        }
        MainEntityType mainType = entityMeta.buildDataEntityType();
        if (mainType == null) {
            return tableRef;
        }
        return getTableRef(entityMeta, mainType);
    }

    /**
     * Blank table group gives the parent's alias; otherwise alias and group are joined, so parent
     * t_a with group g gives t_a_g. No parent, or a db-ignored parent, gives an empty string.
     */
    public static String getTableName(IDataEntityProperty prop) {
        if (prop.getParent() == null || prop.getParent().isDbIgnore()) {
            return "";
        }
        return StringUtils.isBlank(prop.getTableGroup()) ? prop.getParent().getAlias() :
                String.format("%s_%s", prop.getParent().getAlias(), prop.getTableGroup());
    }

    /**
     * Name of the entity or entry that owns the field, with null turned into an empty string.
     */
    public static String getPropEntryKey(ISimpleProperty prop) {
        String parentKey = prop.getParent().getName();
        return parentKey == null ? "" : parentKey;
    }

    private static String getPropEntryKey(IComplexProperty prop) {
        String parentKey = prop.getParent().getName();
        return parentKey == null ? "" : parentKey;

    }

    /**
     * One row of t_meta_tablediction: tableName, entityId and appId go to their own columns, and
     * extInfo (parenttable and caption) is written as JSON to fdata.
     */
    static class TableInfo {
        private String pk;
        private String appId = "";
        private String entityId = "";
        /**
         * Mutable map that getTableRef fills in place; setExtInfo writes back the same instance.
         */
        private Map<String, Object> extInfo = new HashMap<>();
        private String tableName;

        private String entityNum = "";


        public String getPk() {
            return pk;
        }

        public void setPk(String pk) {
            this.pk = pk;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getEntityId() {
            return entityId;
        }

        public void setEntityId(String entityId) {
            this.entityId = entityId;
        }

        public Map<String, Object> getExtInfo() {
            return extInfo;
        }

        public void setExtInfo(Map<String, Object> extInfo) {
            this.extInfo = extInfo;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public String getEntityNum() {
            return entityNum;
        }

        public void setEntityNum(String entityNum) {
            this.entityNum = entityNum;
        }

        public TableInfo() {
        }

        /**
         * Null app and entity ids become empty strings, and a null ext map becomes a new empty
         * map; pk and tableName are stored as given.
         */
        public TableInfo(String pk, String appId, String entityId, String entityNum, Map<String, Object> extInfo, String tableName) {
            this.pk = pk;
            this.appId = appId == null ? "" : appId;
            this.entityId = entityId == null ? "" : entityId;
            this.extInfo = extInfo == null ? new HashMap() : extInfo;
            this.tableName = tableName;
            this.entityNum = entityNum;
        }
    }

    /**
     * 实体数据表同步
     *
     * @param entityMeta
     */
    static void syncTableInfo(EntityMetadata entityMeta, MainEntityType mainEntityType) {
        // The outer catch logs and swallows every failure, so callers are never told that a sync
        // failed.
        try {
            // requiresNew runs delete and insert in a transaction of their own, separate from any
            // transaction the caller holds.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    Map<String, TableInfo> tableRef = getTableRef(entityMeta, mainEntityType);
                    if (tableRef.isEmpty()) {
                        // Returning before the delete keeps the stored rows when no tables were
                        // found.
                        return;
                    }
                    // Deleting before inserting in the same transaction replaces the entity's rows
                    // instead of adding to them.
                    deleteByEntityId(Collections.singletonList(entityMeta.getId()));
                    insertTableInfo(tableRef.values());
                } catch (Exception e) {
                    // Marking rollback before rethrowing undoes the delete if the insert fails, so
                    // the old rows stay.
                    txHandle.markRollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            log.error("数据表信息同步失败:" + e.getMessage(), e);
        }
    }


    /**
     * Column order fixes the order of the five parameters that insertTableInfo and SyncTask build.
     */
    private static String INSERTSQL = "insert into T_META_TABLEDICTION(fid,ftablename,fmainentityid,fappid,fdata) values (?, ?, ?, ?, ?)";

    /**
     * 数据入库
     *
     * @param datas
     */
    private static void insertTableInfo(Collection<TableInfo> datas) {
        // Ids are generated in one call sized to the collection and used in iteration order, one
        // per row.
        List<Object[]> insertData = new ArrayList<>(datas.size());
        String[] pks = DB.genStringIds("t_meta_tablediction", datas.size());
        int i = 0;
        for (TableInfo tableInfo : datas) {
            SqlParameter[] param = new SqlParameter[5];
            param[0] = new SqlParameter(":fid", 12, pks[i]);
            param[1] = new SqlParameter(":ftablename", 12, tableInfo.getTableName());
            param[2] = new SqlParameter(":fmainentityid", 12, tableInfo.getEntityId());
            param[3] = new SqlParameter(":fappid", 12, tableInfo.getAppId());
            param[4] = new SqlParameter(":fdata", 2011, SerializationUtils.toJsonString(tableInfo.getExtInfo()));
            insertData.add(param);
            i++;
        }
        DB.executeBatch(DBRoute.meta, INSERTSQL, insertData);
    }


    /**
     * 根据实体Id清理table信息
     *
     * @param entityIds
     */
    private static void deleteByEntityId(List<String> entityIds) {
        // One statement removes the rows of all given entities through an IN clause.
        SqlBuilder builder = new SqlBuilder();
        builder.append(" delete from t_meta_tablediction where ")
                .appendIn("fmainentityid", entityIds.toArray());
        DB.execute(DBRoute.meta, builder);
    }

    /**
     * 根据实体编码同步实体数据表信息
     *
     * @param entityNum
     */
    static void syncTableInfoByNum(String entityNum) {
        // Looks the entity up by number and reads its design metadata with readMeta, while
        // getTableRef(String) reads runtime metadata.
        String id = MetadataDao.getIdByNumber(entityNum, MetaCategory.Entity);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        MainEntityType mainEntityType = entityMetadata.buildDataEntityType();
        syncTableInfo(entityMetadata, mainEntityType);
    }


    /**
     * --------------------------
     * 实体数据表信息升级
     * -------------------------------
     */

    private static ThreadPool pool = ThreadPools.newCachedThreadPool("entityTableUpgradeSyncPool", 1, maxSize);

    /**
     * The lock key joins the cluster name, the current account id and a fixed suffix, so one sync
     * can run per account in a cluster.
     */
    private static String getUpgradeLockPath() {
        RequestContext requestContext = RequestContext.get();
        return String.format("%s_%s_%s", Instance.getClusterName(), requestContext.getAccountId(), "devpn_tabledict_sync");
    }

    public static void syncAll() {
        try {
            long cost = 0;
            String lockPath = getUpgradeLockPath();
            try (DLock lock = DLock.create(lockPath)) {
                // tryLock(0) does not wait; when another run holds the lock, this call logs and
                // returns.
                if (!lock.tryLock(0)) {
                    log.info("EntityTableSyncTask.log : task is already running");
                    return;
                }
                // Picks design entities of any type except '2' that have no row in
                // t_meta_tablediction yet, so a repeated run only handles what is still missing.
                List<String> mainEntityIds = DB.query(DBRoute.meta,
                        " select t1.fid from t_meta_entitydesign t1 where t1.ftype != '2' and fid not in ( select fmainentityid from t_meta_tablediction )   ",
                        rs1 -> {
                            List<String> idList = new ArrayList<>(10);
                            while (rs1.next()) {
                                idList.add(rs1.getString("fid"));
                            }
                            return idList;
                        });

                // Every task appends to this one queue, so the insert happens here in a single
                // batch instead of per entity.
                ConcurrentLinkedQueue<SqlParameter[]> param = new ConcurrentLinkedQueue<>();
                // Task count comes from devp.tabledict.upgradethread.size, by default maxSize / 2
                // + 1; with maxSize 5 that is 3.
                List<SyncTask> tasks = buildTask(mainEntityIds, param, Integer.getInteger("devp.tabledict.upgradethread.size", maxSize / 2 + 1));
                // One count per task; each task counts down in its finally block when it ends.
                CountDownLatch locker = new CountDownLatch(tasks.size());
                RequestContext rs = RequestContext.get();
                for (SyncTask task : tasks) {
                    // The latch is attached only after buildTask, so it must be set before the
                    // task is handed to the pool.
                    task.getContext().setBasLocker(locker);
                    pool.execute(task, rs);
                }
                // The wait is capped at 3600 seconds, added up in 5-second steps; after that the
                // rows collected so far are written even if tasks are still running.
                long maxUpgradeTime = 60 * 60;
                while (locker.getCount() > 0 && cost <= maxUpgradeTime) {
                    try {
                        // A true result means every task finished, so the loop stops without
                        // adding to the elapsed time.
                        if (locker.await(5, TimeUnit.SECONDS)) {
                            break;
                        }
                        cost += 5;
                    } catch (InterruptedException e) {
                        log.error("datatablesync err :" + e.getMessage(), e);
                    }
                }

                if (!param.isEmpty()) {
                    // Copies the queue's current contents; rows that tasks add after this point
                    // are not written by this run.
                    List<Object[]> insertParams = new ArrayList<>(param);
                    String[] ids = DB.genStringIds("t_meta_tablediction", insertParams.size());
                    int i = 0;
                    for (Object[] sqlParam : insertParams) {
                        // Replaces the empty placeholder id that each task put in slot 0 with a
                        // newly generated id.
                        sqlParam[0] = new SqlParameter(":fid", 12, ids[i++]);
                    }
                    DB.executeBatch(DBRoute.meta, INSERTSQL, insertParams);
                }
                //清理重复数据
                clearDuplicateData();
            } finally {
                log.info("实体数据表信息同步结束");
            }
        } catch (Exception e) {
            log.error("同步数据表失败:" + e.getMessage(), e);
        }
    }


    /**
     * 清理意外产生的重复数据
     */
    public static void clearDuplicateData() {
        // Returns all rows of any table name that has more than one row for some entity, so rows
        // of other entities with the same table name come back as well.
        String sql = " select fid ,fmainentityid , ftablename from t_meta_tablediction where ftablename in ( select ftablename from t_meta_tablediction group by ftablename,fmainentityid having count(1)>1) ";

        Map<String, Boolean> sign = new HashMap<>(16);
        Set<String> duplicatePk = new HashSet<>(16);
        try (DataSet dataSet = DB.queryDataSet("entitytablesync", DBRoute.meta, sql);) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String pk = row.getString("fid");
                String entityId = row.getString("fmainentityid");
                String tableName = row.getString("ftablename");
                // The first row seen for each entity and table pair is kept, and every later row
                // for that pair is marked; three rows for one entity and table leave one and
                // delete two.
                Boolean oldValue = sign.put(String.format("%s_%s", entityId, tableName), true);
                if (oldValue != null) {
                    duplicatePk.add(pk);
                }
            }
        }
        if (duplicatePk.isEmpty()) {
            return;
        }
        SqlBuilder deleteBuild = new SqlBuilder();
        deleteBuild.append("delete from t_meta_tablediction where ")
                .appendIn("fid", duplicatePk.toArray());
        DB.execute(DBRoute.meta, deleteBuild);
    }


    /**
     * 构建同步任务
     *
     * @param mainEntityIds
     * @param shareParam
     * @param maxConcurrency
     * @return
     */
    private static List<SyncTask> buildTask(List<String> mainEntityIds, ConcurrentLinkedQueue<SqlParameter[]> shareParam, int maxConcurrency) {
        // With no more ids than the limit, one task gets all of them; an empty id list still
        // yields one task, which counts the latch down at once.
        List<SyncTask> tasks = new ArrayList<>(1);
        if (mainEntityIds.size() <= maxConcurrency) {
            SyncTaskContext taskContext = new SyncTaskContext(shareParam, mainEntityIds);
            SyncTask task = new SyncTask();
            task.setContext(taskContext);
            tasks.add(task);
        } else {
            // Slice size is ids / limit + 1; 23 ids and limit 4 give size 6 and tasks of 6, 6, 6
            // and 5 ids.
            int singleTaskNums = (mainEntityIds.size() / maxConcurrency) + 1;
            for (int i = 0; i < mainEntityIds.size(); i = i + singleTaskNums) {
                // Each slice is a subList view of the queried id list, and no task's slice
                // overlaps another's.
                SyncTaskContext context = new SyncTaskContext(shareParam, mainEntityIds.subList(i, Math.min(i + singleTaskNums, mainEntityIds.size())));
                SyncTask task = new SyncTask();
                task.setContext(context);
                tasks.add(task);
            }
        }
        return tasks;
    }


    /**
     * Holds what one task shares with syncAll: the common parameter queue, the common latch and
     * its own slice of entity ids.
     */
    static final class SyncTaskContext {
        private ConcurrentLinkedQueue<SqlParameter[]> prams;
        private CountDownLatch basLocker;
        private List<String> entityIds;

        public void setBasLocker(CountDownLatch locker) {
            this.basLocker = locker;
        }

        public CountDownLatch getBasLocker() {
            return basLocker;
        }

        public ConcurrentLinkedQueue<SqlParameter[]> getPrams() {
            return prams;
        }

        public void setPrams(ConcurrentLinkedQueue<SqlParameter[]> prams) {
            this.prams = prams;
        }

        public List<String> getEntityIds() {
            return entityIds;
        }

        public void setEntityIds(List<String> entityIds) {
            this.entityIds = entityIds;
        }

        public SyncTaskContext(ConcurrentLinkedQueue<SqlParameter[]> prams, List<String> entityIds) {
            this.prams = prams;
            this.entityIds = entityIds;
        }
    }

    static class SyncTask implements Runnable {
        private SyncTaskContext context;

        public SyncTaskContext getContext() {
            return context;
        }


        public void setContext(SyncTaskContext context) {
            this.context = context;
        }

        @Override
        public void run() {
            // If anything escapes run, the handler counts the latch down as well, so the waiting
            // thread is not left waiting on this task.
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> {
                context.getBasLocker().countDown();
            });
            try {
                for (String entityId : context.getEntityIds()) {
                    // Stops before the next entity once the shared latch has already reached zero.
                    if (context.getBasLocker().getCount() <= 0) {
                        return;
                    }
                    // A failure in one entity is logged and the loop moves on to the next, so one
                    // bad entity does not stop the rest of the slice.
                    try {
                        Map<String, EntityTableUtil.TableInfo> tableRef = EntityTableUtil.getTableRef(entityId);
                        for (Map.Entry<String, EntityTableUtil.TableInfo> entry : tableRef.entrySet()) {
                            SqlParameter[] param = new SqlParameter[5];
                            //占位的
                            param[0] = new SqlParameter(":fid", 12, "");
                            param[1] = new SqlParameter(":ftablename", 12, entry.getValue().getTableName());
                            param[2] = new SqlParameter(":fmainentityid", 12, entry.getValue().getEntityId());
                            param[3] = new SqlParameter(":fappid", 12, entry.getValue().getAppId());
                            param[4] = new SqlParameter(":fdata", 2011, SerializationUtils.toJsonString(entry.getValue().getExtInfo()));
                            context.getPrams().add(param);
                        }
                    } catch (Throwable e) {
                        log.error("synctableref err:" + e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                log.error(e);
            } finally {
                // Counts down once per task whether the slice finished, stopped early or failed,
                // which lets syncAll's wait end.
                context.getBasLocker().countDown();
            }
        }
    }
}
