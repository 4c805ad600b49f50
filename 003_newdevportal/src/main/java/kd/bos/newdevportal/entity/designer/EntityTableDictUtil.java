/*
 * Builds a table dictionary from entity metadata: for each bill-type entity it works out every
 * physical table, meaning main and entry tables, split-suffix tables, multilingual "_L" tables,
 * "_SN" signature tables, multi-select basedata tables and attachment tables, each with column
 * descriptions. buildData sends every entity through getTableInfo, which expands split-table
 * suffixes and calls genAllTableInfo once per physical name; genAllTableInfo adds key columns,
 * field columns and the side tables. updateEntityTableDict handles one entity: it reuses
 * dictionary ids already stored in T_META_TABLEDICT, inserts rows for missing names, then deletes
 * and reinserts that entity's T_META_TABLEREF rows. batchUpdateEntityTableDict handles many
 * entities and shares table ids through a map the caller supplies; insertTableDict later writes
 * that map's names into the dictionary. Column lengths come from two static lookup maps filled
 * once in the static initializer.
 */
package kd.bos.newdevportal.entity.designer;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.ShardingUtil;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.LinkEntryEntity;
import kd.bos.metadata.entity.LinkSetItem;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.IBasedataField;
import kd.bos.metadata.entity.businessfield.ItemClassField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.mservice.svc.picture.IPictureMetaProxy;
import kd.bos.service.ServiceFactory;

/**
 * 根据实体元数据构建表字典
 *
 */
class EntityTableDictUtil {
    /**
     * Resource project name passed to ResManager.loadKDString for every localized column
     * description built below.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    /**
     * One physical table: its name, display name, the id of the main entity that owns it, the last
     * modifier and its column list. Equality uses only tableName and srcMainEntityId, so two
     * entries for the same table under the same main entity are equal even when their columns
     * differ.
     */
    static class EntityTableData {
        /**
         * Empty-string defaults mean a freshly built instance serializes name and display name as
         * "" rather than null.
         */
        String id = "";
        String tableName = "";
        String srcMainEntityId = "";
        String tableDisplayName = "";
        String srcEntityItemId = "";
        Date createDate;
        Date modifyDate;
        /**
         * User id taken from getModifierId; 0 when no modifier could be read or parsed.
         * batchUpdateEntityTableDict copies it into the shared mapping under "modifierid".
         */
        long modifierid;
        List<ColumnDesc> cols = new ArrayList<>();

        /**
         * The constructor and setTableName lowercase the name, but the generators in this class
         * assign the tableName field directly, so the names they build keep the case given in the
         * metadata.
         */
        public EntityTableData(String tableName, String parentMetaId) {
            this.tableName = tableName.toLowerCase();
            this.srcMainEntityId = parentMetaId;
        }

        public EntityTableData() {
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName.toLowerCase();
        }

        public String getSrcMainEntityId() {
            return srcMainEntityId;
        }

        public void setSrcMainEntityId(String srcMainEntityId) {
            this.srcMainEntityId = srcMainEntityId;
        }

        public String getTableDisplayName() {
            return tableDisplayName;
        }

        public void setTableDisplayName(String tableDisplayName) {
            this.tableDisplayName = tableDisplayName;
        }

        public String getSrcEntityItemId() {
            return srcEntityItemId;
        }

        public void setSrcEntityItemId(String srcEntityItemId) {
            this.srcEntityItemId = srcEntityItemId;
        }

        public Date getCreateDate() {
            return createDate;
        }

        public void setCreateDate(Date createDate) {
            this.createDate = createDate;
        }

        public Date getModifyDate() {
            return modifyDate;
        }

        public void setModifyDate(Date modifyDate) {
            this.modifyDate = modifyDate;
        }

        public List<ColumnDesc> getCols() {
            return cols;
        }

        public void setCols(List<ColumnDesc> cols) {
            this.cols = cols;
        }

        public long getModifierid() {
            return modifierid;
        }

        public void setModifierid(long modifierid) {
            this.modifierid = modifierid;
        }

        /**
         * Produces the keys "tableName", "tableDisplayName" and "list", where "list" holds one map
         * per column from ColumnDesc.convertToMap. The list is always present and is empty when
         * there are no columns; id, owner, dates and modifier are left out. fromMap reads the same
         * keys back.
         */
        public Map<String, Object> convertToMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("tableName", this.tableName);
            map.put("tableDisplayName", this.tableDisplayName);
            List<Map<String, Object>> listData = new ArrayList<>();
            map.put("list", listData);
            if (!this.cols.isEmpty()) {
                for (ColumnDesc info : this.cols) {
                    listData.add(info.convertToMap());
                }
            }
            return map;
        }

        /**
         * Inverse of convertToMap. "tableName" and "tableDisplayName" must be present, because
         * toString on a missing value throws NullPointerException. "list" may arrive as a List of
         * maps or as JSON text that SerializationUtils parses; when it is blank the column list
         * stays empty.
         */
        public static EntityTableData fromMap(Map<String, Object> data) {
            EntityTableData tableInfo = new EntityTableData();
            tableInfo.tableName = data.get("tableName").toString();
            tableInfo.tableDisplayName = data.get("tableDisplayName").toString();
            if (StringUtils.isNotBlank(data.get("list"))) {
                List<Map<String, Object>> listDatas = null;
                // A List value is cast without checking its elements, so every element must
                // already be a Map shaped like ColumnDesc.convertToMap output.
                if (data.get("list") instanceof List) {
                    listDatas = (List<Map<String, Object>>) data.get("list");
                } else {
                    listDatas = SerializationUtils.fromJsonStringToList(data.get("list").toString(), Map.class);
                }

                for (Map<String, Object> col : listDatas) {
                    tableInfo.cols.add(ColumnDesc.fromMapData(col));
                }
            }
            return tableInfo;
        }

        /**
         * Both compared fields are checked null-safely: two null names count as equal, and a null
         * name never equals a non-null one.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            EntityTableData other = (EntityTableData) obj;
            if (tableName == null) {
                if (other.tableName != null)
                    return false;
            } else if (!tableName.equals(other.tableName))
                return false;
            if (srcMainEntityId == null) {
                if (other.srcMainEntityId != null)
                    return false;
            } else if (!srcMainEntityId.equals(other.srcMainEntityId))
                return false;
            return true;
        }
    }

    /**
     * One column of a table. key is the field key (empty for generated key columns), fieldName is
     * the physical column name, des is the description, typeName is a JDBC type name, length is
     * text such as "50" or "(23,10)", and isPrimary marks the table's own primary key column.
     */
    static class ColumnDesc {
        String key;
        String fieldName;
        String des;
        String typeName;
        boolean mustInput;
        String length;
        boolean isPrimary;

        ColumnDesc() {
        }

        /**
         * Reads the same keys that convertToMap writes. mustInput and isPrimary are unboxed, so
         * both must be present as Boolean values; a missing value throws NullPointerException.
         */
        public static ColumnDesc fromMapData(Map<String, Object> data) {
            ColumnDesc col = new ColumnDesc();
            col.key = (String) data.get("key");
            col.fieldName = (String) data.get("fieldName");
            col.des = (String) data.get("des");
            col.typeName = (String) data.get("typeName");
            col.mustInput = (boolean) data.get("mustInput");
            col.length = (String) data.get("length");
            col.isPrimary = (boolean) data.get("isPrimary");
            return col;
        }

        public Map<String, Object> convertToMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("key", this.key);
            map.put("fieldName", this.fieldName);
            map.put("des", this.des);
            map.put("typeName", this.typeName);
            map.put("mustInput", this.mustInput);
            map.put("length", this.length);
            map.put("isPrimary", this.isPrimary);
            return map;
        }

        /**
         * Used by the generators below; the length argument is usually taken from getDefaultLength
         * and may be "".
         */
        ColumnDesc(String key, String fieldName, String des, String typeName, boolean mustInput, String length,
                boolean isPrimary) {
            this.key = key;
            this.fieldName = fieldName;
            this.des = des;
            this.typeName = typeName;
            this.mustInput = mustInput;
            this.length = length;
            this.isPrimary = isPrimary;
        }
    }

    /**
     * Collects the tables behind a bill's link set: the relation-tracker tables and one link-entry
     * table per link set item. It returns an empty list for null metadata, for a root that is not
     * a BillEntity, or when there is no link set.
     */
    private static List<EntityTableData> getLinkSetSchema(EntityMetadata meta) {
        List<EntityTableData> list = new ArrayList<>();
        if (meta == null || !(meta.getRootEntity() instanceof BillEntity)) {
            return list;
        }

        // Read once from the bill's metadata and passed to getTableInfo for both tracker and
        // link-entry tables.
        boolean useSharding = ShardingUtil.isUseSharding(meta);

        BillEntity rootEntity = (BillEntity) meta.getRootEntity();
        if (rootEntity.getLinkSet() != null) {
            // 关系追踪表
            EntityMetadata entityMeta = rootEntity.getLinkSet().createTrackerMetadata();
            // createTrackerMetadata may return null; the tracker tables are then skipped, while
            // the link entries below are still processed.
            if (entityMeta != null) {
                // The tracker root takes the bill root's database route before its tables are
                // read.
                entityMeta.getRootEntity().setdbRoute(meta.getRootEntity().getdbRoute());
                for (Entity entity : entityMeta.getEntitys()) {
                    // getTableInfo stamps each entry with the tracker metadata's root id; the next
                    // line replaces it with the bill's root id, so tracker tables are recorded
                    // under the bill.
                    List<EntityTableData> trackTable = getTableInfo(entityMeta, entity, useSharding);
                    trackTable.stream().forEach(e -> e.setSrcMainEntityId(meta.getRootEntity().getId())); // 设置关系追踪关联关系
                    list.addAll(trackTable);
                }
            }

            // 关联分录
            for (LinkSetItem item : rootEntity.getLinkSet().getItems()) {
                // Each item builds its link entry against the bill's metadata; a null result adds
                // no tables for that item.
                LinkEntryEntity linkEntryEntity = item.createLinkEntryEntity(meta);
                if (linkEntryEntity != null) {
                    // Here the metadata passed in is the bill's own, so genAllTableInfo already
                    // sets the bill's root id and the forEach below assigns the same value again.
                    List<EntityTableData> linkTable = getTableInfo(meta, linkEntryEntity, useSharding);
                    linkTable.stream().forEach(t -> t.setSrcMainEntityId(meta.getRootEntity().getId())); // 设置关联分录关联关系
                    list.addAll(linkTable);
                }
            }
        }

        return list;
    }

    /**
     * 基础资料
     */
    private boolean buildRefTable(EntityMetadata entityMetadata) {
        // True only for non-null metadata whose root entity is a BaseEntity.
        if (entityMetadata != null && entityMetadata.getRootEntity() instanceof BaseEntity) {
            return true;
        }
        return false;
    }

    /**
     * Writes one T_META_TABLEDICT row per mapping entry: the key is the table name, and the value
     * map supplies "id" and an optional "modifierid". Entries with a blank value are skipped, and
     * both dates are set to the current time. It is meant for the map that
     * batchUpdateEntityTableDict fills.
     */
    protected static void insertTableDict(ConcurrentHashMap<String, Map<String, Object>> tableNameMapping) {
        List<Object[]> insertList = new ArrayList<>(tableNameMapping.size());
        for (Entry<String, Map<String, Object>> row : tableNameMapping.entrySet()) {
            if (!StringUtils.isBlank(row.getValue())) {
                SqlParameter[] insertParams = new SqlParameter[5];
                insertParams[0] = new SqlParameter(":fid", java.sql.Types.VARCHAR, row.getValue().get("id"));
                insertParams[1] = new SqlParameter(":ftablename", java.sql.Types.VARCHAR, row.getKey());
                insertParams[2] = new SqlParameter(":fcreatedate", java.sql.Types.DATE, new Date());
                insertParams[3] = new SqlParameter(":fmodifydate", java.sql.Types.DATE, new Date());
                // The modifier is parsed from its text form, so a Long 1001 becomes "1001" and
                // then 1001; an absent value gives 0, and non-numeric text throws
                // NumberFormatException.
                long userid = row.getValue().get("modifierid") == null ? 0
                        : Long.parseLong(row.getValue().get("modifierid").toString());
                insertParams[4] = new SqlParameter(":fmodifier", java.sql.Types.BIGINT, userid);
                insertList.add(insertParams);
            }
        }
        // All rows go out in a single batch, unlike the 2000-row chunks used for references in
        // batchUpdateEntityTableDict.
        DB.executeBatch(DBRoute.meta,
                " insert into T_META_TABLEDICT(fid,ftablename,fcreatedate,fmodifydate,fmodifier) values (?, ?,  ?, ?,?) ",
                insertList);
    }

    /**
     * Reads runtime metadata for each entity id, builds its tables with buildData, gives each
     * table name an id in the shared mapping, then inserts one T_META_TABLEREF row per collected
     * table. It writes no dictionary rows and deletes no existing references, so the caller must
     * pass the same mapping to insertTableDict afterwards to create the dictionary rows those
     * references point at.
     */
    protected static void batchUpdateEntityTableDict(List<String> entityIds,
            ConcurrentMap<String, Map<String, Object>> tableNameMapping) {
        // With no ids it returns before generating any ids or touching the mapping.
        if (entityIds.isEmpty()) { return; }
        List<EntityTableData> datas = new ArrayList<>();
        for (String entityId : entityIds) {
            // Any failure while reading or building one entity skips only that entity, so it gets
            // no references while the rest of the batch continues.
            try {
                EntityMetadata readRuntimeMeta =
                        (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
                List<EntityTableData> data = buildData(readRuntimeMeta);
                datas.addAll(data);
            } catch (Exception e) { // 读取失败的实体跳过
            }
        }
        // One id is generated per collected entry. putIfAbsent keeps the first id stored for a
        // name, so an entry whose name is already mapped, from an earlier entity or an earlier
        // call, shares that id and its own generated id is not stored.
        String[] ids = DB.genStringIds("t_meta_tabledict", datas.size());
        int idIndex = 0;
        for (EntityTableData data : datas) {
            String tableName = data.getTableName();
            // The per-table detail map holds the dictionary id and the modifier that
            // insertTableDict later reads.
            Map<String, Object> tableDetail = new ConcurrentHashMap<>();
            tableDetail.put("id", ids[idIndex++]);
            tableDetail.put("modifierid", data.getModifierid());
            // putIfAbsent on the ConcurrentMap makes the check and the insert one atomic step on
            // the shared mapping.
            tableNameMapping.putIfAbsent(tableName, tableDetail);
        }

        // Datas 插入到表
        String insertSql = "insert into T_META_TABLEREF(fentryid,fid,fmainentityid) values (?, ?, ?)";

        List<Object[]> insertList = new ArrayList<>(datas.size());

        // Reference rows draw their primary keys from a separate id sequence, one per collected
        // entry.
        Object[] entryPk = DB.genStringIds("t_meta_tableref", datas.size());
        // i and index always move together, so entry i takes reference key i.
        for (int i = 0, index = 0; index < datas.size(); index++, i++) {
            EntityTableData data = datas.get(index);
            SqlParameter[] insertParams = new SqlParameter[3];
            insertParams[0] = new SqlParameter(":fentryid", java.sql.Types.VARCHAR, entryPk[i]);
            // This lookup always finds an entry, because the loop above put every collected table
            // name into the mapping.
            insertParams[1] = new SqlParameter(":fid", java.sql.Types.VARCHAR,
                    tableNameMapping.get(data.getTableName()).get("id"));
            insertParams[2] =
                    new SqlParameter(":fmainentityid", java.sql.Types.VARCHAR, data.getSrcMainEntityId());
            insertList.add(insertParams);
        }
        // 分批插入
        for (int index = 0; index < insertList.size(); index += 2000) {
            // Inserts in slices of at most 2000 rows; for 4500 rows that is 0–2000, 2000–4000 and
            // 4000–4500.
            DB.executeBatch(DBRoute.meta, insertSql,
                    insertList.subList(index, Math.min((index + 2000), insertList.size())));
        }
    }

    /**
     * Returns an empty list for null metadata or a root that is not a BillEntity; otherwise it
     * concatenates getTableInfo for every entity in the metadata, in entity order. Entries may
     * repeat a table name, and callers handle that.
     */
    private static List<EntityTableData> buildData(EntityMetadata meta) {
        if (meta == null) { return Collections.emptyList(); }
        if (!(meta.getRootEntity() instanceof BillEntity)) { return Collections.emptyList(); }
        List<Entity<?, ?>> entityList = meta.getEntitys();
        boolean useSharding = ShardingUtil.isUseSharding(meta);
        List<EntityTableData> datas = new ArrayList<>();
        for (Entity entity : entityList) {
            datas.addAll(getTableInfo(meta, entity, useSharding));
        }
        if (datas.isEmpty()) { return Collections.emptyList(); }
        // Blank names can still appear here because getTableInfo checks only the entity's table
        // name, while the multi-select basedata and attachment tables take their names from fields
        // unchecked.
        datas.removeIf(it -> StringUtils.isBlank(it.tableName));
        return datas;
    }

    /**
     * Refreshes the dictionary for a single entity. It looks up existing dictionary ids by table
     * name, inserts dictionary rows only for names not found, then replaces all references of this
     * entity with one row per collected table. Returns without any database work when buildData
     * yields nothing.
     */
    static void updateEntityTableDict(EntityMetadata entityMetadata) {
        List<EntityTableData> datas = buildData(entityMetadata);
        if (datas.isEmpty()) {
            return;
        }
        // Keys deduplicate the names, so a table name produced twice gets one dictionary lookup
        // and at most one new dictionary row.
        Map<String, String> tableNames = new HashMap<>(16);
        for (EntityTableData data : datas) {
            tableNames.put(data.getTableName(), "");
        }
        String selectTBsql = "select fid,ftablename from t_meta_tabledict where ";
        SqlBuilder tsb = new SqlBuilder();
        // appendIn adds an "ftablename in (...)" condition with one bound parameter per name.
        tsb.append(selectTBsql).appendIn("ftablename", tableNames.keySet().toArray());
        // Maps each stored table name to its existing dictionary id.
        Map<String, String> idMapping = DB.query(DBRoute.meta, tsb, rs -> {
            Map<String, String> mapping = new HashMap<>(16);
            while (rs.next()) {
                mapping.put(rs.getString("ftablename"), rs.getString("fid"));
            }
            return mapping;
        });
        // 是否已经存在
        if (idMapping.size() != tableNames.size()) {
            // Ids are generated only for the names not found; for 5 names with 3 already stored, 2
            // ids are created and 2 rows inserted. When the sizes match, nothing is inserted.
            String[] tableIds = DB.genStringIds("t_meta_tabledict", (tableNames.size() - idMapping.size()));
            int i = 0;
            List<Object[]> insertList = new ArrayList<>(tableIds.length);
            for (Entry<String, String> row : tableNames.entrySet()) {
                // Only names without a dictionary id from the query are added to the insert batch;
                // names already in the dictionary keep their stored rows.
                if (StringUtils.isBlank(idMapping.get(row.getKey()))) {
                    // The counter i consumes one generated id per missing name, and the new id is
                    // written back into idMapping so the reference rows below can find it.
                    String pk = null;
                    if (!StringUtils.isNotBlank(idMapping.get(row.getKey()))) {
                        idMapping.put(row.getKey(), tableIds[i]);
                        i++;
                    }
                    pk = idMapping.get(row.getKey());
                    SqlParameter[] insertParams = new SqlParameter[5];
                    insertParams[0] = new SqlParameter(":fid", java.sql.Types.VARCHAR, pk);
                    insertParams[1] = new SqlParameter(":ftablename", java.sql.Types.VARCHAR, row.getKey());
                    insertParams[2] = new SqlParameter(":fcreatedate", java.sql.Types.DATE, new Date());
                    insertParams[3] = new SqlParameter(":fmodifydate", java.sql.Types.DATE, new Date());
                    // Computed per inserted row. If the entity's modifier parses to 0, the Form
                    // metadata's modifier is used instead. A blank or non-numeric entity modifier
                    // throws inside parseLong and lands in the catch, so it gives 0 without trying
                    // the Form; this differs from getModifierId, which skips blank values.
                    long modifier = 0L;
                    try {
                        modifier = Long.parseLong(entityMetadata.getModifierId());
                        if (modifier == 0) {
                            String formModifier = MetadataDao.readMeta(entityMetadata.getId(), MetaCategory.Form)
                                    .getModifierId();
                            modifier = Long.parseLong(formModifier);
                        }
                    } catch (Exception e) {
                        modifier = 0L;
                    }
                    insertParams[4] = new SqlParameter(":fmodifier", java.sql.Types.BIGINT, modifier);
                    insertList.add(insertParams);
                }
            }
            DB.executeBatch(DBRoute.meta,
                    " insert into T_META_TABLEDICT(fid,ftablename,fcreatedate,fmodifydate,fmodifier) values (?, ?,  ?, ?,?) ",
                    insertList);
        }

        // 删除引用
        String deleteSql = "delete from T_META_TABLEREF where fmainentityid = ? ";
        // Removing every reference of this entity before reinserting makes the stored references
        // match the current metadata, so tables that were dropped from the entity lose their
        // reference rows.
        SqlParameter[] deleteParams = new SqlParameter[1];
        deleteParams[0] = new SqlParameter(":fmainentityid", java.sql.Types.VARCHAR, entityMetadata.getId());
        DB.execute(DBRoute.meta, deleteSql, deleteParams);
        // 重新插入
        String insertSql = "insert into T_META_TABLEREF(fentryid,fid,fmainentityid) values (?, ?, ?)";

        // One reference row per collected entry, duplicates included; two entries with the same
        // name both point at that name's single dictionary id.
        List<Object[]> insertList = new ArrayList<>(datas.size());

        Object[] ids = DB.genStringIds("t_meta_tableref", datas.size());
        int i = 0;
        for (EntityTableData data : datas) {
            SqlParameter[] insertParams = new SqlParameter[3];
            insertParams[0] = new SqlParameter(":fentryid", java.sql.Types.VARCHAR, ids[i++]);
            // idMapping now holds an id for every collected name, either found by the query or
            // generated above.
            insertParams[1] = new SqlParameter(":fid", java.sql.Types.VARCHAR, idMapping.get(data.getTableName()));
            insertParams[2] = new SqlParameter(":fmainentityid", java.sql.Types.VARCHAR,
                    entityMetadata.getRootEntity().getId());
            insertList.add(insertParams);
        }
        // All reference rows go out in one batch.
        DB.executeBatch(DBRoute.meta, insertSql, insertList);
    }

    /**
     * Returns nothing for an entity without a table name. Otherwise it builds the base name plus
     * "name_suffix" for each non-empty split-table suffix and runs genAllTableInfo for each,
     * appending into one list. For base T_X with suffixes A and B, that gives T_X, T_X_A and T_X_B
     * in that order.
     */
    protected static List<EntityTableData> getTableInfo(EntityMetadata entityMetadata, Entity<?, ?> entity,
            boolean useSharding) {
        List<SplitTable> splitTables = entity.getSplitTables();
        if (StringUtils.isBlank(entity.getTableName())) {
            return Collections.emptyList();
        }
        List<String> suffixList = new ArrayList<>();
        String suffix = null;
        for (SplitTable s : splitTables) {
            suffix = s.getSuffix();
            // Null and empty suffixes are ignored, so a split table without a suffix adds no extra
            // name.
            if (suffix != null && StringUtils.isNotEmpty(suffix)) {
                suffixList.add(suffix);
            }
        }

        List<String> tableNameSuffix = new ArrayList<>();
        // The empty entry stands for the unsuffixed table, and the isNotBlank check below keeps
        // its name unchanged.
        tableNameSuffix.add(""); // 主表名也要加入
        tableNameSuffix.addAll(suffixList);

        List<EntityTableData> tables = new ArrayList<>();
        String tableName = entity.getTableName();
        for (int i = 0; i < tableNameSuffix.size(); i++) {
            String newTableName = tableName;
            if (StringUtils.isNotBlank(tableNameSuffix.get(i))) {
                newTableName = String.format("%s_%s", tableName, tableNameSuffix.get(i));
            }
            genAllTableInfo(entityMetadata, entity, newTableName, tables);
        }
        return tables;
    }

    /**
     * Adds one entry for tableName with its key columns and the fields stored in that table. Only
     * when tableName equals the entity's own table name does it also add the multilingual,
     * multi-select basedata and attachment side tables. The entry is appended before its columns
     * are filled, so an early return still leaves it in the list.
     */
    private static void genAllTableInfo(EntityMetadata entityMetadata, Entity<?, ?> entity, String tableName,
            List<EntityTableData> tables) {
        EntityTableData tableInfo = new EntityTableData();
        tableInfo.setModifierid(getModifierId(entityMetadata));
        tables.add(tableInfo);
        tableInfo.tableName = tableName;
        tableInfo.srcMainEntityId = entityMetadata.getRootEntity().getId();
        tableInfo.tableDisplayName = entity.getName().toString();

        // The primary key name and type come from the first BillEntity in the metadata: pkType 0
        // gives NVARCHAR, any other value gives BIGINT. With no BillEntity, both stay null.
        List<Entity<?, ?>> entityList = entityMetadata.getEntitys();
        String pkFieldName = null;
        String pkFieldType = null;
        for (Entity billEntity : entityList) {
            if (!(billEntity instanceof BillEntity)) {
                continue;
            }
            pkFieldName = ((BillEntity) billEntity).getPkFieldName();
            pkFieldType = (((BillEntity) billEntity).getPkType() == 0) ? JDBCType.NVARCHAR.getName()
                    : JDBCType.BIGINT.getName();
            break;
        }
        // 对于分录实体需要将分录外键放入
        if (entity instanceof SubEntryEntity || entity instanceof LinkEntryEntity) {
            // For sub-entries and link entries a foreign key column is added. A BillEntity parent
            // keeps the bill key name, an EntryEntity parent supplies its entry key name, and any
            // other non-null parent also keeps the bill key name; the type is always the bill key
            // type. A missing parent returns at once and leaves this entry without columns.
            EntityItem<?> parentItem = entityMetadata.getItemById(entity.getParentId());
            if (!(parentItem instanceof BillEntity)) {
                if (parentItem instanceof EntryEntity) {
                    pkFieldName = ((EntryEntity) parentItem).getEntryPkFieldName();
                } else if (parentItem == null) {
                    return;
                }
            }
            tableInfo.cols.add(new ColumnDesc("id", pkFieldName,
                    ResManager.loadKDString("外键", "EntityTableDictUtil_0",
                            BOS_DEVPORTAL_NEW_PLUGIN), pkFieldType,
                    true, getDefaultLength(pkFieldType), false));
        }
        // 分录主键放入
        if (!(entity instanceof MainEntity) && !StringUtils.isEmpty(((EntryEntity) entity).getEntryPkFieldName())) {
            tableInfo.cols.add(new ColumnDesc("id", ((EntryEntity) entity).getEntryPkFieldName(),
                    ResManager.loadKDString("分录主键", "EntityTableDictUtil_1",
                            BOS_DEVPORTAL_NEW_PLUGIN),
                    pkFieldType, true,
                    getDefaultLength(pkFieldType), true));
        }
        // 分录序号放入
        if (!(entity instanceof MainEntity) && !StringUtils.isEmpty(entity.getKey())) {
            if (tableName.equalsIgnoreCase(entity.getTableName())) {
                tableInfo.cols.add(new ColumnDesc("seq", ((EntryEntity) entity).getSeqFieldName(),
                        ResManager.loadKDString("序号", "EntityTableDictUtil_2",
                                BOS_DEVPORTAL_NEW_PLUGIN),
                        JDBCType.INTEGER.getName(), true,
                        getDefaultLength(JDBCType.INTEGER.getName()), false));
            }
        }
        // 主实体放入主键
        if (entity instanceof BillEntity) {
            String desc = ResManager.loadKDString("主键", "EntityTableDictUtil_3",
                    BOS_DEVPORTAL_NEW_PLUGIN);
            if (tableName.equalsIgnoreCase(entity.getTableName())) {
                tableInfo.cols.add(new ColumnDesc("id", pkFieldName, desc, JDBCType.VARCHAR.getName(), true,
                        getDefaultLength(JDBCType.VARCHAR.getName()), false));
            } else {
                tableInfo.cols.add(new ColumnDesc("", pkFieldName, desc, JDBCType.VARCHAR.getName(), true,
                        getDefaultLength(JDBCType.VARCHAR.getName()), false));
            }

        }

        // Fields headed for side tables are gathered during the column pass and handled after it.
        List<MuliLangTextField> mulLangFields = new ArrayList<>(10);
        List<MulBasedataField> mulBDFields = new ArrayList<>(10);
        List<IAttachmentField> attachmentFields = new ArrayList<>(10);

        List<Field<?>> listFields = new ArrayList<>(10);
        Field itemField = null;
        List<EntityItem<?>> entityItem = entity.getItems();
        // Only items that are Fields count; other entity items add no columns.
        for (EntityItem<?> item : entityItem) {
            if (item instanceof Field) {
                itemField = (Field) item;
                listFields.add(itemField);
            }
        }
        for (Field<?> field : listFields) {
            // Every multilingual field is collected for the "_L" table; only GL ones also continue
            // on to become a column of this table.
            if (field instanceof MuliLangTextField) {
                mulLangFields.add((MuliLangTextField) ((field instanceof MuliLangTextField) ? field : null));
                // 非GL的多语言字段只进多语言表
                if (!((MuliLangTextField) field).isGL()) {
                    continue;
                }
            }

            // Attachment fields, and below them multi-select basedata fields, are gathered only
            // for their own side tables built after this loop.
            if (field instanceof IAttachmentField) {
                attachmentFields.add((IAttachmentField) field);
                continue; // 不需要在附表录入信息
            }

            if (field instanceof MulBasedataField) {
                mulBDFields.add((MulBasedataField) ((field instanceof MulBasedataField) ? field : null));
                continue; // 不需要在附表录入信息
            }

            // 时间范围字段
            if (field instanceof TimeRangeField) {
                // The start and end columns take their names from the range field, their
                // descriptions both come from the range field's name, and their length is "". The
                // fresh TimeField objects only supply key, database type and mandatory flag. Both
                // columns are added only when the range field is stored in this table.
                TimeRangeField timeRangeField = (TimeRangeField) field;

                TimeField startTimeField = new TimeField();
                TimeField endTimeField = new TimeField();
                if (StringUtils.isNotBlank(timeRangeField.getStartDateFieldName())) {
                    startTimeField.setFieldName(timeRangeField.getStartDateFieldName());
                    if (tableName.equalsIgnoreCase(field.getTableName(entity))) {
                        tableInfo.cols.add(new ColumnDesc(startTimeField.getKey(), startTimeField.getFieldName(),
                                timeRangeField.getName().toString(), getDBType(startTimeField.getFieldDBType()),
                                startTimeField.isMustInput(), "", false));
                    }
                }
                if (StringUtils.isNotBlank(timeRangeField.getEndDateFieldName())) {
                    endTimeField.setFieldName(timeRangeField.getEndDateFieldName());
                    if (tableName.equalsIgnoreCase(field.getTableName(entity))) {
                        tableInfo.cols.add(new ColumnDesc(endTimeField.getKey(), endTimeField.getFieldName(),
                                timeRangeField.getName().toString(), getDBType(endTimeField.getFieldDBType()),
                                endTimeField.isMustInput(), "", false));
                    }
                }
            } else if (field instanceof DateRangeField) {
                // 日期范围字段
                DateRangeField dateRangeField = (DateRangeField) field;
                // Unlike the time range branch, date range columns are added without comparing the
                // field's table with tableName. Their keys come from the range's start and end
                // keys, and the description is the column name itself.
                DateTimeField startDateTimeField = new DateTimeField();
                DateTimeField endDateTimeField = new DateTimeField();
                if (StringUtils.isNotBlank(dateRangeField.getStartDateFieldName())) {
                    startDateTimeField.setKey(dateRangeField.getStartDateFieldKey());
                    startDateTimeField.setFieldName(dateRangeField.getStartDateFieldName());
                    tableInfo.cols.add(new ColumnDesc(startDateTimeField.getKey(), startDateTimeField.getFieldName(),
                            dateRangeField.getStartDateFieldName(), getDBType(startDateTimeField.getFieldDBType()),
                            startDateTimeField.isMustInput(), "", false));
                }

                if (StringUtils.isNotBlank(dateRangeField.getEndDateFieldName())) {
                    endDateTimeField.setFieldName(dateRangeField.getEndDateFieldName());
                    endDateTimeField.setKey(dateRangeField.getEndDateFieldKey());
                    tableInfo.cols.add(new ColumnDesc(endDateTimeField.getKey(), endDateTimeField.getFieldName(),
                            dateRangeField.getEndDateFieldName(), getDBType(endDateTimeField.getFieldDBType()),
                            endDateTimeField.isMustInput(), "", false));
                }
            } else {
                // An encrypted amount gets two columns, the plain column and a "_enp" column, both
                // with length "(precision,scale)"; precision 23 and scale 10 give "(23,10)".
                if (field instanceof AmountField && ((AmountField) field).isEncrypt()
                        && !StringUtils.isEmpty(field.getFieldName())) { // 增加加密逻辑
                    if (tableName.equalsIgnoreCase(field.getTableName(entity))) {
                        AmountField amountField = (AmountField) field;
                        String length = "(" + amountField.getPrecision() + "," + amountField.getScale() + ")";
                        tableInfo.cols
                                .add(new ColumnDesc(field.getKey(), field.getFieldName(), field.getName().toString(),
                                        getDBType(field.getFieldDBType()), field.isMustInput(), length, false));
                        tableInfo.cols.add(new ColumnDesc(field.getKey(), field.getFieldName() + "_enp",
                                String.format(ResManager.loadKDString("%s(加密)", "EntityTableDictUtil_4",
                                        BOS_DEVPORTAL_NEW_PLUGIN), field.getName().toString()),
                                getDBType(field.getFieldDBType()), field.isMustInput(), length, false));
                    }
                } else if (field instanceof TextField && ((TextField) field).isEncrypt()
                        && !StringUtils.isEmpty(field.getFieldName())) { // 文本加密
                    // An encrypted text field gets only the "_enp" column. Its length is the
                    // maximum length, or the default when that is 0; a TextField of type NVARCHAR
                    // with max length 0 gets "50".
                    if (tableName.equalsIgnoreCase(field.getTableName(entity))) {
                        String length = ((TextField) field).getMaxLength() == 0 ? getDefaultLength(field)
                                : ((TextField) field).getMaxLength() + "";
                        tableInfo.cols.add(new ColumnDesc(field.getKey(), field.getFieldName() + "_enp",
                                String.format(ResManager.loadKDString("%s(加密)", "EntityTableDictUtil_4",
                                        BOS_DEVPORTAL_NEW_PLUGIN), field.getName().toString()),
                                getDBType(field.getFieldDBType()), field.isMustInput(), length, false));
                    }
                } else if (!StringUtils.isEmpty(field.getFieldName())) {
                    // Any other field with a column name is added only to the table it is stored
                    // in, with the default length for its class and type.
                    if (tableName.equalsIgnoreCase(field.getTableName(entity))) {
                        tableInfo.cols
                                .add(new ColumnDesc(field.getKey(), field.getFieldName(), field.getName().toString(),
                                        getDBType(field.getFieldDBType()), field.isMustInput(),
                                        getDefaultLength(field), false));
                    }
                }
            }
        }
        // 多语言
        if (!mulLangFields.isEmpty() && tableName.equalsIgnoreCase(entity.getTableName())) {
            EntityTableData mulTable = genMulLangTableInfo(entityMetadata, entity, mulLangFields);
            if (mulTable != null) {
                tables.add(mulTable);
            }
        }

        // 签名表
        if (entity instanceof BillEntity && (!((BillEntity) entity).getSignField().isEmpty())
                && (!((BillEntity) entity).getSignField().get(0).getSignoperate().isEmpty())) {
            // Runs when the bill has at least one sign field and the first one has sign
            // operations; getSignField() must not return null here.
            EntityTableData signTable = getnSignTableInfo(entityMetadata, entity);
            if (signTable != null) {
                tables.add(signTable);
            }
        }
        // 多选基础资料主表、副表
        if (!mulBDFields.isEmpty() && tableName.equalsIgnoreCase(entity.getTableName())) {
            // A null result is skipped; on its empty cases genMulBDTableInfo returns an empty
            // list, which adds nothing.
            List<EntityTableData> mulBdTable = genMulBDTableInfo(entityMetadata, entity, mulBDFields);
            if (mulBdTable != null) {
                tables.addAll(mulBdTable);
            }
        }
        // 附件表
        if (!attachmentFields.isEmpty() && tableName.equalsIgnoreCase(entity.getTableName())) {
            List<EntityTableData> attTable = genAttTableInfo(entityMetadata, entity, attachmentFields);
            if (attTable != null) {
                tables.addAll(attTable);
            }
        }
    }

    /**
     * Parses the metadata's modifier id. When that is blank or 0, it parses the Form metadata's
     * modifier instead, and any failure in either step gives 0. Example: a blank value skips to
     * the Form; a Form modifier of "2002" gives 2002, and a failed read gives 0.
     */
    private static long getModifierId(EntityMetadata entityMetadata) {
        long modifier;
        try {
            modifier = 0L;
            if (!StringUtils.isBlank(entityMetadata.getModifierId())) {
                modifier = Long.parseLong(entityMetadata.getModifierId());
            }
            if (modifier == 0) {
                String formModifier = MetadataDao.readMeta(entityMetadata.getId(), MetaCategory.Form).getModifierId();
                modifier = Long.parseLong(formModifier);
            }
        } catch (Exception e) {
            modifier = 0L;
        }
        return modifier;
    }

    /**
     * The "_SN" table is recorded with owner and display name only; it gets no columns. It returns
     * null for an entity without a table name, though the modifier lookup runs first.
     */
    private static EntityTableData getnSignTableInfo(EntityMetadata entityMetadata, Entity<?, ?> entity) {
        EntityTableData tableInfo = new EntityTableData();
        tableInfo.setModifierid(getModifierId(entityMetadata));
        if (StringUtils.isEmpty(entity.getTableName())) { return null; }
        String signTableName = entity.getTableName() + "_SN";
        tableInfo.tableName = signTableName;
        tableInfo.srcMainEntityId = entityMetadata.getRootEntity().getId();
        tableInfo.tableDisplayName = entity.getName().toString();
        return tableInfo;
    }

    /**
     * Builds the "_L" table for an entity's multilingual fields. Its columns are FPKID (NVARCHAR,
     * primary), the bill key, the entry key for entries, FLocaleID (VARCHAR, length 10), then one
     * column per multilingual field with a column name. Every column here is marked mandatory.
     */
    private static EntityTableData genMulLangTableInfo(EntityMetadata entityMetadata, Entity<?, ?> entity,
            List<MuliLangTextField> multiLangFields) {
        EntityTableData tableInfo = new EntityTableData();
        tableInfo.setModifierid(getModifierId(entityMetadata));
        if (StringUtils.isEmpty(entity.getTableName())) { return null; }
        String mulLangTablePKField = "FPKID";
        String pkFieldName = null;
        String pkFieldType = null;
        String mulLangPkFieldType = null;
        List<Entity<?, ?>> entityList = entityMetadata.getEntitys();
        for (Entity billEntity : entityList) {
            if (!(billEntity instanceof BillEntity)) {
                continue;
            }

            pkFieldName = ((BillEntity) billEntity).getPkFieldName();
            // FPKID is typed NVARCHAR whatever the bill key type, while the bill and entry key
            // columns follow pkType.
            mulLangPkFieldType = JDBCType.NVARCHAR.getName();
            pkFieldType = (((BillEntity) billEntity).getPkType() == 0) ? JDBCType.NVARCHAR.getName()
                    : JDBCType.BIGINT.getName();
            break;
        }
        String mulLangTableName = entity.getTableName() + "_L";
        tableInfo.tableName = mulLangTableName;
        tableInfo.srcMainEntityId = entityMetadata.getRootEntity().getId();
        tableInfo.tableDisplayName = entity.getName().toString();
        String resMulKeyDesc =
                ResManager.loadKDString("多语言表主键",
                        "EntityTableDictUtil_5", BOS_DEVPORTAL_NEW_PLUGIN);
        tableInfo.cols.add(new ColumnDesc("", mulLangTablePKField, resMulKeyDesc, mulLangPkFieldType, true,
                getDefaultLength(mulLangPkFieldType), true));
        tableInfo.cols.add(
                new ColumnDesc("", pkFieldName, resMulKeyDesc, pkFieldType, true, getDefaultLength(pkFieldType), false));
        // Like genAllTableInfo, this assumes every non-MainEntity entity is an EntryEntity.
        if (!(entity instanceof MainEntity) && !StringUtils.isEmpty(((EntryEntity) entity).getEntryPkFieldName())) {
            tableInfo.cols.add(new ColumnDesc("", ((EntryEntity) entity).getEntryPkFieldName(),
                    ResManager.loadKDString("多语言表分录主键", "EntityTableDictUtil_6",
                            BOS_DEVPORTAL_NEW_PLUGIN),
                    pkFieldType, true,
                    getDefaultLength(pkFieldType), false));
        }
        tableInfo.cols.add(new ColumnDesc("", "FLocaleID",
                ResManager.loadKDString("语种", "EntityTableDictUtil_7",
                        BOS_DEVPORTAL_NEW_PLUGIN),
                JDBCType.VARCHAR.getName(), true, "10", false));

        for (MuliLangTextField field : multiLangFields) {
            if (!StringUtils.isEmpty(field.getFieldName())) {
                // A max length of 0 falls back to the type default: NVARCHAR gives "50", while a
                // max length of 200 gives "200". Only the type lookup is used here, not the
                // per-class special lengths.
                String length = field.getMaxLength() == 0 ? getDefaultLength(getDBType(field.getFieldDBType()))
                        : field.getMaxLength() + "";
                tableInfo.cols.add(new ColumnDesc(field.getKey(), field.getFieldName(), field.getName().toString(),
                        getDBType(field.getFieldDBType()), true, length, false));
            }
        }

        return tableInfo;
    }

    /**
     * Builds one table per multi-select basedata field, named by the field's table name. Columns:
     * FPKID typed like the bill key and flagged primary, a foreign key to the owning row, and
     * FBasedataId typed by the referenced entity's key. It returns an empty list when the entity
     * has no table name, the root is not a BillEntity, or the foreign key name is blank.
     */
    private static List<EntityTableData> genMulBDTableInfo(EntityMetadata entityMetadata, Entity<?, ?> entity,
            List<MulBasedataField> multiBasedataFields) {
        List<EntityTableData> list = new ArrayList<>(10);
        if (StringUtils.isEmpty(entity.getTableName())) { return Collections.emptyList(); }
        Entity<?, ?> rootEntity = entityMetadata.getRootEntity();
        if (rootEntity == null || !(rootEntity instanceof BillEntity)) { return Collections.emptyList(); }
        String mulBsdTablePKField = "FPKID"; // 主表键（多选基础资料表）
        String bsdFKField = "FBasedataId"; // 基础资料键（多选基础资料表）

        String pkFieldName = ((BillEntity) rootEntity).getPkFieldName();
        String pkFieldType = (((BillEntity) rootEntity).getPkType() == 0) ? JDBCType.NVARCHAR.getName()
                : JDBCType.BIGINT.getName(); // 主键类型
        // For the main entity the foreign key is the bill key; for entries it is the entry key
        // column, and a blank entry key aborts the whole method.
        String fkFieldName = pkFieldName;
        if (entity instanceof EntryEntity) {
            fkFieldName = ((EntryEntity) entity).getEntryPkFieldName();
        }
        if (StringUtils.isBlank(fkFieldName)) { return Collections.emptyList(); }

        for (MulBasedataField mulBsdfield : multiBasedataFields) {
            String mulBsdTableName = mulBsdfield.getTableName();
            EntityTableData tableInfo = new EntityTableData();
            tableInfo.setModifierid(getModifierId(entityMetadata));
            tableInfo.tableName = mulBsdTableName;
            tableInfo.srcMainEntityId = entityMetadata.getRootEntity().getId();
            tableInfo.tableDisplayName = mulBsdfield.getName().toString();
            tableInfo.cols.add(new ColumnDesc("", mulBsdTablePKField,
                    ResManager.loadKDString("多选基础资料表主键",
                            "EntityTableDictUtil_8",
                            BOS_DEVPORTAL_NEW_PLUGIN),
                    pkFieldType, true, getDefaultLength(pkFieldType), true));
            tableInfo.cols.add(
                    new ColumnDesc("", fkFieldName, ResManager.loadKDString("外键", "EntityTableDictUtil_0",
                            BOS_DEVPORTAL_NEW_PLUGIN), pkFieldType, true,
                            getDefaultLength(pkFieldType), false));
            // getBasedataPkType returns a java.sql.Types code, VARCHAR for pkType 0 and BIGINT
            // otherwise, giving default lengths "50" and "20". It reads the referenced metadata
            // twice per field. When no BillEntity is found it returns 0, which JDBCType.valueOf
            // maps to NULL, with length "".
            tableInfo.cols.add(new ColumnDesc("", bsdFKField,
                    ResManager.loadKDString("基础资料字段",
                            "EntityTableDictUtil_9",
                            BOS_DEVPORTAL_NEW_PLUGIN),
                    JDBCType.valueOf(getBasedataPkType(mulBsdfield)).getName(), true,
                    getDefaultLength(JDBCType.valueOf(getBasedataPkType(mulBsdfield)).getName()),
                    false));
            list.add(tableInfo);
        }

        return list;
    }

    /**
     * Builds one table per attachment field, named by the field's table name. Columns: FPKID typed
     * like the bill key and flagged primary, a foreign key to the bill key for the main entity or
     * to the entry key for entries, and FBasedataId typed like the bill key. Unlike
     * genMulBDTableInfo, it does not check the root type.
     */
    private static List<EntityTableData> genAttTableInfo(EntityMetadata entityMetadata, Entity<?, ?> entity,
            List<IAttachmentField> attachmentFields) {
        List<EntityTableData> list = new ArrayList<>(10);
        if (StringUtils.isEmpty(entity.getTableName())) { return Collections.emptyList(); }

        String attachmentTablePKField = "FPKID"; // 分录主键（分录附件表）
        String attFKField = "FBasedataId"; // 基础资料实体（分录附件表）
        String pkFieldName = null;
        String pkFieldType = null;
        List<Entity<?, ?>> entityList = entityMetadata.getEntitys();
        // With no BillEntity in the metadata, key name and type stay null; getDefaultLength(null)
        // then finds no entry and yields "".
        for (Entity<?, ?> billEntity : entityList) {
            if (!(billEntity instanceof BillEntity)) {
                continue;
            }

            pkFieldName = ((BillEntity) billEntity).getPkFieldName();
            pkFieldType = (((BillEntity) billEntity).getPkType() == 0) ? JDBCType.NVARCHAR.getName()
                    : JDBCType.BIGINT.getName();
            break;
        }

        for (IAttachmentField attfield : attachmentFields) {
            EntityTableData tableInfo = new EntityTableData();
            tableInfo.setModifierid(getModifierId(entityMetadata));
            String attTableName = attfield.getTableName();
            tableInfo.tableName = attTableName;
            tableInfo.srcMainEntityId = entityMetadata.getRootEntity().getId();
            tableInfo.tableDisplayName = attfield.getName().toString();
            tableInfo.cols.add(new ColumnDesc("", attachmentTablePKField,
                    ResManager.loadKDString("外键", "EntityTableDictUtil_0",
                            BOS_DEVPORTAL_NEW_PLUGIN),
                    pkFieldType, true, getDefaultLength(pkFieldType), true));
            if (entity instanceof MainEntity) {
                tableInfo.cols.add(new ColumnDesc("", pkFieldName,
                        ResManager.loadKDString("外键", "EntityTableDictUtil_0",
                                BOS_DEVPORTAL_NEW_PLUGIN),
                        pkFieldType, true,
                        getDefaultLength(pkFieldType), false));
            }
            if (!(entity instanceof MainEntity) && !StringUtils.isEmpty(((EntryEntity) entity).getEntryPkFieldName())) {
                tableInfo.cols.add(new ColumnDesc("", ((EntryEntity) entity).getEntryPkFieldName(),
                        ResManager.loadKDString("外键", "EntityTableDictUtil_0",
                                BOS_DEVPORTAL_NEW_PLUGIN),
                        pkFieldType, true,
                        getDefaultLength(pkFieldType), false));
            }
            tableInfo.cols.add(
                    new ColumnDesc("", attFKField, ResManager.loadKDString("分录附件表主键", "EntityTableDictUtil_10",
                            BOS_DEVPORTAL_NEW_PLUGIN), pkFieldType, true,
                            getDefaultLength(pkFieldType), false));
            list.add(tableInfo);
        }
        return list;
    }

    /**
     * Reads the referenced entity's design metadata and maps the first BillEntity's pkType, 0 to
     * Types.VARCHAR and anything else to Types.BIGINT. It returns 0 when there is none.
     */
    private static int getBasedataPkType(IBasedataField field) {
        EntityMetadata entityMetadata =
                (EntityMetadata) MetadataDao.readMeta(field.getBaseEntityId(), MetaCategory.Entity);
        int pkType = 0;
        List<Entity<?, ?>> entityList = entityMetadata.getEntitys();
        for (Entity<?, ?> entity : entityList) {
            if (!(entity instanceof BillEntity)) {
                continue;
            }
            pkType = ((BillEntity) entity).getPkType() == 0 ? java.sql.Types.VARCHAR : java.sql.Types.BIGINT;
            break;
        }
        return pkType;
    }

    /**
     * JDBCType.valueOf throws IllegalArgumentException for a code that matches no JDBCType
     * constant.
     */
    private static String getDBType(int dbType) {
        return JDBCType.valueOf(dbType).getName();
    }

    /**
     * Keys have the form "SimpleClassName-JDBCTYPE", for example "ComboField-VARCHAR" giving "30".
     * getDefaultLength(Field) checks this map before the type-only typeDefaultLength.
     */
    private static Map<String, String> specialDefaultLength = new HashMap<>();
    private static Map<String, String> typeDefaultLength = new HashMap<>();
    static {
        // 特殊字段的默认长度
        specialDefaultLength.put(ItemClassField.class.getSimpleName() + "-" + JDBCType.BIGINT.getName(), "20");

        // 基础资料
        specialDefaultLength.put(BasedataField.class.getSimpleName() + "-" + JDBCType.NVARCHAR.getName(), "36");

        // 图片
        IPictureMetaProxy pictureProxyService = ServiceFactory.getService(IPictureMetaProxy.class);
        // The picture field class comes from a service looked up during class initialization, so
        // that lookup runs before any method of this class can be used.
        specialDefaultLength.put(
                pictureProxyService.getPictureFieldClass().getSimpleName() + "-" + JDBCType.VARCHAR.getName(), "255");

        // 下拉框
        specialDefaultLength.put(ComboField.class.getSimpleName() + "-" + JDBCType.VARCHAR.getName(), "30");

        specialDefaultLength.put(
                pictureProxyService.getPictureFieldClass().getSimpleName() + "-" + JDBCType.NVARCHAR.getName(), "255");

        specialDefaultLength.put(ComboField.class.getSimpleName() + "-" + JDBCType.NVARCHAR.getName(), "30");

        // 指定类型的长度
        typeDefaultLength.put(JDBCType.CHAR.getName(), "1");
        // VARCHAR and NVARCHAR share the default of "50", INTEGER and BIGINT share "20", and
        // DECIMAL stores precision and scale as "(23,10)".
        typeDefaultLength.put(JDBCType.VARCHAR.getName(), "50");
        typeDefaultLength.put(JDBCType.NVARCHAR.getName(), "50");
        typeDefaultLength.put(JDBCType.INTEGER.getName(), "20");
        typeDefaultLength.put(JDBCType.DECIMAL.getName(), "(23,10)");
        typeDefaultLength.put(JDBCType.BIGINT.getName(), "20");
    }

    /**
     * Looks up the field's exact class simple name with its database type first, then the type
     * alone, and otherwise returns "". A ComboField of type VARCHAR gives "30", a TextField of
     * type NVARCHAR gives "50", and a DATE-typed field gives "". A subclass has a different simple
     * name, so it gets only the type default.
     */
    private static String getDefaultLength(Field<?> field) {
        String length = "";
        length = specialDefaultLength
                .get(field.getClass().getSimpleName() + "-" + getDBType(field.getFieldDBType()));
        if (length != null) {
            return length;
        }
        length = typeDefaultLength.get(getDBType(field.getFieldDBType()));
        if (length != null) {
            return length;
        }
        return "";
    }

    /**
     * Type-only lookup; a null or unlisted type name gives "".
     */
    private static String getDefaultLength(String dbTypeName) {
        String length = typeDefaultLength.get(dbTypeName);
        if (length != null) {
            return length;
        }
        return "";
    }
}
