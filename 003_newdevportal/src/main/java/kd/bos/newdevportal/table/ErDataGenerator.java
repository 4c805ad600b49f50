/*
 * Builds the JSON for an entity-relationship diagram of a bill entity's database tables, and
 * caches it per entity and metadata version in the page cache. getErdData reads the runtime
 * metadata and lays out the tables: the bill table first, then each entry table in its own row,
 * with its sub-entry tables stacked below it. Each of these tables gets its related tables (the
 * multilingual "_L" table and any dictionary tables whose parent is that table) placed to its
 * right. Any remaining dictionary tables go in a final row with no links. syncTable, syncColumn,
 * fixupEntity and fixupRelation fill in table columns, positions and links, all on one shared
 * ErInfo that is serialized at the end.
 */
package kd.bos.newdevportal.table;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.commonfield.Field;

public class ErDataGenerator {

    protected final static Log LOG = LogFactory.getLog(ErDataGenerator.class);

    /**
     * Prefix of the page-cache key; the full key also carries the entity id and its current
     * FVersion, so a new metadata version misses the cache.
     */
    private static final String CACHEPREFIX = "ERD_";
    
    /**
     * Returns the cached JSON when there is one, null for a blank entity id or a bill table with
     * no name, an empty string when the root entity is not a BillEntity, and otherwise freshly
     * built JSON. Null from a failed serialization is also cached and returned.
     */
    public static String getErdData(String entityId, String entityNum, String routkey, String activeTableName, IPageCache pageCache) {
        long beginTime = System.currentTimeMillis(); 
        if (pageCache != null) {
            // The version is read from the database on every call, even when the cache then hits.
            String sData = pageCache.get(CACHEPREFIX + entityId + getEntityMetaVersion(entityId));
            if (StringUtils.isNotBlank(sData)) {
                return sData;
            }
        }

        if (!StringUtils.isNotBlank(entityId))
            return null;

        // Layout starts at left 50 and top 40; tables are separated by 50 horizontally and rows by
        // 40 vertically.
        double x = 50, y = 40;
        ErInfo erInfo = new ErInfo();
        // Dictionary tables of the master entity, as lower-cased name and parent-table pairs; used
        // to find related tables and the leftover tables for the last row.
        List<Tuple<String, String>> allTables = getAllTalble(entityId);
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);  
        System.out.print("abcd meta:" + (System.currentTimeMillis() - beginTime) + " |");

        // 生成标准单据
        MainEntity rootEntity = meta.getRootEntity();
        if (!(rootEntity instanceof BillEntity)) {
            return "";
        }

        BillEntity billEntity = (BillEntity) rootEntity;

        // A null route key falls back to the "sys" route for reading physical table definitions.
        TableInfoProvider provider = TableInfoProvider.create(DBRoute.of(routkey == null ? "sys" : routkey));
        String billTableName = billEntity.getTableName();
        if (StringUtils.isBlank(billTableName)) {
            return null;
        }
        DesignerTable billTableInfo = provider.getTableInfo(billEntity.getTableName(), entityNum);
        ErInfo.Table billTable = erInfo.getTable().addTable();
        System.out.print("abcd billEntity:" + (System.currentTimeMillis() - beginTime) + " |");
        syncTable(billTableInfo, billTable, billEntity, activeTableName);
        System.out.print("abcd syncTable:" + (System.currentTimeMillis() - beginTime) + " |");
        fixupEntity(billTable, billEntity, x, y);
        System.out.print("abcd fixupEntity billTable:" + (System.currentTimeMillis() - beginTime) + " |");
        // The bill table's related tables start one gap to its right: with a width of 200, x goes
        // from 50 to 300. Entry tables below then reuse this x, not 50.
        x += billTable.getTableWidth() + 50;
        double maxTableHeight_billRela = buildRela2Entity(erInfo, billTable, billEntity, x, y, allTables, activeTableName, entityNum, provider, meta);
        // The next row starts below the taller of the bill table and its related tables: with
        // heights 120 and 180, y becomes 40 + 180 + 40 = 260.
        y += Math.max(billTable.getTableHeight(), maxTableHeight_billRela) + 40;

        // 按单据分录，生成分录表，如果分录有子分录表，生成子分录表
        for (final EntityItem<?> entityItem : meta.getItems()) {
            // Only top-level entries are handled here; sub-entries are taken from each entry's own
            // items in the inner loop below.
            if (entityItem instanceof EntryEntity && !(entityItem instanceof SubEntryEntity)) {
                EntryEntity entryEntity = (EntryEntity) entityItem;
                String tableName = entryEntity.getTableName();
                if (StringUtils.isBlank(tableName)) {
                    continue;
                }
                DesignerTable entryTableInfo = provider.getTableInfo(tableName, entityNum);
                ErInfo.Table entryTable = erInfo.getTable().addTable();
                syncTable(entryTableInfo, entryTable, entryEntity, activeTableName);
                fixupEntity(entryTable, entryEntity, x, y);
                // Links the bill's primary key to matching columns of the entry table with the
                // default "OneN" type and the name "fk_<billKey>_<entryKey>".
                fixupRelation(erInfo, billTable, billEntity, entryTable, entryEntity, null, null);

                // Related tables of the entry sit one gap to its right; sub-entry tables use this
                // same column.
                double sub_x = x + entryTable.getTableWidth() + 50;
                double maxTableHeight_entryRela = buildRela2Entity(erInfo, entryTable, entryEntity, sub_x, y, allTables, activeTableName, entityNum, provider, meta);
                y += Math.max(entryTable.getTableHeight(), maxTableHeight_entryRela) + 40;
                // Sub-entry rows stack downward from the row after the entry, independently of y,
                // which is pulled down afterwards if the sub-entries reach lower.
                double sub_y = y;

                for (EntityItem<?> subItem : ((EntryEntity) entityItem).getItems()) {
                    if (subItem instanceof SubEntryEntity) {
                        SubEntryEntity subEntryEntity = (SubEntryEntity) subItem;
                        // Skips sub-entries whose parent entry id differs from this entry's id
                        // (compared without case).
                        if (!(entryEntity.getId().equalsIgnoreCase(subEntryEntity.getParentEntryId()))) {
                            continue;
                        }
                        String subTableName = subEntryEntity.getTableName();
                        if (StringUtils.isBlank(subTableName)) {
                            continue;
                        }
                        DesignerTable subEntryTableInfo = provider.getTableInfo(subTableName, entityNum);
                        ErInfo.Table subEntryTable = erInfo.getTable().addTable();
                        syncTable(subEntryTableInfo, subEntryTable, subEntryEntity, activeTableName);
                        fixupEntity(subEntryTable, subEntryEntity, sub_x, sub_y);
                        fixupRelation(erInfo, entryTable, entryEntity, subEntryTable, subEntryEntity, null, null);
                        
                        double sub_x_l = sub_x + subEntryTable.getTableWidth() + 50;
                        double maxTableHeight_subEntryRela = buildRela2Entity(erInfo, subEntryTable, subEntryEntity, sub_x_l, sub_y, allTables, activeTableName, entityNum, provider, meta);
                        sub_y += Math.max(subEntryTable.getTableHeight(), maxTableHeight_subEntryRela) + 40;
                    }
                }
                if (sub_y > y) {
                    y = sub_y;
                }
            }
        }

        // 生成其它表
        int otherY = (int) getY(erInfo) + 40;
        int otherX = 50;
        buildOthers(erInfo, otherX, otherY, allTables, activeTableName, entityNum, provider);

        // The canvas only grows, to the right and bottom edges given by getX and getY.
        erInfo.getCanvas().setWidth(Math.max(erInfo.getCanvas().getWidth(), (int) getX(erInfo)));
        erInfo.getCanvas().setHeight(Math.max(erInfo.getCanvas().getHeight(), (int) getY(erInfo)));

        System.out.print("abcd seria1:" + (System.currentTimeMillis() - beginTime) + " |");

        // 序列化
        ObjectMapper mapper = new ObjectMapper();
        String contentStr = null;
        try {
            contentStr = mapper.writeValueAsString(erInfo);
        }
        catch (IOException ex) {
            LOG.error(ex);
        }

        System.out.print("abcd seria2:" + (System.currentTimeMillis() - beginTime) + " |");
        System.out.print("abcd getErpData:" + (System.currentTimeMillis() - beginTime) + " |");

        // The key is built with a second version read, so a version change during the build stores
        // the result under the new version.
        if (pageCache != null) {
            pageCache.put(CACHEPREFIX + entityId + getEntityMetaVersion(entityId), contentStr);
        }
        return contentStr;
    }

    /**
     * Fills a diagram table from the physical table definition when src is not null, and otherwise
     * from the entity's fields. When neither is given the table is left empty. The key column is
     * marked by a case-insensitive name match.
     */
    private static void syncTable(DesignerTable src, ErInfo.Table target, Entity<?, ?> entity, String activeTableName) {
        String pkFieldName = null;
        if (entity == null) {
            // With no entity the key comes from the table's primary constraints; if several exist,
            // the first column of the last one wins.
            for (DesignerConstaint cons : src.getConstaints()) {
                if (ConstaintType.Primary.equal(cons.getConstaintType())) {
                    pkFieldName = cons.getRefCols().get(0);
                }
            }
        }
        else if (entity instanceof BillEntity) {
            pkFieldName = ((BillEntity) entity).getPkFieldName();
        }
        else if (entity instanceof EntryEntity) {
            pkFieldName = ((EntryEntity) entity).getEntryPkFieldName();
        }
        else if (entity instanceof SubEntryEntity) {
            pkFieldName = ((SubEntryEntity) entity).getEntryPkFieldName();
        }

        if (src != null) {
            target.setId(src.getCode());
            target.setName(src.getCode());
            target.setComment(src.getName());
            for (DesignerColumn col : src.getCols()) {
                ErInfo.Column column = target.addColumn();
                // Every column gets a fresh random UUID, so column and relationship ids change on
                // each rebuild; relationships must be built only after the columns exist.
                syncColumn(col, column, null);
                if (col.getCode().equalsIgnoreCase(pkFieldName)) {
                    column.getOption().setPrimaryKey(true);
                    column.getUi().setPk(true);
                }
            }
        }
        else if (entity != null) {
            // Fallback when no physical table is found: the table is named after the entity's
            // table name and lists only Field items.
            target.setId(entity.getTableName());
            target.setName(entity.getTableName());
            target.setComment(entity.getName().getLocaleValue());
            for (final EntityItem<?> col : entity.getItems()) {
                if (col instanceof Field) {
                    Field<?> field = (Field<?>) col;
                    ErInfo.Column column = target.addColumn();
                    syncColumn(null, column, field);
                    if (field.getFieldName().equalsIgnoreCase(pkFieldName)) {
                        column.getOption().setPrimaryKey(true);
                        column.getUi().setPk(true);
                    }
                }
            }
        }

        // 设置当前有实体的表
        if (src != null && StringUtils.equalsIgnoreCase(src.getCode(), activeTableName)) {
            target.getUi().setActive(true);
        }
    }

    /**
     * Copies the name, comment, type and not-null flag from the physical column, or from the field
     * when src is null. Only the physical column supplies a default value.
     */
    private static void syncColumn(DesignerColumn src, ErInfo.Column target, Field<?> field) {
        if (src != null) {
            target.setId(UUID.randomUUID().toString());
            target.setName(src.getCode());
            target.setComment(src.getName());
            target.setDataType(src.getType());
            target.setDefault(src.getDefValue());
            target.getOption().setNotNull(src.isNotnull());
        }
        else {
            target.setId(UUID.randomUUID().toString());
            target.setName(field.getFieldName());
            target.setComment(field.getName().getLocaleValue());
            target.setDataType(field.getBizDataType());
            // A field that allows null maps to notNull false, and the reverse.
            target.getOption().setNotNull(!field.isEnableNull());
        }
    }

    /**
     * Only the top-left position is set; the entity argument is unused, so callers may pass null.
     */
    private static void fixupEntity(ErInfo.Table table, Entity<?, ?> entity, double x, double y) {
        table.getUi().setLeft(x);
        table.getUi().setTop(y);
    }

    /**
     * Adds one relationship from srcTable's primary-key columns (start side, "right") to the
     * targetTable columns whose names match those keys (end side, "left"). The primary keys must
     * already be flagged by syncTable.
     */
    private static void fixupRelation(ErInfo erInfo, ErInfo.Table srcTable, Entity<?, ?> srcEntity,
            ErInfo.Table targetTable, Entity<?, ?> targetEntity, String constraintName, String relationshipType) {
        String relaType = "OneN";
        if (StringUtils.isNotBlank(relationshipType)) {
            relaType = relationshipType;
        }
        ErInfo.Relationship r = erInfo.getRelationship().addRelationship();
        r.setRelationshipType(relaType); 
        // With no target entity the default name is just "fk_<srcKey>"; callers that pass null
        // here also pass an explicit name.
        String constraint = targetEntity == null ? ("fk_" + srcEntity.getKey()) : 
            ("fk_" + srcEntity.getKey() + "_" + targetEntity.getKey());
        r.setConstraintName(StringUtils.isBlank(constraintName) ? constraint : constraintName);
        r.setId(UUID.randomUUID().toString());
        r.getStart().setTableId(srcTable.getId());
        r.getStart().setDirection("right");
        List<String> pkColumnIds = srcTable.getPKColumnIds();
        r.getStart().getColumnIds().addAll(pkColumnIds);
        r.getEnd().setTableId(targetTable.getId());
        r.getEnd().setDirection("left");
        List<String> fkColumnIds = targetTable.getFKColumnIds(srcTable.getPKColumnNames());
        r.getEnd().getColumnIds().addAll(fkColumnIds);
    }

    /**
     * Places tables related to one table in a row starting at x: first its "_L" table, then
     * dictionary tables that name it as their parent. Each one is linked from it. Returns the
     * tallest height among them, or 0 when none were added, so the caller can size the row.
     */
    private static double buildRela2Entity(ErInfo erInfo, ErInfo.Table table, Entity<?, ?> entity, double x, double y, List<Tuple<String, String>> allTables, String activeTableName, String entityNum, TableInfoProvider provider,
            EntityMetadata meta) {

        double maxHeight = 0;

        int relaX = (int) x;

        // 多语言表
        String multLangTableName = (table.getName() + "_L").toLowerCase();
        if (existTable(allTables, multLangTableName)) {
            DesignerTable billTableInfo_L = provider.getTableInfo(multLangTableName, entityNum);
            ErInfo.Table billTable_L = erInfo.getTable().addTable();
            syncTable(billTableInfo_L, billTable_L, entity, activeTableName);
            fixupEntity(billTable_L, entity, relaX, y);
            // The "_L" table is linked with type "One" and the name "fk_<key>_L".
            fixupRelation(erInfo, table, entity, billTable_L, null, "fk_" + entity.getKey() + "_L", "One");
            if (billTable_L.getTableHeight() > maxHeight) {
                maxHeight = billTable_L.getTableHeight();
            }
            relaX += billTable_L.getTableWidth() + 50;
        }

        // A snapshot of names already on the diagram; tables added later in this method are not in
        // it, so the parent-table loop checks only tables placed before this call.
        List<String> addedTables = erInfo.getTable().getTables().stream().map((t) -> t.getName()).collect(Collectors.toList());

        List<String> childTables = new ArrayList<>(16);
        // Child tables are excluded so that entry and sub-entry tables, which are placed by
        // getErdData with their own links, are not also drawn here as related tables.
        if (entity instanceof BillEntity) {
            // 按单据分录表
            for (final EntityItem<?> entityItem : meta.getItems()) {
                if (entityItem instanceof EntryEntity && !(entityItem instanceof SubEntryEntity)) {
                    EntryEntity entryEntity = (EntryEntity) entityItem;
                    
                    String tableName = entryEntity.getTableName();
                    if (StringUtils.isBlank(tableName)) {
                        continue;
                    }
                    childTables.add(tableName.toLowerCase());
                }
            } 
        }
        else if (entity instanceof EntryEntity) {
            // For an entry, sub-entry tables of every top-level entry are collected, not only this
            // entry's.
            for (final EntityItem<?> entityItem : meta.getItems()) {
                if (entityItem instanceof EntryEntity && !(entityItem instanceof SubEntryEntity)) {
                    EntryEntity entryEntity = (EntryEntity) entityItem;
                    
                    for (EntityItem<?> subItem : ((EntryEntity) entityItem).getItems()) {
                        if (subItem instanceof SubEntryEntity) {
                            SubEntryEntity subEntryEntity = (SubEntryEntity) subItem;
                            if (!(entryEntity.getId().equalsIgnoreCase(subEntryEntity.getParentEntryId()))) {
                                continue;
                            }
                            String subTableName = subEntryEntity.getTableName();
                            if (StringUtils.isBlank(subTableName)) {
                                continue;
                            }
                            childTables.add(subTableName.toLowerCase());
                        }
                    }
                }
            }
        }
        
        int relaIndex = 0;
        // 按父表名查找其它关联表（排除已添加的表及分录表）
        for (Tuple<String, String> tbl : allTables) {
            String tableName = tbl.item1;
            String parentTableName = tbl.item2;

            if (StringUtils.isBlank(parentTableName)) {
                continue;
            }

            // The parent name is matched without case, but addedTables and childTables use exact
            // list membership.
            if (StringUtils.equalsIgnoreCase(parentTableName, table.getName())
                    && !addedTables.contains(tableName)
                    && !childTables.contains(tableName)) {

                DesignerTable relaTableInfo = provider.getTableInfo(tableName, entityNum);
                ErInfo.Table relaTable = erInfo.getTable().addTable();
                syncTable(relaTableInfo, relaTable, null, activeTableName);
                fixupEntity(relaTable, null, relaX, y);
                // Each related table gets a "ZeroOne" link named with a running index, e.g.
                // "fk_<key>_<table>_rela0", then "_rela1".
                fixupRelation(erInfo, table, entity, relaTable, null, "fk_" + entity.getKey() + "_" + relaTable.getName() + "_rela" + relaIndex++, "ZeroOne");

                relaX += relaTable.getTableWidth() + 50;
                if (relaTable.getTableHeight() > maxHeight) {
                    maxHeight = relaTable.getTableHeight();
                } 
            }
        } 

        return maxHeight;
    }

    /**
     * Adds every dictionary table not yet drawn in one row at y, each one gap to the right of the
     * last, without relationships. The snapshot of drawn names is taken once, so a name that
     * appears twice in allTables is added twice.
     */
    private static void buildOthers(ErInfo erInfo, double x, double y, List<Tuple<String, String>> allTables, String activeTableName, String entityNum, TableInfoProvider provider) {
        int otherX = (int) x;
        List<String> addedTables = erInfo.getTable().getTables().stream().map((t) -> t.getName()).collect(Collectors.toList());
        for (Tuple<String, String> tbl : allTables) {
            String tableName = tbl.item1;
            if (!addedTables.contains(tableName)) {
                DesignerTable otherTableInfo = provider.getTableInfo(tableName, entityNum);
                ErInfo.Table otherTable = erInfo.getTable().addTable();
                syncTable(otherTableInfo, otherTable, null, activeTableName);
                fixupEntity(otherTable, null, otherX, y);
                otherX += otherTable.getTableWidth() + 50;
            }
        }
    }

    /**
     * Returns the top of the table with the greatest top plus that table's height, or 0 with no
     * tables. With tops 40 and 260 and heights 120 and 90, it returns 350. A taller table higher
     * up is not considered.
     */
    private static double getY(ErInfo erInfo) {
        double maxTop = 0, heightOfLastTable = 0;
        for (ErInfo.Table table : erInfo.getTable().getTables()) {
            double top = table.getUi().getTop();
            if (top > maxTop) {
                maxTop = top;
                heightOfLastTable = table.getTableHeight();
            }
        }
        return maxTop + heightOfLastTable;
    }

    /**
     * Returns the left of the table with the greatest left plus that table's width. The strict
     * comparison keeps the first table on a tie.
     */
    private static double getX(ErInfo erInfo) {
        double maxLeft = 0, weightOfLastTable = 0;
        for (ErInfo.Table table : erInfo.getTable().getTables()) {
            double left = table.getUi().getLeft();
            if (left > maxLeft) {
                maxLeft = left;
                weightOfLastTable = table.getTableWidth();
            }
        }
        return maxLeft + weightOfLastTable;
    }

    /**
     * Reads FVersion of the entity design row on the meta route; only the first row is used, and
     * with no row the handler returns an empty string.
     */
    private static String getEntityMetaVersion(String entityId) {
        String sql = "select FVersion from t_meta_entitydesign where FId = ? ";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FId", Types.VARCHAR, entityId);

        ResultSetHandler<String> action = new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getString(1);
                }

                return "";
            }
        };

        return DB.query(DBRoute.meta, sql, params, action);
    }

    /**
     * Looks up dictionary tables by master entity id, so extension entities share their master's
     * table list.
     */
    private static List<Tuple<String, String>> getAllTalble(String entityId) {
        String targetEntityId = getMasterEntityId(entityId);
        String sql = "select ftablename, fdata from t_meta_tablediction where fmainentityid= ? ";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fmainentityid", Types.VARCHAR, targetEntityId);

        ResultSetHandler<List<Tuple<String, String>>> action = (rs) -> {
            List<Tuple<String, String>> result = new ArrayList<Tuple<String, String>>(16);
            while (rs.next()) {
                // Names are lower-cased here, which is why later lookups lower-case table names
                // before comparing.
                String tablename = rs.getString("ftablename").toLowerCase();
                String parenttable = null;
                // The parent table comes from the "parenttable" key of the row's JSON data. A
                // parse failure is logged and the row is still kept, with a null parent.
                try {
                    String extData = rs.getString("fdata");
                    if (StringUtils.isNotBlank(extData)) {
                        Map<String, Object> obj = SerializationUtils.fromJsonString(extData, Map.class);

                        parenttable = (String) obj.get("parenttable");

                    }
                }
                catch (Exception e) {
                    LOG.error("数据表描述查询失败:" + e.getMessage(), e);
                }

                result.add(new Tuple<String, String>(tablename, parenttable));
            }
            return result;
        };

        return DB.query(DBRoute.meta, sql, params, action);
    }

    private static String getMasterEntityId(String entityId) {
        return MetadataDao.getMasterId(entityId);
    }

    /**
     * Case-insensitive test of whether the dictionary list contains a table name.
     */
    private static boolean existTable(List<Tuple<String, String>> allTables, String tableName) {
        return allTables.stream().anyMatch(t -> StringUtils.equalsIgnoreCase(tableName, t.item1));
    }
}
