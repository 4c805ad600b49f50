/*
 * Exports a form's base data as SQL scripts, with side files for large-text columns and XML,
 * imports such files back into the database, and keeps the exported files in step with an SVN
 * repository. getTableInfo reads the form and entity runtime metadata and the database schema to
 * build a map of table name to column markers, and sets the dbRoute field that every later data
 * query uses. The export methods pass one context map, keyed "sql", "exp", "number" and "xml",
 * through each table's builder; saveFile and saveXml then write that context below a given path.
 * The fields sNumber, svnInfo and ids decide which form, which records and which SVN settings are
 * used. commitBaseDataToSvnBySvnInfo runs checkout, export, commit and removal of old-named XML
 * files in that order, and impBaseData collects statements from .sql and .xml files and then runs
 * them on the route of the form's root entity.
 */
package kd.bos.designer.baserecordset;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.bind.JAXBException;

import kd.bos.baserecordset.exportandimport.BaseDataSetDao;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataColumnCollection;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlObject;
import kd.bos.designer.dao.OperationInfo;
import kd.bos.designer.dao.SVNKitUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.GroupField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.util.FileUtils;
import kd.bos.util.SAXReaderUtil;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Default IDataSetOperater; the protected hooks (file suffixes, prefix, local fix path, export
 * path, primary key, number field) are the points a subclass overrides to change file naming and
 * layout without touching the export and SVN flow.
 */
public class AbstractDataSetOperater implements IDataSetOperater
{
    public static final String SAVE_FILE_DRIVER = "D:/";
    public static final String DATA_PATH_NAME = "PreInsData/PluginJS";
    public static final String SQL_DATA_SUFFIX = "_pre_ins.SQL";
    public static final String FILE_DATA_SUFFIX = "_pre_ins.txt";
    public static final String XML_FILE_SUFFIX = "_pre_ins.xml";
    public static final String XML_FILE_SUFFIX_OLD = "_pre.xml";
    public static final String MAP_TABLE_NAME = "table";
    public static final String LOCAL_FIX_PATH = "";
    /**
     * Default prefix returned by getPreffix; saveXml builds its file name from this constant
     * directly instead of calling getPreffix.
     */
    public static final String FILE_PREFFIX = "unittest_";
    /**
     * Marker stored as the value of a column entry in a table's field map to flag the primary-key
     * column; the SQL builders scan for it to choose sPKey, and any other value is either "" or a
     * field class name.
     */
    public static final String PRIVATE_KEY_FIELD = "PrivateKeyField";
    private static final String SVN_PATH = "svnpath";
    private static final String NUMBER = "number";
    private static final String LOCAL_PATH = "localpath";
    private static final String SMGANNO = "smganno";
    private static final String USERNAME = "username";
    private static final String P = "password";
    private static final String LINE_SEPARATOR = "line.separator";
    private static final String FORMAT_STR = "%s%s%s";
    private static final String ERROR = "error";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String UTF_8 = "utf-8";
    private static final String ABSTRACT_DATASET_OPERATER_1 = "AbstractDataSetOperater_1";
    /**
     * Formats an SVN root and a file name into the xml subfolder, e.g. "<svn>" and "a.xml" give
     * "<svn>/xml/a.xml".
     */
    private static final String FORMAT_STR_2 = "%s/xml/%s";
    /**
     * 表单标识
     */
    private String sNumber;
    /**
     * 用于访问基础数据的数据库源
     */
    private DBRoute dbRoute;
    /**
     * Record ids to export; when non-empty, expBaseData writes one set of files per id instead of
     * one set for the whole form.
     */
    private List<String> ids;
    /**
     * SVN提交、覆盖、签入、删除等功能需要的参数：用户名、密码、版本、远程仓库和本地仓库地址
     */
    protected JSONObject svnInfo;
    /**
     * 构造函数
     *
     * @param number 表单标识
     */
    public AbstractDataSetOperater(String number)
    {
        this.sNumber = number;
    }
    
    public AbstractDataSetOperater(String number, JSONObject svnInfo)
    {
        this.sNumber = number;
        this.svnInfo = svnInfo;
        // svnInfo must be non-null in this constructor because it is dereferenced at once; the
        // "ids" array it carries becomes the per-record export list.
        this.ids = JSONArray.toJavaObject(this.svnInfo.getJSONArray("ids"), List.class);
    }
    
    /**
     * 获取基础资料导出的SQL文件后缀，可由参数 suffix 指定
     *
     * @return SQL文件后缀，默认是 _pre_ins.SQL
     */
    protected String getSqlDataSuffix()
    {
        // The "suffix" key of svnInfo, when present and not blank, replaces the default; with no
        // svnInfo or a blank value the result is "_pre_ins.SQL".
        Object suf = null;
        if (svnInfo != null)
        {
            suf = svnInfo.get("suffix");
        }
        if (StringUtils.isBlank(suf))
        {
            return SQL_DATA_SUFFIX;
        }
        // A non-String value under "suffix" fails this cast with a ClassCastException.
        return (String)suf;
    }
    
    /**
     * 获取基础资料导出的大文本数据文件后缀
     *
     * @return 文件后缀，默认是 _pre_ins.txt
     */
    protected String getFileDataSuffix()
    {
        return FILE_DATA_SUFFIX;
    }
    
    /**
     * 获取基础资料本地导出路径需要修补的路径
     *
     * @return 修补路径，默认为空
     */
    protected String getLocalFixPath()
    {
        return LOCAL_FIX_PATH;
    }
    
    /**
     * 获取基础资料导出的SQL文件前缀字符串定义，可由参数 preffix 指定，默认是unittest_
     *
     * @return 文件前缀
     */
    protected String getPreffix()
    {
        // Same lookup as getSqlDataSuffix, using the "preffix" key; with it absent the prefix is
        // "unittest_".
        Object pre = null;
        if (svnInfo != null)
        {
            pre = svnInfo.get("preffix");
        }
        if (StringUtils.isBlank(pre))
        {
            return FILE_PREFFIX;
        }
        return (String)pre;
    }
    
    /**
     * 导出文件路径，拼接在本地路径之后
     *
     * @return 导出路径，默认为空
     */
    protected String getExportDataPath()
    {
        return "";
    }
    
    /**
     * 查询表单SVN根路径
     *
     * @param number 表单标识
     * @return SVN根路径
     */
    public static String getSvnRootPath(String number)
    {
        // Resolves the form's business application id, then reads that application's record from
        // bos_devportal_bizapp by id.
        String bizAppId = BaseDataSetDao.getBizAppIdByFormId(number);
        ORM orm = ORM.create();
        QFilter q = new QFilter("id", "=", bizAppId);
        QFilter[] filters = {q};
        String selectFields = "id,svnpath,number";
        DynamicObject ds = orm.queryOne("bos_devportal_bizapp", selectFields,
            filters);
        return ds.getString("svnpath");
    }
    
    /**
     * 获取分组表及其多语言表的字段
     *
     * @param item      分组字段
     * @param mapTables 表名与字段信息的映射
     */
    private void toGetGroupTables(EntityItem<?> item, Map<String, Map<String, Object>> mapTables)
    {
        // The item must be a GroupField; both the group table and its "_L" companion are
        // registered, each with its FID column marked as the key and every other non-blank column
        // mapped to "".
        String tableName = ((GroupField)item).getGroupTableName();
        // Schemas are always read through the basedata route here, not the dbRoute field chosen
        // from the form's entity.
        DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(DBRoute.basedata.getRouteKey(), tableName);
        if (tableSchema != null)
        {
            Map<String, Object> mapFields = new HashMap<String, Object>();
            mapTables.put(tableName, mapFields);
            DbMetadataColumnCollection cols = tableSchema.getColumns();
            for (DbMetadataColumn dbMetadataColumn : cols)
            {
                String sFieldName = dbMetadataColumn.getName();
                if (StringUtils.isNotBlank(sFieldName))
                {
                    if ("FID".equalsIgnoreCase(sFieldName))
                    {
                        mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
                    }
                    else
                    {
                        mapFields.put(sFieldName, "");
                    }
                }
            }
        }
        // The "_L" table is probed even when the base group table had no schema; for group table
        // "t_grp" the second lookup is "t_grp_L". Column names here keep the case the schema
        // returns, unlike toGetEntityTables, which uppercases them.
        tableName = tableName + "_L";
        tableSchema = AlterTableUtil.getTableSchema(DBRoute.basedata.getRouteKey(), tableName);
        if (tableSchema != null)
        {
            Map<String, Object> mapFields = new HashMap<String, Object>();
            mapTables.put(tableName, mapFields);
            DbMetadataColumnCollection cols = tableSchema.getColumns();
            for (DbMetadataColumn dbMetadataColumn : cols)
            {
                String sFieldName = dbMetadataColumn.getName();
                if (StringUtils.isNotBlank(sFieldName))
                {
                    if ("FID".equalsIgnoreCase(sFieldName))
                    {
                        mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
                    }
                    else
                    {
                        mapFields.put(sFieldName, "");
                    }
                }
            }
        }
    }
    
    /**
     * 获取多语言表的字段
     *
     * @param entity    实体元数据
     * @param mapTables 表名与字段信息的映射
     */
    private void toGetMulLangTable(Entity<?, ?> entity, Map<String, Map<String, Object>> mapTables)
    {
        // Multilingual rows are keyed by FPKID rather than FID, so that column gets the key
        // marker.
        String pkFieldName = "FPKID";
        if (StringUtils.isEmpty(entity.getTableName()))
        {
        	return;
        }
        String tableName = entity.getTableName() + "_L";
        // Only the "_L" table of the entity's main table is added; nothing is registered when the
        // schema lookup returns null.
        DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(DBRoute.basedata.getRouteKey(), tableName);
        if (null != tableSchema)
        {
            Map<String, Object> mapFields = new HashMap<String, Object>();
            mapTables.put(tableName, mapFields);
            DbMetadataColumnCollection cols = tableSchema.getColumns();
            for (DbMetadataColumn dbMetadataColumn : cols)
            {
                String sFieldName = dbMetadataColumn.getName();
                if (StringUtils.isNotBlank(sFieldName))
                {
                    if (sFieldName.equalsIgnoreCase(pkFieldName))
                    {
                        mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
                    }
                    else
                    {
                        mapFields.put(sFieldName, "");
                    }
                }
            }
        }
    }
    
    /**
     * 获取多选基础资料字段对应表的字段
     *
     * @param entity          实体元数据
     * @param mulBasedataFields 多选基础资料字段
     * @param mapTables       表名与字段信息的映射
     */
    private void toGetMulBaseDateTable(Entity<?, ?> entity, List<MulBasedataField> mulBasedataFields, Map<String, Map<String, Object>> mapTables)
    {
        String pkFieldName = "FPKID";
        if (StringUtils.isEmpty(entity.getTableName()))
        {
        	return;
        }
        // Each multi-select basedata field has its own table, keyed by FPKID; the entity's table
        // name is only checked for emptiness and is not used to name these tables.
        for (MulBasedataField mulBsdfield : mulBasedataFields)
        {
            String tableName = mulBsdfield.getTableName();
            DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(DBRoute.basedata.getRouteKey(), tableName);
            if (null != tableSchema)
            {
                Map<String, Object> mapFields = new HashMap<String, Object>();
                mapTables.put(tableName, mapFields);
                DbMetadataColumnCollection cols = tableSchema.getColumns();
                for (DbMetadataColumn dbMetadataColumn : cols)
                {
                    String sFieldName = dbMetadataColumn.getName();
                    if (StringUtils.isNotBlank(sFieldName))
                    {
                        if (sFieldName.equalsIgnoreCase(pkFieldName))
                        {
                            mapFields.put(sFieldName, PRIVATE_KEY_FIELD);
                        }
                        else
                        {
                            mapFields.put(sFieldName, "");
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 依据数据库表结构和实体元数据，获取实体相关表的字段及字段类型
     *
     * @param entityMetadata 实体元数据
     * @param entity         实体数据
     * @param mapTables      表名与字段信息的映射
     */
    private void toGetEntityTables(EntityMetadata entityMetadata, Entity<?, ?> entity, Map<String, Map<String, Object>> mapTables)
    {
        // Entities without split-table information or without a table name add nothing to the map.
        List<SplitTable> splitTables = entity.getSplitTables();
        if (splitTables == null)
        {
            return;
        }
        if (StringUtils.isBlank(entity.getTableName()))
        {
        	return;
        }
        // The key column starts as FID, is replaced by the bill's own key for a BillEntity and by
        // the parent entry's key for a SubEntryEntity.
        String pkFieldName = "FID";
        if (entity instanceof BillEntity)
        {
            pkFieldName = ((BillEntity)entity).getPkFieldName();
        }
        else if (entity instanceof SubEntryEntity)
        {
            // The parent entry is looked up by the sub-entry's parent id and its entry key name
            // becomes this table's key.
            EntryEntity parentEntry = entityMetadata.getEntryById(((SubEntryEntity)entity).getParentId());
            pkFieldName = parentEntry.getEntryPkFieldName();
        }	
        
        // Every entity that is not a MainEntity is cast to EntryEntity here, and a non-empty entry
        // key name on it overrides the key chosen above.
        if (!(entity instanceof MainEntity) && !StringUtils.isEmpty(((EntryEntity)entity).getEntryPkFieldName())) {
        	pkFieldName = ((EntryEntity)entity).getEntryPkFieldName();
        }
        
        // Only non-empty split suffixes are kept; the empty string placed first below stands for
        // the unsuffixed main table.
        List<String> suffixList = new ArrayList<String>();
        String suffix = null;
        for (SplitTable s : splitTables)
        {
            suffix = s.getSuffix();
            if (suffix != null && StringUtils.isNotEmpty(suffix))
            {
                suffixList.add(suffix);
            }
        }
        List<String> tableNameSuffix = new ArrayList<String>();
        // Main table first, then split tables: base "t_a" with suffixes "a" and "b" is probed as
        // t_a, t_a_a, t_a_b.
        tableNameSuffix.add("");
        tableNameSuffix.addAll(suffixList);
        List<MuliLangTextField> mulLangFields = new ArrayList<MuliLangTextField>();
        List<MulBasedataField> mulBDFields = new ArrayList<MulBasedataField>();
        for (String t_suffix : tableNameSuffix)
        {
            String tableName = entity.getTableName();
            if (StringUtils.isNotBlank(t_suffix))
            {
                tableName = String.format("%s_%s", tableName, t_suffix);
            }
            DbMetadataTable tableSchema = AlterTableUtil.getTableSchema(DBRoute.basedata.getRouteKey(), tableName);
            if (tableSchema == null)
            {
                // The loop stops at the first table with no schema, so later split tables are
                // skipped even if they exist.
                break;
            }
            Map<String, Object> mapFields = new HashMap<String, Object>();
            mapTables.put(tableName, mapFields);
            DbMetadataColumnCollection cols = tableSchema.getColumns();
            for (DbMetadataColumn dbMetadataColumn : cols)
            {
                String sFieldName = dbMetadataColumn.getName();
                if (StringUtils.isNotBlank(sFieldName))
                {
                    if (sFieldName.equalsIgnoreCase(pkFieldName))
                    {
                        // Column names are uppercased so the field names written below, also
                        // uppercased, overwrite the same entries.
                        mapFields.put(sFieldName.toUpperCase(), PRIVATE_KEY_FIELD);
                    }
                    else
                    {
                        mapFields.put(sFieldName.toUpperCase(), "");
                    }
                }
            }
            // Every item of the entity is rescanned for each table; only plain fields whose table
            // matches the current table are mapped here.
            List<EntityItem<?>> entityItem = entity.getItems();
            for (EntityItem<?> item : entityItem)
            {
                if (item instanceof Field)
                {
                    if (item instanceof MuliLangTextField)
                    {
                        mulLangFields
                            .add((MuliLangTextField)(item instanceof MuliLangTextField ? (MuliLangTextField)item : null));
                    }
                    else if (item instanceof MulBasedataField)
                    {
                        mulBDFields
                            .add((MulBasedataField)(item instanceof MulBasedataField ? (MulBasedataField)item : null));
                    }
                    else
                    {
                        Field<?> itemField = (Field<?>)item;
                        // Each field reports which physical table (main or split) it lives in;
                        // only those in the current table get their class name recorded.
                        if (itemField.getTableName(entity).equalsIgnoreCase(tableName))
                        {
                            String sFieldName = itemField.getFieldName();
                            if (StringUtils.isNotBlank(sFieldName))
                            {
                                // The value becomes the field class's simple name, e.g.
                                // "LargeTextField", which the SQL builders test to decide on the
                                // extra "_tag" column.
                                mapFields.put(itemField.getFieldName()
                                    .toUpperCase(), item.getClass()
                                    .getSimpleName());
                            }
                        }
                    }
                }
            }
            // The multilingual and multi-basedata tables are added only on the pass for the main
            // table, not for split tables.
            if (!mulLangFields.isEmpty() && tableName.equalsIgnoreCase(entity.getTableName()))
            {
                toGetMulLangTable(entity, mapTables);
            }
            if (!mulBDFields.isEmpty() && tableName.equalsIgnoreCase(entity.getTableName()))
            {
                toGetMulBaseDateTable(entity, mulBDFields, mapTables);
            }
            // The lists are reset so each table pass gathers its own special fields.
            mulLangFields.clear();
            mulBDFields.clear();
        }
    }
    
    /**
     * 依据表单元数据，查询相关表及其字段，并设置数据库源
     *
     * @param number 表单标识
     * @return 表名与字段信息的映射
     */
    private Map<String, Map<String, Object>> getTableInfo(String number)
    {
        // Returns an empty map when the entity metadata is missing or the root entity is not a
        // BillEntity; callers then export nothing.
        Map<String, Map<String, Object>> tableFieldMap = new HashMap<String, Map<String, Object>>();
        FormMetadata formMeta = (FormMetadata)MetadataDao
            .readRuntimeMeta(MetadataDao.getIdByNumber(number, MetaCategory.Form),
                MetaCategory.Form);
        String entityid = formMeta.getEntityId();
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityid, MetaCategory.Entity);
        if (entityMetadata == null)
        {
            return tableFieldMap;
        }
        // The data route comes from the root entity's built data entity type.
        String dbRoueKey = entityMetadata.getRootEntity()
            .buildDataEntityType()
            .getDBRouteKey();
        // dbRoute is assigned before the BillEntity check, so it is set even when an empty map is
        // returned; the row queries in both SQL builders read this field and rely on this call
        // having run first.
        this.dbRoute = new DBRoute(dbRoueKey);
        if (!(entityMetadata.getRootEntity() instanceof BillEntity))
        {
            return tableFieldMap;
        }
        // All entities (main, entries, sub-entries) contribute their tables to the same map; a
        // table seen twice replaces its earlier field map.
        List<Entity<?, ?>> entityList = entityMetadata.getEntitys();
        for (Entity<?, ?> entity : entityList)
        {
            toGetEntityTables(entityMetadata, entity, tableFieldMap);
            
            if (entity instanceof MainEntity)
            {
                // 主实体上的分组字段，获取分组表字段
                for (EntityItem<?> item : entity.getItems())
                {
                    if (item instanceof GroupField)
                    {
                        toGetGroupTables(item, tableFieldMap);
                    }
                }
            }
        }
        return tableFieldMap;
    }
    
    /**
     * 主键字段名，默认FID
     *
     * @return 主键字段名
     */
    protected String getPrimaryKey()
    {
        return "FID";
    }
    
    /**
     * 获取表单标识
     *
     * @return sNumber 表单标识
     */
    public String getNumber()
    {
        return sNumber;
    }
    
    /**
     * 返回基础资料在文件中包含的字段数据
     *
     * @return 返回字段列表，默认返回空字段列表
     */
    @SuppressWarnings("unused")
    protected List<String> getFields()
    {
        return new ArrayList<String>();
    }
    
    /**
     * 返回基础资料写在文件中字段
     *
     * @return 字段列表，默认为空
     */
    protected List<String> getFileFields()
    {
        return new ArrayList<String>();
    }
    
    /**
     * 获取基础资料中编码字段
     *
     * @return 编码字段名
     */
    protected String getItemNumberField()
    {
        return "FNUMBER";
    }
    
    /**
     * 获取 svn 路径、本地路径及登录信息
     *
     * @return svn 信息
     */
    protected JSONObject getSvnMapInfo()
    {
        // Builds SVN settings when none were supplied: the application's svnpath, a local working
        // copy under user.home, and the SVN login and message from the current session.
        JSONObject tempSvnInfo = new JSONObject();
        String number = this.getNumber();
        String bizAppId = BaseDataSetDao.getBizAppIdByFormId(number);
        ORM orm = ORM.create();
        QFilter q = new QFilter("id", "=", bizAppId);
        QFilter[] filters = {q};
        String selectFields = "id,svnpath,number";
        DynamicObject ds = orm.queryOne("bos_devportal_bizapp", selectFields,
            filters);
        tempSvnInfo.put(SVN_PATH, ds.getString("svnpath"));
        String appNumber = ds.getString("number");
        // For user.home "/home/u" and app number "abc" the local path is "/home/u/metadata/abc"
        // with the platform separator.
        String property = System.getProperty("user.home");
        String localPath = property + File.separator
                + "metadata" + File.separator + appNumber;
        tempSvnInfo.put("localpath", localPath);
        // Username and password are taken as stored in the session; getSvnMapInfo does not decode
        // them.
        String username = SessionManager.getCurrent().get("smgusername");
        String password = SessionManager.getCurrent().get("smgpassword");
        String annotation = SessionManager.getCurrent().get(SMGANNO);
        tempSvnInfo.put(USERNAME, username);
        tempSvnInfo.put(P, password);
        // the commit (SVNUtil.commitToSVN) reads the message as "annotation"
        tempSvnInfo.put("annotation", annotation);
        return tempSvnInfo;
    }
    
    /**
     * 生成一个单表的导出SQL，并累加到上下文中
     *
     * @param tableName    表名
     * @param tableFields  表字段及字段类型
     * @param mapContext   SQL脚本及大文本数据上下文
     */
    private void getOneTableSetSqlAndContext(String tableName, Map<String, Object> tableFields,
        Map<String, Object> mapContext)
    {
        // lstFields holds every column to read, plus a "<col>_tag" entry for each LargeTextField
        // column; lstFileFields holds only those "_tag" entries, which go to the exp data instead
        // of the SQL.
        List<String> lstFields = new ArrayList<String>(10);
        List<String> lstFileFields = new ArrayList<String>(10);
        // Falls back to FID when no column in the map carries the key marker.
        String sPKey = "FID";
        for (Entry<String, Object> feildName : tableFields.entrySet())
        {
            if (feildName.getValue()
                .equals(PRIVATE_KEY_FIELD))
            {
                sPKey = feildName.getKey();
            }
            lstFields.add(feildName.getKey());
            // A "_tag" companion column is read for each large text column, so for FNOTE the query
            // also reads FNOTE_tag.
            if ("LargeTextField".equals(feildName.getValue()))
            {
                lstFields.add(feildName.getKey() + "_tag");
                lstFileFields.add(feildName.getKey() + "_tag");
            }
        }
        // Reads every row of the table on dbRoute, not a filtered set.
        List<Object> lstItems = BaseDataSetDao.getAllItems(this.dbRoute, tableName, lstFields);
        StringBuilder sbSql = new StringBuilder();
        // The context accumulates across tables: the SQL of earlier tables is kept and this
        // table's inserts are appended.
        Object obSql = mapContext.get("sql");
        if (obSql != null)
        {
            sbSql.append(obSql.toString());
        }
        List<Map<String, Object>> lstMapExpData = new ArrayList<Map<String, Object>>();
        // "exp" is stored as a JSON string, so it is parsed back into a list, extended, and
        // serialized again at the end.
        Object obExp = mapContext.get("exp");
        if (obExp != null)
        {
            lstMapExpData =
                (List<Map<String, Object>>)SerializationUtils.fromJsonString(obExp.toString(), List.class);
        }
        for (Object item : lstItems)
        {
            // Column order follows lstFields, built once from the HashMap, so the column and value
            // lists stay aligned within a row.
            Map<String, Object> mapItem = (Map<String, Object>)item;
            StringBuilder sqlFields = new StringBuilder();
            StringBuilder sqlFieldValues = new StringBuilder();
            Map<String, Object> mapExpData = new HashMap<String, Object>();
            for (int i = 0; i < lstFields.size(); i++)
            {
                String sTempField = lstFields.get(i);
                Object obItemValue = mapItem.get(sTempField);
                String sTempValue;
                if (obItemValue == null)
                {
                    sTempValue = "";
                }
                else
                {
                    // Nulls become an empty literal and single quotes are doubled, e.g. O'Neil is
                    // written as 'O''Neil'.
                    sTempValue = obItemValue.toString().replace("'", "''");
                }
                // A "_tag" value goes into the row's exp entry together with the row's key value
                // and the table name, and is left out of the insert.
                if (lstFileFields.contains(sTempField))
                {
                    mapExpData.put(sPKey, mapItem.get(sPKey));
                    mapExpData.put(sTempField, mapItem.get(sTempField));
                    mapExpData.put(MAP_TABLE_NAME, tableName);
                }
                else
                {
                    sqlFields.append(String.format(" %s,", lstFields.get(i)));
                    sqlFieldValues.append(String.format(" '%s',", sTempValue));
                }
            }
            // Tables with a large text column add one exp entry per row; other tables add none.
            if (!lstFileFields.isEmpty())
            {
                lstMapExpData.add(mapExpData);
            }
            // The trailing comma is removed; sqlFields is never empty for a table with columns
            // because a large text column itself stays in the insert.
            sqlFields.deleteCharAt(sqlFields.length() - 1);
            sqlFieldValues.deleteCharAt(sqlFieldValues.length() - 1);
            // Every value is quoted as text, e.g. "insert into t_a ( FID, FNUMBER) values ( '1',
            // 'A01');".
            sbSql.append(String.format("insert into %s (%s) values (%s);", tableName, sqlFields.toString(),
                sqlFieldValues.toString()));
            sbSql.append(System.getProperty(LINE_SEPARATOR));
        }
        // Both keys are written back so the next table's call continues from them.
        mapContext.put("sql", sbSql.toString());
        mapContext.put("exp", SerializationUtils.toJsonString(lstMapExpData));
    }
    
    /**
     * 按id生成一个单表的导出SQL，并累加到上下文中
     *
     * @param tableName    表名
     * @param tableFields  表字段及字段类型
     * @param mapContext   SQL脚本、大文本数据、编码及xml上下文
     * @param ids          查询的id列表
     */
    private void getOneTableSetSqlAndContextWithIds(String tableName, Map<String, Object> tableFields,
        Map<String, Object> mapContext, List<String> ids)
    {
        // Same column expansion as getOneTableSetSqlAndContext, but rows are restricted to the
        // given ids and the context also collects the record number and XML for large text.
        List<String> lstFields = new ArrayList<String>(10);
        List<String> lstFileFields = new ArrayList<String>(10);
        String sPKey = "FID";
        // Created per call, so the context's "xml" ends up holding the map from the last table
        // processed rather than a merge over all tables.
        Map<String, Object> xmlMap = new HashMap<String, Object>();
        for (Entry<String, Object> feildName : tableFields.entrySet())
        {
            if (feildName.getValue()
                .equals(PRIVATE_KEY_FIELD))
            {
                sPKey = feildName.getKey();
            }
            lstFields.add(feildName.getKey());
            if ("LargeTextField".equals(feildName.getValue()))
            {
                lstFields.add(feildName.getKey() + "_tag");
                lstFileFields.add(feildName.getKey() + "_tag");
            }
        }
        // Rows are selected whose FID is in ids; getExpDataSetSqlWithIds passes a single id per
        // context.
        List<Object> lstItems = BaseDataSetDao.getItemsByIds(this.dbRoute, tableName, lstFields, ids, "FID");
        Object obNumber = mapContext.get("number");
        // The record number is taken from the first row of the first table that yields one and
        // kept for later tables; a table with rows but no FNUMBER leaves it null so the next table
        // tries again.
        if (obNumber == null && !lstItems.isEmpty())
        {
            Map<String, Object> mapItem = (Map<String, Object>)lstItems.get(0);
            obNumber = mapItem.get(this.getItemNumberField());
        }
        StringBuilder sbSql = new StringBuilder();
        Object obSql = mapContext.get("sql");
        if (obSql != null)
        {
            sbSql.append(obSql.toString());
        }
        List<Map<String, Object>> lstMapExpData = new ArrayList<Map<String, Object>>();
        Object obExp = mapContext.get("exp");
        if (obExp != null)
        {
            lstMapExpData =
                (List<Map<String, Object>>)SerializationUtils.fromJsonString(obExp.toString(), List.class);
        }
        for (Object item : lstItems)
        {
            Map<String, Object> mapItem = (Map<String, Object>)item;
            // The key value is used in the delete statement and in the builder's fid filter below.
            String sPKeyValue = (String)mapItem.get(sPKey);
            StringBuilder sqlFields = new StringBuilder();
            StringBuilder sqlFieldValues = new StringBuilder();
            Map<String, Object> mapExpData = new HashMap<String, Object>();
            for (int i = 0; i < lstFields.size(); i++)
            {
                // 跳过大文本字段 FJMXCONTEXT 和 FDATASOURCECONTENT
                if ("fjmxcontext".equalsIgnoreCase(lstFields.get(i))
                    || "FDATASOURCECONTENT".equalsIgnoreCase(lstFields.get(i)))
                {
                    continue;
                }
                // t_bas_unittestdetail_A 表不写入 fid 字段
                if ("t_bas_unittestdetail_A".equals(tableName) && "fid".equalsIgnoreCase(lstFields.get(i)))
                {
                    continue;
                }
                String sTempField = lstFields.get(i);
                Object obItemValue = mapItem.get(sTempField);
                String sTempValue;
                if (obItemValue == null)
                {
                    sTempValue = "";
                }
                else
                {
                    sTempValue = obItemValue.toString().replace("'", "''");
                }
                if (lstFileFields.contains(sTempField))
                {
                    mapExpData.put(sPKey, mapItem.get(sPKey));
                    mapExpData.put(sTempField, mapItem.get(sTempField));
                    mapExpData.put(MAP_TABLE_NAME, tableName);
                }
                else
                {
                    sqlFields.append(String.format(" %s,", lstFields.get(i)));
                    // Unlike the all-rows export, an empty or null value is written as a
                    // single-space literal ' '.
                    if (sTempValue.isEmpty())
                    {
                        sqlFieldValues.append(" ' ',");
                    }
                    else
                    {
                        sqlFieldValues.append(String.format(" '%s',", sTempValue));
                    }
                }
            }
            if (!lstFileFields.isEmpty())
            {
                lstMapExpData.add(mapExpData);
            }
            sqlFields.deleteCharAt(sqlFields.length() - 1);
            sqlFieldValues.deleteCharAt(sqlFieldValues.length() - 1);
            // Rows of t_bas_unittestdetail_A get their statements from PreInsDataScriptBuilder,
            // filtered on the row's fid with the five listed columns; the insert assembled above
            // is not written for this table.
            if ("t_bas_unittestdetail_A".equals(tableName))
            {
                PreInsDataScriptBuilder preInsDataBuilder = new PreInsDataScriptBuilder();
                Map<String, Object> tempMap =
                    preInsDataBuilder.genInsertSQLScript(DBRoute.basedata, tableName,
                        "FJMXCONTEXT,FDATASOURCECONTENT,FJMXLOCATION,FPREPAREINDEX,FDATASOURCENAME",
                        "fid='" + sPKeyValue + "'", " ", " ");
                // Only a Map under "xml" is merged; its entries are later written by saveXml.
                if (tempMap.get("xml") instanceof Map)
                {
                    xmlMap.putAll((Map<String, Object>)tempMap.get("xml"));
                }
                if (tempMap.get("sql") != null)
                {
                    sbSql.append(tempMap.get("sql"));
                }
            }
            else
            {
                String lineSeperator = System.getProperty(LINE_SEPARATOR);
                // Each row is deleted by key before being inserted, so the script can be rerun:
                // "delete from t_a where FID = '1';" then the insert.
                sbSql.append(String.format("delete from %s where %s = '%s';", tableName, sPKey, sPKeyValue));
                sbSql.append(lineSeperator);
                sbSql.append(String.format("insert into %s (%s) values (%s);", tableName, sqlFields.toString(),
                    sqlFieldValues.toString()));
                sbSql.append(lineSeperator);
            }
        }
        mapContext.put("sql", sbSql.toString());
        mapContext.put("exp", SerializationUtils.toJsonString(lstMapExpData));
        // "number" names the output files in expDataSetWithIds.
        mapContext.put("number", obNumber);
        mapContext.put("xml", xmlMap);
    }
    
    @SuppressWarnings("unused")
    private void splitStringByLength(String content, StringBuilder sbSql, String sPkey)
    {
        String mess = "update t_bas_unittestdetail_a set FJMXCONTEXT = concat(FJMXCONTEXT,'%s') where fid= '%s';";
        String mess2 = "update t_bas_unittestdetail_a set FJMXCONTEXT = concat(FJMXCONTEXT,'%s') where fid= '%s';";
        String lineSeperator = System.getProperty(LINE_SEPARATOR);
        // 对content的长度进行判断，根据实际情况进行切割
        if (content.length() >= 4000)
        {
            String left = content.substring(3999, content.length());
            String update1 = content.substring(0, 999);
            String update2 = content.substring(999, 1999);
            String update3 = content.substring(1999, 2999);
            String update4 = content.substring(2999, 3999);
            sbSql.append(String.format(mess, update1, sPkey));
            sbSql.append(lineSeperator);
            sbSql.append(lineSeperator);
            sbSql.append(lineSeperator);
            sbSql.append(lineSeperator);
            sbSql.append(String.format(mess, update2, sPkey));
            sbSql.append(lineSeperator);
            sbSql.append(lineSeperator);
            sbSql.append(lineSeperator);
            sbSql.append(lineSeperator);
            sbSql.append(String.format(mess, update3, sPkey));
            sbSql.append(lineSeperator);
            sbSql.append(lineSeperator);
            sbSql.append(lineSeperator);
            sbSql.append(lineSeperator);
            sbSql.append(String.format(mess, update4, sPkey));
            sbSql.append(lineSeperator);
            sbSql.append(lineSeperator);
            sbSql.append(lineSeperator);
            sbSql.append(lineSeperator);
            splitStringByLength(left, sbSql, sPkey);
        }
        else if (content.length() <= 999)
        {
            String update1 = content.substring(0, content.length());
            sbSql.append(String.format(mess2, update1, sPkey));
            sbSql.append(lineSeperator);
        }
        else if (content.length() >= 999 && content.length() < 1999)
        {
            String update1 = content.substring(0, 999);
            String update2 = content.substring(999, content.length());
            sbSql.append(String.format(mess, update1, sPkey));
            sbSql.append(lineSeperator);
            sbSql.append(String.format(mess2, update2, sPkey));
            sbSql.append(lineSeperator);
        }
        else if (content.length() >= 1999 && content.length() < 2999)
        {
            String update1 = content.substring(0, 999);
            String update2 = content.substring(999, 1999);
            String update3 = content.substring(1999, content.length());
            sbSql.append(String.format(mess, update1, sPkey));
            sbSql.append(lineSeperator);
            sbSql.append(String.format(mess, update2, sPkey));
            sbSql.append(lineSeperator);
            sbSql.append(String.format(mess2, update3, sPkey));
            sbSql.append(lineSeperator);
        }
        else if (content.length() >= 2999)
        {
            String update1 = content.substring(0, 999);
            String update2 = content.substring(999, 1999);
            String update3 = content.substring(1999, 2999);
            String update4 = content.substring(2999, content.length());
            sbSql.append(String.format(mess, update1, sPkey));
            sbSql.append(lineSeperator);
            sbSql.append(String.format(mess, update2, sPkey));
            sbSql.append(lineSeperator);
            sbSql.append(String.format(mess, update3, sPkey));
            sbSql.append(lineSeperator);
            sbSql.append(String.format(mess2, update4, sPkey));
            sbSql.append(lineSeperator);
        }
    }
    
    /**
     * 获取一张单据 相关表的导出sql
     *
     * @return 返回sql字符串
     */
    protected Map<String, Object> getExpDataSetSql()
    {
        // One context collects the SQL of every related table; the order of tables in the script
        // follows the HashMap iteration order.
        Map<String, Object> mapRet = new HashMap<String, Object>();
        Map<String, Map<String, Object>> tableFieldMap = getTableInfo(this.getNumber());
        // Each call appends to mapRet, so the final "sql" is the concatenation of all tables'
        // inserts.
        for (Entry<String, Map<String, Object>> tableName : tableFieldMap.entrySet())
        {
            getOneTableSetSqlAndContext(tableName.getKey(), tableName.getValue(), mapRet);
        }
        return mapRet;
    }
    
    /**
     * 按id获取一张单据 相关表的导出sql
     *
     * @return 每个id对应的导出内容
     */
    public List<Map<String, Object>> getExpDataSetSqlWithIds(List<String> ids)
    {
        // Produces one context per id, e.g. ids [a, b] give two maps, each with its own sql, exp,
        // number and xml.
        List<Map<String, Object>> lstMapRet = new ArrayList<>(10);
        Map<String, Map<String, Object>> tableFieldMap = getTableInfo(this.getNumber());
        // Table metadata is read once above and reused for every id; each id starts with a fresh
        // context.
        for (String id : ids)
        {
            Map<String, Object> mapRet = new HashMap<>();
            List<String> lstQueryIds = new ArrayList<>();
            lstQueryIds.add(id);
            for (Entry<String, Map<String, Object>> tableName : tableFieldMap.entrySet())
            {
                getOneTableSetSqlAndContextWithIds(tableName.getKey(), tableName.getValue(), mapRet, lstQueryIds);
            }
            lstMapRet.add(mapRet);
        }
        return lstMapRet;
    }
    
    /**
     * Joins with the platform separator, so "/x" and "f.SQL" give "/x/f.SQL" on a system whose
     * separator is "/".
     */
    private String getDbSchemaPath(String prePath, String filename)
    {
        return prePath + File.separator + filename;
    }
    
    /**
     * 保存文件
     *
     * @param doc           文件内容
     * @param filename      文件名
     * @param operationInfo 文件操作结果日志
     * @param prePath       保存路径
     */
    protected void saveFile(String doc, String filename, OperationInfo operationInfo, String prePath)
    {
        String fullPath = getDbSchemaPath(prePath, filename);
        // The directory part is obtained by splitting the full path on the file name, e.g.
        // "/x/y/unittest_a_pre_ins.SQL" gives "/x/y/"; the file name is used as a regular
        // expression by split.
        String[] abovePath = fullPath.split(filename);
        File fileAbovePath = new File(FileUtils.cleanString(abovePath[0]));
        if (!fileAbovePath.exists())
        {
            fileAbovePath.mkdirs();
        }
        File file = new File(FileUtils.cleanString(fullPath));
        // Opening the FileOutputStream creates or truncates the file, so the exists check that
        // follows passes whenever the open succeeds.
        try (FileOutputStream out = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8))
        {
            if (file.exists() || file.createNewFile())
            {
                writer.write(doc);
                operationInfo.addFilePath(fullPath);
            }
        }
        catch (IOException e)
        {
            // I/O failures are recorded in operationInfo instead of thrown, so a caller checks its
            // error list.
            operationInfo.addErrorMessage(e.getMessage());
        }
    }
    
    /**
     * 获取文件名称
     *
     * @param filenamemain 文件名主体部分
     * @return 最终文件名
     */
    protected String getSqlFileName(String filenamemain)
    {
        // With the defaults, number "abc" gives "unittest_abc_pre_ins.SQL".
        return String.format(FORMAT_STR, getPreffix(), filenamemain, this.getSqlDataSuffix());
    }
    
    /**
     * 获取文件名称
     *
     * @param filenamemain 文件名主体部分
     * @return 最终文件名
     */
    protected String getExpFileName(String filenamemain)
    {
        return String.format(FORMAT_STR, getPreffix(), filenamemain, this.getFileDataSuffix());
    }
    
    protected String getXmlFileName(String filenamemain)
    {
        // XML names use the fixed "_pre_ins.xml" suffix; only the prefix can vary through svnInfo.
        return String.format(FORMAT_STR, getPreffix(), filenamemain, XML_FILE_SUFFIX);
    }
    
    protected String getXmlFileNameOld(String filenamemain)
    {
        // The older "_pre.xml" name is used to find files to remove from SVN after a commit or
        // delete.
        return String.format(FORMAT_STR, getPreffix(), filenamemain, XML_FILE_SUFFIX_OLD);
    }
    
    /**
     * 导出数据初始化文件
     *
     * @param prePath 导出路径
     * @return OperationInfo
     */
    protected OperationInfo expDataSet(String prePath)
    {
        // Returns null when no tables were found; expBaseData treats null as "no files, no
        // errors".
        OperationInfo operationInfo = new OperationInfo();
        Map<String, Object> map = this.getExpDataSetSql();
        // An empty context means getTableInfo found no tables.
        if (map.isEmpty())
        {
            return null;
        }
        String sqlFileName = this.getSqlFileName(this.getNumber());
        String sql = (String)map.get("sql");
        saveFile(sql, sqlFileName, operationInfo, prePath);
        String sExpFileName = this.getExpFileName(this.getNumber());
        String sExp = map.get("exp")
            .toString();
        saveFile(sExp, sExpFileName, operationInfo, prePath);
        return operationInfo;
    }
    
    /**
     * 导出数据初始化文件
     *
     * @param prePath 导出路径
     * @param ids     基础资料id列表
     * @return OperationInfo
     */
    protected OperationInfo expDataSetWithIds(String prePath, List<String> ids)
    {
        OperationInfo operationInfo = new OperationInfo();
        // Returns null for an empty id list; otherwise writes the SQL, XML and, when needed, the
        // txt file for each id.
        List<Map<String, Object>> lstMap = this.getExpDataSetSqlWithIds(ids);
        if (lstMap.isEmpty())
        {
            return null;
        }
        for (Map<String, Object> map : lstMap)
        {
            // Each context must carry a non-null "number", found from the id's rows, because the
            // file names are built from it.
            String sqlFileName = this.getSqlFileName(map.get(NUMBER)
                .toString());
            String sql = (String)map.get("sql");
            saveFile(sql, sqlFileName, operationInfo, prePath);
            String sExpFileName = this.getExpFileName(map.get(NUMBER)
                .toString());
            String sExp = map.get("exp")
                .toString();
            // XML is written for each id before the txt file; an empty xml map writes nothing.
            saveXml(operationInfo, (Map<String, Object>)map.get("xml"), prePath, map.get(NUMBER)
                .toString());
            // The txt file is written only when at least one exp entry exists, since "[]" is the
            // serialized empty list.
            if (!(sExp.isEmpty() || "[]".equals(sExp)))
            {
                saveFile(sExp, sExpFileName, operationInfo, prePath);
            }
        }
        return operationInfo;
    }
    
    /**
     * Writes each XML entry below prePath/xml; entries must be StringWriter values holding XML
     * text, and a value of another type fails the cast and is recorded as an error.
     */
    public void saveXml(OperationInfo operationInfo, Map<String, Object> data, String prePath, String number)
    {
        for (Entry<String, Object> entry : data.entrySet())
        {
            // Every entry in data gets the same file name, so with several entries each write
            // replaces the previous one at the same path.
            String fileName = FILE_PREFFIX + number + XML_FILE_SUFFIX;
            String fullPath = getDbSchemaPath(prePath + File.separator + "xml", fileName);
            // Same regex split as saveFile to get the directory part.
            String[] abovePath = fullPath.split(fileName);
            String xmlDirectory = abovePath[0];
            File fileAbovePath = new File(FileUtils.cleanString(xmlDirectory));
            if (!fileAbovePath.exists())
            {
                boolean isCreated = fileAbovePath.mkdirs();
                if (!isCreated)
                {
                    operationInfo.addErrorMessage("create directory failed");
                }
            }
            XMLWriter xmlWriter = null;
            try (OutputStreamWriter fileWriter =
                new OutputStreamWriter(new FileOutputStream(fullPath), StandardCharsets.UTF_8);)
            {
                // The text is parsed into a dom4j document before writing, so malformed XML is
                // caught and recorded instead of written.
                StringWriter docWriter = (StringWriter)entry.getValue();
                Document document = SAXReaderUtil.parseText(docWriter.toString());
                OutputFormat format = OutputFormat.createPrettyPrint();
                format.setEncoding(UTF_8);
                xmlWriter = new XMLWriter(fileWriter);
                xmlWriter.write(document);
                // The path is recorded only after a successful write.
                operationInfo.addFilePath(fullPath);
            }
            catch (Exception e)
            {
                operationInfo.addErrorMessage(e.getMessage());
            }
            finally
            {
                try
                {
                    if (xmlWriter != null)
                    {
                        xmlWriter.close();
                    }
                }
                catch (Exception e)
                {
                    operationInfo.addErrorMessage(e.getMessage());
                }
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public JSONObject expBaseData(String path)
    {
        // "flist" lists every written file and "error" is present only when some step recorded an
        // error.
        JSONObject jsonRet = new JSONObject();
        List<String> fileList = new ArrayList<String>();
        List<String> messageList = new ArrayList<String>();
        OperationInfo operationInfo = null;
        // A non-empty ids list selects the per-record export; otherwise all rows of all related
        // tables are exported.
        if (this.ids != null && !this.ids.isEmpty())
        {
            operationInfo = expDataSetWithIds(path, this.ids);
        }
        else
        {
            operationInfo = expDataSet(path);
        }
        if (operationInfo != null)
        {
            messageList.addAll(operationInfo.getErrorMessage());
            fileList.addAll(operationInfo.getFilePath());
        }
        // Paths and errors are joined with CRLF for the message text.
        String filePathString = StringUtils.join(fileList.toArray(new String[0]), "\r\n");
        String errorMessageString = StringUtils.join(messageList.toArray(new String[0]), "\r\n");
        // Any recorded error makes the whole export report a failure, with the files that were
        // written listed alongside the reasons.
        if (!messageList.isEmpty())
        {
            jsonRet.put("error", MessageFormat.format(ResManager.loadKDString(
                "导出失败，导出成功有文件有：\r\n{0},失败原因如下:\r\n{1}",
                "AbstractDataSetOperater_0", BOS_DESIGNER_PLUGIN), filePathString, errorMessageString));
        }
        // The file list is returned even on error, so a caller checks "error" before using it.
        jsonRet.put("flist", fileList);
        return jsonRet;
    }
    
    /**
     * 获取导入是 待导入的SQL脚本列表
     *
     * @param fileName 文件名
     * @param list     SQL 脚本列表
     */
    private void setExpSql(String fileName, List<SqlObject> list)
    {
        File file = new File(fileName);
        if (file.isFile() && file.exists())
        {
            try (FileInputStream fileInputStream = new FileInputStream(file);
                InputStreamReader read = new InputStreamReader(fileInputStream, UTF_8);
                BufferedReader bufferedReader = new BufferedReader(read))
            {
                StringBuilder expData = new StringBuilder();
                String sLine = null;
                while ((sLine = bufferedReader.readLine()) != null)
                {
                    expData.append(System.lineSeparator())
                        .append(sLine);
                }
                List<Map<String, Object>> lstMapExpData =
                    (List<Map<String, Object>>)SerializationUtils.fromJsonString(expData.toString(), List.class);
                for (Map<String, Object> mapItem : lstMapExpData)
                {
                    SqlParameter[] params = new SqlParameter[mapItem.size() - 1];
                    String pkFieldName = (String)mapItem.entrySet()
                        .iterator()
                        .next()
                        .getKey();
                    params[mapItem.size() - 2] = new SqlParameter(":" + pkFieldName, 12, mapItem.get(pkFieldName));
                    int i = 0;
                    StringBuilder sqlFields = new StringBuilder();
                    for (Map.Entry<String, Object> kv : mapItem.entrySet())
                    {
                        if (kv.getKey()
                            .equalsIgnoreCase(pkFieldName)
                            || kv.getKey()
                            .equalsIgnoreCase(MAP_TABLE_NAME))
                        {
                            continue;
                        }
                        params[i] = new SqlParameter(":" + kv.getKey(), 12, kv.getValue());
                        sqlFields.append(String.format(" %s = ?", kv.getKey()));
                        i++;
                    }
                    String sql = String.format("update %s set %s where %s = ? ", mapItem.get(MAP_TABLE_NAME),
                        sqlFields, getPrimaryKey());
                    if (StringUtils.isNotEmpty(sql))
                    {
                        list.add(new SqlObject(sql, (kd.bos.db.SqlParameter[])(Object)params));
                    }
                }
            }
            catch (IOException e)
            {
                throw new KDException(e, BosErrorCode.storageIO,
                    String.format(
                        ResManager.loadKDString(
                            ResManager.loadKDString("导入失败: %s", "AbstractDataSetOperater_8", BOS_DESIGNER_PLUGIN),
                            ABSTRACT_DATASET_OPERATER_1, BOS_DESIGNER_PLUGIN),
                        e.getMessage()));
            }
        }
    }
    
    /**
     * 从文件导入数据
     *
     * @param number 表单标示
     * @param path   导入文件总路径
     * @return 返回导入的错误消息
     */
    @Override
    public JSONObject impBaseData(String number, String path)
    {
        // Errors are reported under "error" in the returned object; an empty object means every
        // statement ran.
        JSONObject mapRet = new JSONObject();
        List<SqlObject> lstSQL = new ArrayList<SqlObject>();
        // 用来接受的xml文件内容
        List<String> lstXML = new ArrayList<String>();
        // The path may be one file or a directory; for a directory only its direct children are
        // read, not subdirectories.
        File file = new File(path);
        if (file.exists())
        {
            if (file.isFile())
            {
                collectExecuteFile(file, lstSQL, lstXML, mapRet);
            }
            else
            {
                // Only files ending in .sql, .SQL, .xml or .XML are accepted; other cases such as
                // .Sql are ignored.
                File[] files = file.listFiles(new FileFilter()
                {
                    @Override
                    public boolean accept(File pathname)
                    {
                        return pathname.isFile()
                            && (pathname.getName()
                                .endsWith(".sql")
                                || pathname.getName()
                                    .endsWith(".SQL")
                                || pathname.getName()
                                    .endsWith(".xml")
                                || pathname.getName()
                                    .endsWith(".XML"));
                    }
                });
                // Execution order follows the order listFiles returns, which the platform does not
                // guarantee.
                for (int i = 0; i < files.length; i++)
                {
                    collectExecuteFile(files[i], lstSQL, lstXML, mapRet);
                }
            }
            // The route is resolved from the form's entity with a MetadataReader and stored in
            // dbRoute, replacing any route set by an earlier export.
            MetadataReader mreader = new MetadataReader(false);
            FormMetadata formMeta = (FormMetadata)MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber(number, MetaCategory.Form),
                    MetaCategory.Form);
            String entityid = formMeta.getEntityId();
            EntityMetadata entityMetadata = (EntityMetadata)mreader.readEntityMetaByFormId(entityid);
            String dbRoueKey = entityMetadata.getRootEntity()
                .buildDataEntityType()
                .getDBRouteKey();
            this.dbRoute = new DBRoute(dbRoueKey);
            // All SQL runs before any XML content, each statement on its own and without
            // parameters.
            for (SqlObject sqlObject : lstSQL)
            {
                try
                {
                    DB.execute(dbRoute, sqlObject.getSql(), sqlObject.getParams());
                }
                catch (Exception e)
                {
                    // A failure whose message contains "Duplicate entry" is skipped so rows that
                    // already exist do not stop the import.
                    if (e.getMessage()
                        .contains("Duplicate entry"))
                    {
                        continue;
                    }
                    // Any other failure stops the import and returns its message; the remaining
                    // statements and all XML content are not processed.
                    mapRet.put(ERROR,
                        String.format(ResManager.loadKDString(
                            "导入失败，内容非法：%s",
                            "AbstractDataSetOperater_3", BOS_DESIGNER_PLUGIN),
                            e.getMessage()));
                    return mapRet;
                }
            }
            // 导入 xml 中的大文本数据
            PreInsDataScriptWriter write = new PreInsDataScriptWriter();
            for (String content : lstXML)
            {
                try
                {
                    write.insertPreInsData(content);
                }
                catch (JAXBException e)
                {
                    mapRet.put(ERROR,
                        String.format(ResManager.loadKDString(
                            "导入失败，内容非法：%s",
                            "AbstractDataSetOperater_3", BOS_DESIGNER_PLUGIN),
                            e.getMessage()));
                    return mapRet;
                }
            }
            return mapRet;
        }
        else
        {
            mapRet.put(ERROR, String.format(ResManager.loadKDString(
                "导入失败: %s不存在", "AbstractDataSetOperater_2", BOS_DESIGNER_PLUGIN), path));
        }
        return mapRet;
    }
    
    /**
     * 收集需要执行的文件，SQL文件收集到SQL列表中，XML文件收集到XML列表中
     *
     * @param file    文件对象
     * @param lstSQL  执行SQL文件执行列表
     * @param lstXML  大文本内容容器
     * @param mapRet  错误信息
     */
    private void collectExecuteFile(File file, List<SqlObject> lstSQL, List<String> lstXML,
        JSONObject mapRet)
    {
        // Dispatch on extension; files matching neither pair are ignored.
        String filename = file.getName();
        if (filename.endsWith(".sql") || filename.endsWith(".SQL"))
        {
            collectSqlFromFile(file, lstSQL, mapRet);
        }
        else
        {
            if (filename.endsWith(".xml") || filename.endsWith(".XML"))
            {
                collectXmlFromFile(file, lstXML, mapRet);
            }
        }
    }
    
    /**
     * Reads the whole file as one string, appending the line separator after each line, and adds
     * it to the list; read errors go into mapRet under "error".
     */
    private void collectXmlFromFile(File file, List<String> list, JSONObject mapRet)
    {
        try (FileInputStream fileInputStream = new FileInputStream(file);
            InputStreamReader read = new InputStreamReader(fileInputStream, UTF_8);
            BufferedReader bufferedReader = new BufferedReader(read))
        {
            String xml = null;
            StringBuilder xmlBuffer = new StringBuilder();
            while ((xml = bufferedReader.readLine()) != null)
            {
                xmlBuffer.append(xml).append(System.lineSeparator());
            }
            list.add(xmlBuffer.toString());
        }
        catch (IOException e)
        {
            mapRet.put(ERROR,
                String.format(ResManager.loadKDString(
                    ResManager.loadKDString("导入失败: %s", "AbstractDataSetOperater_8", BOS_DESIGNER_PLUGIN),
                    ABSTRACT_DATASET_OPERATER_1, BOS_DESIGNER_PLUGIN),
                    e.getMessage()));
        }
    }
    
    /**
     * Splits a script into statements line by line; errors go into mapRet and do not stop the
     * other files.
     */
    private void collectSqlFromFile(File file, List<SqlObject> list, JSONObject mapRet)
    {
        try (FileInputStream fileInputStream = new FileInputStream(file);
            InputStreamReader read = new InputStreamReader(fileInputStream, UTF_8);
            BufferedReader bufferedReader = new BufferedReader(read))
        {
            String sql = null;
            StringBuilder sqlBuffer = new StringBuilder();
            // Lines are joined with '\n' until a line whose trimmed text ends with ';', so "insert
            // ... values (" followed by "'a');" becomes one statement containing the newline.
            while ((sql = bufferedReader.readLine()) != null)
            {
                if (sqlBuffer.length() > 0)
                {
                    sqlBuffer.append('\n');
                }
                sqlBuffer.append(sql);
                // The split is by line ending only, not SQL-aware; the semicolon stays part of the
                // statement passed to DB.execute.
                if (sql.trim().endsWith(";"))
                {
                    list.add(new SqlObject(sqlBuffer.toString(), null));
                    sqlBuffer.setLength(0);
                }
            }
            // Text after the last semicolon is still added as a final statement.
            if (sqlBuffer.length() > 0)
            {
                list.add(new SqlObject(sqlBuffer.toString(), null));
            }
            read.close();
        }
        catch (IOException e)
        {
            mapRet.put(ERROR,
                String.format(ResManager.loadKDString(
                    ResManager.loadKDString("导入失败: %s", "AbstractDataSetOperater_8", BOS_DESIGNER_PLUGIN),
                    ABSTRACT_DATASET_OPERATER_1, BOS_DESIGNER_PLUGIN),
                    e.getMessage()));
        }
        
    }
    
    /**
     * 获取本地路径与SVN路径映射表
     *
     * @param preLocalPath 本地路径
     * @param preSvnPath   SVN路径
     * @return 本地路径与SVN路径映射表
     */
    private Map<String, String> getFolderMap(String preLocalPath, String preSvnPath)
    {
        // One mapping from the local "\DbSchema" folder to the SVN "/DbSchema" folder, e.g. local
        // "C:\m\app" maps "C:\m\app\DbSchema" to "<svn>/DbSchema".
        Map<String, String> folderMap = new HashMap<String, String>();
        folderMap.put(preLocalPath + "\\DbSchema", preSvnPath + "/DbSchema");
        return folderMap;
    }
    
    /**
     * 获取一组文件名：SQL文件名和大文本数据文件名
     *
     * @param fNumber 表单标识
     * @return 一组文件名
     */
    private List<String> getFileNames(String fNumber)
    {
        // Two names per form: the SQL script and the large-text data file, built with the current
        // prefix and suffixes.
        List<String> fileList = new ArrayList<String>();
        String sqlFileName = this.getSqlFileName(fNumber);
        String expFileName = this.getExpFileName(fNumber);
        fileList.add(sqlFileName);
        fileList.add(expFileName);
        return fileList;
    }
    
    /**
     * 获取一组SVN文件名和本地文件名
     *
     * @param prePath 本地文件路径
     * @param fNumber 表单标识
     * @return 一组SVN文件名和本地文件名
     */
    private Map<String, String> getSVNFileMap(String prePath, String fNumber)
    {
        // Key and value are the same local path; the map is used only for its keys.
        Map<String, String> filePathMap = new HashMap<String, String>(16);
        List<String> fileList = new ArrayList<String>(10);
        fileList.addAll(getFileNames(fNumber));
        for (String fileName : fileList)
        {
            filePathMap.put(getDbSchemaPath(prePath, fileName), getDbSchemaPath(prePath, fileName));
        }
        return filePathMap;
    }
    
    /**
     * 更新文件到本地或检出文件
     *
     * @param svnInfo JSONObject
     * @param operationInfo OperationInfo
     */
    public void checkOutFiles(JSONObject svnInfo, OperationInfo operationInfo)
    {
        // svnInfo must hold username, password, localpath and svnpath; missing keys come back as
        // null.
        String username = svnInfo.getString(USERNAME);
        String password = svnInfo.getString(P);
        String localpath = svnInfo.getString(LOCAL_PATH);
        String svnpath = svnInfo.getString(SVN_PATH);
        // Each mapped root folder is checked or checked out before any file update.
        Map<String, String> folderMap = getFolderMap(localpath, svnpath);
        for (Entry<String, String> fileName : folderMap.entrySet())
        {
            SVNClientManager clientManager = SVNKitUtil.getClientManager(fileName.getValue(), username, password);
            SVNKitUtil.checkRootFolder(fileName.getKey(), fileName.getValue(), clientManager, operationInfo);
        }
        // The expected files are looked for under localpath plus getLocalFixPath; a missing file
        // is reported but does not stop the others.
        Map<String, String> fileMap = getSVNFileMap(localpath + this.getLocalFixPath(), this.getNumber());
        List<File> files = new ArrayList<File>(10);
        for (String fileName : fileMap.keySet())
        {
            File file = new File(fileName);
            if (!file.exists())
            {
                operationInfo.addErrorMessage(
                    String.format(ResManager.loadKDString(
                        "%s文件不存在", "AbstractDataSetOperater_4", BOS_DESIGNER_PLUGIN), fileName));
            }
            else
            {
                files.add(file);
            }
        }
        if (!files.isEmpty())
        {
            // The SVN root is found by using the first file's parent directory, with backslashes
            // turned into forward slashes, as a key into folderMap.
            String svnRoot = folderMap.get(files.get(0)
                .getParent()
                .replace("\\", "/"));
            // When that lookup yields no SVN root, no update is run and no error is recorded.
            if (!StringUtils.isEmpty(svnRoot))
            {
                SVNClientManager clientManager = SVNKitUtil.getClientManager(svnRoot, username, password);
                SVNKitUtil.update(files.toArray(new File[0]), SVNRevision.HEAD, SVNDepth.INFINITY, clientManager);
            }
        }
    }
    
    /**
     * 提交文件到SVN
     *
     * @param urlList 文件路径数组
     * @param svnInfo SVN信息
     * @return operationInfo 文件提交结果
     */
    public OperationInfo commitToSVN(List<String> urlList, JSONObject svnInfo)
    {
        // urlList must not be empty, because the first file's parent directory selects the SVN
        // folder.
        OperationInfo operationInfo = new OperationInfo();
        List<File> files = new ArrayList<File>(10);
        for (String url : urlList)
        {
            File file = new File(url);
            files.add(file);
        }
        String parentPath = files.get(0)
            .getParent();
        Map<String, String> folderMap = getFolderMap(svnInfo.getString(LOCAL_PATH), svnInfo.getString(SVN_PATH));
        // The parent directory must match a local key from getFolderMap exactly to find the SVN
        // path.
        String svnPath = folderMap.get(parentPath);
        SVNClientManager clientManager = SVNKitUtil.getClientManager(svnPath, svnInfo.getString(USERNAME),
            svnInfo.getString(P));
        File[] filetocommit = files.toArray(new File[0]);
        // The commit message is read from the "smganno" key of svnInfo.
        String svnMessage = svnInfo.getString(SMGANNO);
        SVNKitUtil.commit(clientManager, filetocommit, svnMessage, operationInfo);
        return operationInfo;
    }
    
    /**
     * 导出表单数据并提交到SVN上
     *
     */
    @Override
    public JSONObject commitBaseDataToSvn()
    {
        // made with the form number alone (the form list's check-in), the settings come from the app and the SVN login of the session
        return commitBaseDataToSvnBySvnInfo(this.svnInfo != null ? this.svnInfo : this.getSvnMapInfo());
    }
    
    @SuppressWarnings("unchecked")
    private JSONObject commitBaseDataToSvnBySvnInfo(JSONObject svnInfo)
    {
        // Steps run in order and each returns on the first "error": check svnpath, check out,
        // export, require exported files, commit, then remove old-named XML files.
        JSONObject jsonRet = new JSONObject();
        String svnPath = svnInfo.getString(SVN_PATH);
        String localPath = svnInfo.getString(LOCAL_PATH);
        // Without an SVN path for the form's application nothing is checked out or exported.
        if (StringUtils.isBlank(svnPath))
        {
            jsonRet.put(ERROR, ResManager.loadKDString("表单所属应用的SVN路径不存在~",
                "AbstractDataSetOperater_5", BOS_DESIGNER_PLUGIN));
            return jsonRet;
        }
        // SVNUtil writes any checkout error into jsonRet, which is checked right after.
        SVNUtil svnUtil = new SVNUtil();
        svnUtil.checkOutFiles(svnInfo, jsonRet);
        if (jsonRet.get(ERROR) != null)
        {
            return jsonRet;
        }
        // Files are exported into the local working copy so the commit picks them up.
        String expPath = localPath + this.getExportDataPath();
        jsonRet = this.expBaseData(expPath);
        if (jsonRet.get(ERROR) != null)
        {
            return jsonRet;
        }
        List<String> filePathList = (List<String>)jsonRet.get("flist");
        // A successful export that wrote no files is still reported as a failed check-in.
        if (filePathList.isEmpty())
        {
            jsonRet.put(ERROR, ResManager.loadKDString(
                "签入失败，没有正确导出需要签入的本地文件。", "AbstractDataSetOperater_6", BOS_DESIGNER_PLUGIN));
            return jsonRet;
        }
        // jsonRet is replaced by the commit result, which becomes the return value.
        jsonRet = svnUtil.commitToSVN(filePathList, svnInfo);
        if (jsonRet.get(ERROR) == null)
        {
            // 提交完SQL脚本和XML
            Map<String, String> mapSqlAndXml = new HashMap<String, String>();
            Set<String> delFiles = new HashSet<String>();
            for (String filePath : filePathList)
            {
                // Takes the text between the last '/' and the last '.', e.g.
                // ".../unittest_abc_pre_ins.SQL" gives "unittest_abc_pre_ins".
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
                // For each committed SQL file, the older "_pre.xml" file of the same record under
                // <svn>/xml is queued for removal, e.g. "unittest_abc_pre.xml".
                if (filePath.endsWith(".SQL"))
                {
                    mapSqlAndXml.put(fileName, null);
                    String xmlName = fileName + ".xml";
                    String xmlNameOld = xmlName.replace("_pre_ins.xml", "_pre.xml");
                    delFiles.add(String.format(FORMAT_STR_2, svnPath, xmlNameOld));
                }
                else if (filePath.endsWith(".xml"))
                {
                    String value = mapSqlAndXml.get(filePath);
                    if (value == null)
                    {
                        mapSqlAndXml.put(fileName, filePath);
                        String xmlName = fileName + ".xml";
                        String xmlNameOld = xmlName.replace("_pre_ins.xml", "_pre.xml");
                        delFiles.add(String.format(FORMAT_STR_2, svnPath, xmlNameOld));
                    }
                }
            }
            // The result of the removal is not merged into jsonRet; the return value reflects only
            // the commit.
            deleteFilesFromSvn(svnInfo, delFiles);
        }
        return jsonRet;
    }
    
    @Override
    public JSONObject expBaseDataWithIds(String path, JSONArray ids)
    {
        return null;
    }
    
    /**
     * 导出表单数据并提交到SVN上
     *
     * @param ids 基础资料id列表
     * @return 返回提交结果
     */
    @Override
    public JSONObject commitBaseDataToSvnWithIds(JSONArray ids)
    {
        // A null argument keeps the ids already held; otherwise the given ids replace them before
        // the commit.
        if (ids != null)
        {
            this.ids = JSONArray.toJavaObject(ids, List.class);
        }
        // With svnInfo null, commitBaseDataToSvn builds the settings from the session.
        return this.commitBaseDataToSvn();
    }
    
    /**
     * 根据ID数组，删除提交到SVN上的基础数据
     *
     */
    @Override
    public JSONObject deleteBaseDataFromSvnWithIds()
    {
        // Uses the svnInfo and ids fields, so this object must have been built with svnInfo.
        return this.deleteFromSvn(this.svnInfo, this.ids);
    }
    
    /**
     * 删除SVN文件
     *
     * @param svnMsg JSONObject
     * @param sIds    需要删除的id数组
     * @return errorMess
     */
    public JSONObject deleteFromSvn(JSONObject svnMsg, List<String> sIds)
    {
        // For each id, removes its SQL file, its XML file and its old-named XML file from SVN in
        // one commit, skipping any that do not exist there.
        SVNUtil svnUtil = new SVNUtil();
        String svnPath = svnMsg.getString(SVN_PATH);
        String username = svnMsg.getString(USERNAME);
        String password = svnMsg.getString(P);
        String annotation = svnMsg.getString("annotation");
        // 初始化版本库
        svnUtil.setupLibrary();
        SVNRepository repository = null;
        SVNURL repositoryURL = null;
        JSONObject commitSVNMsg = new JSONObject();
        List<String> list = new ArrayList<>(3);
        // Results share one commitSVNMsg, so the value returned reflects the outcome of the last
        // id.
        for (int i = 0; i < sIds.size(); i++)
        {
            String sId = sIds.get(i);
            // 初始化SVN客户端
            svnUtil.getClientManager(svnPath, svnMsg, commitSVNMsg);
            // 获取登录SVN的信息。
            try
            {
                // The stored password is run through Encrypters.decode before logging in to the
                // repository.
                password = Encrypters.decode(password);
                repositoryURL = SVNURL.parseURIEncoded(svnPath);
                repository = SVNRepositoryFactory.create(repositoryURL);
                ISVNAuthenticationManager authManager = new BasicAuthenticationManager(new SVNAuthentication[] {
                    new SVNPasswordAuthentication(username, password, false, repositoryURL, false)});
                repository.setAuthenticationManager(authManager);
            }
            catch (Exception e1)
            {
                commitSVNMsg.put(ERROR, e1.toString());
            }
            // The record number is read from the database for each of the three names, using the
            // entity and field named in svnInfo.
            list.add(String.format("%s/%s", svnPath, this.getSqlFileName(this.getNumberById(sId))));
            list.add(String.format(FORMAT_STR_2, svnPath, this.getXmlFileName(this.getNumberById(sId))));
            list.add(String.format(FORMAT_STR_2, svnPath, this.getXmlFileNameOld(this.getNumberById(sId))));
            int index = 0;
            // 剔除SVN上不存在的文件
            for (int j = 0; j < list.size(); j++)
            {
                // Each URL is checked against the repository before deletion so the delete commit
                // lists only existing paths.
                String svnUrl = list.get(j);
                try
                {
                    if (repository != null) {
                        String root = String.valueOf(repository.getRepositoryRoot(true));
                        // The repository-relative path is the part after the root, split on the
                        // root string (used as a regular expression): for "<root>/app/xml/f.xml"
                        // it is "/app/xml/f.xml".
                        String concreteRoot = svnUrl.split(root)[1];
                        SVNNodeKind nodeKind = repository.checkPath(concreteRoot, -1);
                        if (nodeKind == SVNNodeKind.NONE) {
                            // After removing, j is decremented so the element that shifted into
                            // slot j is also checked.
                            list.remove(j);
                            j--;
                        }
                    }
                }
                catch (Exception e)
                {
                    commitSVNMsg.put(ERROR, e.toString());
                }
            }
            // The array is sized after filtering, so it holds only paths that exist in SVN.
            SVNURL[] urls = new SVNURL[list.size()];
            for (int j = 0; j < list.size(); j++)
            {
                String svnUrl = list.get(j);
                try
                {
                    SVNURL repositoryOptUrl = SVNURL.parseURIEncoded(svnUrl);
                    urls[j] = repositoryOptUrl;
                }
                catch (Exception e)
                {
                    commitSVNMsg.put(ERROR, e.toString());
                }
            }
            try
            {
                // When none of the three files exists, no delete commit is made.
                if (urls.length > 0) {
                    svnUtil.getClientManager()
                        .getCommitClient()
                        .doDelete(urls, annotation);
                }
                // Reaching this line clears any error recorded earlier for this id.
                commitSVNMsg.put(ERROR, null);
            }
            catch (SVNException e)
            {
                commitSVNMsg.put(ERROR, ResManager.loadKDString("请校验用户名或密码是否正确。",
                    "AbstractDataSetOperater_7", BOS_DESIGNER_PLUGIN));
            }
            // The list is emptied so the next id starts with its own three paths.
            list.clear();
        }
        return commitSVNMsg;
    }
    
    private JSONObject deleteFilesFromSvn(JSONObject svnInfo, Set<String> files)
    {
        // Same repository setup and existence filter as deleteFromSvn, applied once to a set of
        // full SVN URLs.
        SVNUtil svnUtil = new SVNUtil();
        String svnPath = svnInfo.getString(SVN_PATH);
        String username = svnInfo.getString(USERNAME);
        String password = svnInfo.getString(P);
        String annotation = svnInfo.getString("annotation");
        // 初始化版本库
        svnUtil.setupLibrary();
        SVNRepository repository = null;
        SVNURL repositoryURL = null;
        JSONObject commitSVNMsg = new JSONObject();
        // The client manager is prepared once for the whole set.
        svnUtil.getClientManager(svnPath, svnInfo, commitSVNMsg);
        // 获取登录SVN的信息。
        try
        {
            password = Encrypters.decode(password);
            repositoryURL = SVNURL.parseURIEncoded(svnPath);
            repository = SVNRepositoryFactory.create(repositoryURL);
            ISVNAuthenticationManager authManager = new BasicAuthenticationManager(new SVNAuthentication[] {
                new SVNPasswordAuthentication(username, password, false, repositoryURL, false)});
            repository.setAuthenticationManager(authManager);
        }
        catch (Exception e1)
        {
            commitSVNMsg.put(ERROR, e1.toString());
        }
        // 剔除SVN上不存在的文件
        for (Iterator<String> it = files.iterator(); it.hasNext(); )
        {
            // Paths that do not exist in SVN are removed from the caller's set through the
            // iterator.
            String svnUrl = it.next();
            try
            {
                if (repository != null) {
                    String root = String.valueOf(repository.getRepositoryRoot(true));
                    // Same root split as in deleteFromSvn to get the path relative to the
                    // repository root.
                    String concreteRoot = svnUrl.split(root)[1];
                    SVNNodeKind nodeKind = repository.checkPath(concreteRoot, -1);
                    if (nodeKind == SVNNodeKind.NONE) {
                        it.remove();
                    }
                }
            }
            catch (Exception e)
            {
                commitSVNMsg.put(ERROR, e.toString());
            }
        }
        // Sized after filtering; j advances only when a URL parses.
        SVNURL[] urls = new SVNURL[files.size()];
        int j = 0;
        for (String svnUrl : files)
        {
            try
            {
                SVNURL repositoryOptUrl = SVNURL.parseURIEncoded(svnUrl);
                urls[j++] = repositoryOptUrl;
            }
            catch (Exception e)
            {
                commitSVNMsg.put(ERROR, e.toString());
            }
        }
        try
        {
            // An empty set after filtering means no delete commit.
            if (urls.length > 0) {
                svnUtil.getClientManager()
                    .getCommitClient()
                    .doDelete(urls, annotation);
            }
        }
        catch (SVNException e)
        {
            commitSVNMsg.put(ERROR, ResManager.loadKDString("请校验用户名或密码是否正确。",
                "AbstractDataSetOperater_7", BOS_DESIGNER_PLUGIN));
        }
        // Errors are reported only through the returned object; commitBaseDataToSvnBySvnInfo does
        // not read it.
        return commitSVNMsg;
    }
    
    /**
     * 根据脚本ID查询其编码
     *
     * @param scriptId 脚本ID
     * @return 编码
     */
    private String getNumberById(String scriptId)
    {
        // svnInfo must be set: "number" names the entity to query and "numbername" the field
        // holding the record number.
        String number = this.svnInfo.getString(NUMBER);
        String numbername = this.svnInfo.getString("numbername");
        ORM orm = ORM.create();
        // For numbername "number" the query selects "id,number" filtered on the given id.
        String selectFields = "id," + numbername;
        QFilter[] filter = {new QFilter("id", "=", scriptId)};
        DynamicObject queryOne = orm.queryOne(number, selectFields, filter);
        // The value of the numbername field becomes the file-name part for that id.
        return queryOne.getString(numbername);
    }
}
