/*
 * Builds a data-dictionary workbook for a set of selected applications and publishes it as a
 * downloadable .xlsx link. The constructor loads the selected application rows with their cloud
 * data, then derives a business version and a time-stamped file name. exportExcel calls
 * createExcel, which lays out the catalog sheet and hands off to setTableInfo. setTableInfo walks
 * clouds, apps, entities and tables, filling slot-keyed maps that buildTableInfo and buildHomeDic
 * read to write one sheet per entity and one catalog row per slot. Catalog links depend on row
 * positions recorded while the entity sheets are built, so those sheets must be written before the
 * catalog rows.
 */
package kd.bos.newdevportal.table;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.entity.DBVersion;
import kd.bos.entity.EntityObjectReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * excel生成器
 *
 */
public class DataDictExcelExporter {
    private final static Log log = LogFactory.getLog(DataDictExcelExporter.class);

    /**
     * Filled once in the constructor and ordered by cloud sequence, then app sequence. Every
     * cloud, app and extension-app lookup below filters this in-memory list instead of querying
     * again, so the output order follows this ordering.
     */
    private DynamicObjectCollection allSelectedCloudApps;//所有查询数据
    /**
     * Computed once in the constructor and used only for the file name; createExcel calls
     * getBizVersion again for the version cell.
     */
    private String bizVersion;//业务版本号
    /**
     * Fixed when the exporter is constructed, so the timestamp in the file name is the
     * construction time, not the export time.
     */
    private String fileNameNoExt;//文件名（不含扩展名）
    /**
     * Used only in the constructor's IN filter. The local appIds in setTableInfo is a different
     * list built per app by getAppIdsBy.
     */
    private List<String> appIds; //所有要查询表结构的应用
    /**
     * Receives progress calls from setTableInfo: 15 at the start, per-app values from 15 up to
     * below 75, then 75 and 85.
     */
    private DataDictExportTask task;
    /**
     * Compared by exact equality against each product number in getBizVersion; its version is only
     * a fallback.
     */
    public static final String COSMIC_BOS = "cosmic_bos";
    /**
     * Products whose number starts with this prefix supply the version text in getBizVersion.
     */
    public static final String CCS_PREFIX = "constellation_";

    /**
     * The cloud and app names below are the column aliases declared in the constructor's select
     * list, so they must stay in step with that string.
     */
    private final static String FIELD_NAME_CLOUD_ID = "cloudId";
    private final static String FIELD_NAME_CLOUD_NAME = "cloudName";
    private final static String FIELD_NAME_CLOUD_NUMBER = "cloudNumber";
    private final static String FIELD_NAME_DBROUTE = "dbroute";
    /**
     * Used both as the app id column in the constructor's filter and as the entity id field in
     * getEntitiesByApp.
     */
    private final static String FIELD_NAME_ENTITY_ID = "id";
    private final static String FIELD_NAME_ENTITY_NUMBER = "number";
    private final static String FIELD_NAME_ENTITY_NAME = "name";
    private final static String FIELD_NAME_APP_ID = "appId";
    /**
     * A non-blank value marks an app that belongs to another app. setTableInfo skips such rows as
     * top-level apps, and getAppIdsBy folds them into the id list of the app they name.
     */
    private final static String FIELD_NAME_MASTER_ID = "masterid";
    private final static String FIELD_NAME_APP_NAME = "appName";
    private final static String FIELD_NAME_APP_NUMBER = "appNumber";

    private final static String FIELD_NAME_ENTITY_DENTITYID = "dentityid";

    private final static String FIELD_NAME_ENTITY_TABLENAME = "tablename";
    private final static String FIELD_NAME_ENTITY_PKFIELDNAME = "pkfieldname";
    private final static String FIELD_NAME_ENTITY_PKFIELDTYPE = "pkfieldtype";
    private final static String FIELD_NAME_ENTITY_MODELTYPE = "modeltype";
    /**
     * Tables with this code, compared case-insensitively, get no catalog row. They are still
     * written on their entity sheet.
     */
    private final static String DEFAULT_TABLE_NAME = "t_isv_xxx";
    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";


    public DataDictExcelExporter(List<String> appIds, DataDictExportTask task) {
        this.appIds = appIds;
        this.task = task;

        //获取所选应用及其所属云的基本数据
        QFilter qIds = new QFilter(FIELD_NAME_ENTITY_ID, "in", this.appIds);
        // Single filter: the app id must be one of the caller's ids. An id with no matching record
        // simply yields no row.
        QFilter[] filters = new QFilter[]{qIds};
        // Aliases flatten the app and its bizcloud reference into one row per app, so later code
        // reads cloud fields directly from each app row.
        String selectFields = "id as appId,masterid,number as appNumber,name as appName,bizcloud.id as cloudId,"
                + "bizcloud.number as cloudNumber,bizcloud.name as cloudName,dbroute, inheritpath";
        // Sorting by cloud sequence, then app sequence, fixes the order in which getDistinctClouds
        // and getAppsByCloud yield rows.
        allSelectedCloudApps = QueryServiceHelper.query("bos_devportal_bizapp",
                selectFields, filters, "bizcloud.sequence asc, sequence asc");

        //计算业务版本号
        bizVersion = getBizVersion();

        /**
         * 生成文件名，初始化不包括文件扩展名
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // yyyyMMddHHmmss gives a 14-digit stamp with no separators. This keeps the name usable as
        // a file name and makes repeated exports differ.
        String currDateTime = dateFormat.format(new Date());
        // Argument 1 is the business version and argument 2 the timestamp, matching the %1$s and
        // %2$s slots in the localized template.
        fileNameNoExt = String.format(ResManager.loadKDString("示例平台%1$s数据字典导出_%2$s",
                "DataDictExcelExporter_1", BOS_DEVPORTAL_NEW_PLUGIN), bizVersion, currDateTime);
    }

    /**
     * 生成对应的文件，并推送文件
     *
     * @return 下载url
     */
    public String exportExcel() throws IOException {
        // Stays empty only if packageHtmlZip is never reached. Otherwise it holds the URL returned
        // by the temp file cache.
        String zipUrl = "";
        log.info("exportExcel begin ==============================");

        ByteArrayInputStream stream = null;
        // The whole workbook is serialized into memory. Both resources close when this block
        // exits, but the ByteArrayInputStream wraps the copied byte array and is still readable
        // afterwards.
        try (ByteArrayOutputStream fileOut = new ByteArrayOutputStream();
             XSSFWorkbook workbook = createExcel()) {
            workbook.write(fileOut);
            byte[] bytes = fileOut.toByteArray();
            stream = new ByteArrayInputStream(bytes);
        } catch (IOException e) {
            log.error(e);
        }

        // Publishing happens after the workbook and buffer are closed, using only the in-memory
        // copy.
        zipUrl = packageHtmlZip(stream);
        log.info("exportExcel ending =============================");

        return zipUrl;
    }

    /**
     * 将Excel文件保存到临时文件缓存
     *
     * @param stream 文件输入流
     * @return 下载链接
     */
    private String packageHtmlZip(ByteArrayInputStream stream) throws IOException {
        // Despite the method name, the cached file is the plain .xlsx workbook under the name
        // fixed in the constructor.
        String zipFileName = String.format("%s.xlsx", fileNameNoExt);

        // Obtains the shared temp file cache from the common cache factory.
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (BufferedInputStream in = new BufferedInputStream(stream)) {
            // saveAsUrl stores the stream's bytes under the given name with an expiry argument of
            // 7200 and returns the download URL. Closing the buffered wrapper closes the byte
            // stream as well.
            return tempFileCache.saveAsUrl(zipFileName, in, 7200);
        }
    }

    /**
     * 创建Excel
     */
    private XSSFWorkbook createExcel() {
        // Catalog layout, using 0-based rows: row 1 is the title, row 3 the version, row 4 the
        // generation date, row 5 the header, and data rows start at row 6 (written by
        // buildHomeDic).
        XSSFWorkbook workbook = new XSSFWorkbook();
        // The sheet name comes from resource key DataDictExcelExporter_0. buildTableTitle loads
        // the same key to build its "return to catalog" link, so both lookups must stay identical.
        XSSFSheet sheet = workbook.createSheet(ResManager.loadKDString("表目录", "DataDictExcelExporter_0", BOS_DEVPORTAL_NEW_PLUGIN));
        //设置合并区域
        sheet.addMergedRegion(new CellRangeAddress(1, 1, 1, 7));
        // Rows 3 and 4 each pair a label merged over columns 1–4 with a value merged over columns
        // 5–6. The cells are written at columns 1 and 5 to match.
        sheet.addMergedRegion(new CellRangeAddress(3, 3, 1, 4));
        sheet.addMergedRegion(new CellRangeAddress(3, 3, 5, 6));
        sheet.addMergedRegion(new CellRangeAddress(4, 4, 1, 4));
        sheet.addMergedRegion(new CellRangeAddress(4, 4, 5, 6));

        //创建第二行，写入标题
        Row titleRow = sheet.createRow(1);
        Cell titleCell = titleRow.createCell(1);
        titleCell.setCellValue(ResManager.loadKDString("示例平台", "DataDictExcelExporter_2", BOS_DEVPORTAL_NEW_PLUGIN));

        //标题区域样式
        CellStyle titleStyle = workbook.createCellStyle();
        XSSFFont titleFont = workbook.createFont();
        titleFont.setColor(IndexedColors.GREEN.getIndex());
        titleFont.setFontName("simsun");
        titleFont.setFontHeightInPoints((short) 26);
        titleStyle.setFont(titleFont);
        titleStyle.setAlignment(HorizontalAlignment.CENTER);
        titleStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        titleCell.setCellStyle(titleStyle);

        // The version value calls getBizVersion again, so the version service is queried a second
        // time rather than reusing the bizVersion field.
        Row versionRow = sheet.createRow(3);
        Cell versionCell = versionRow.createCell(1);
        versionCell.setCellValue(ResManager.loadKDString("系统版本：", "DataDictExcelExporter_3", BOS_DEVPORTAL_NEW_PLUGIN));
        Cell versionCell1 = versionRow.createCell(5);
        versionCell1.setCellValue(getBizVersion());
        //版本信息区域样式
        CellStyle versionStyle = workbook.createCellStyle();
        XSSFFont versionFont = workbook.createFont();
        versionFont.setFontName("simsun");
        versionFont.setFontHeightInPoints((short) 10);
        versionStyle.setAlignment(HorizontalAlignment.LEFT);
        versionStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
        versionStyle.setFont(versionFont);
        versionCell.setCellStyle(versionStyle);
        versionCell1.setCellStyle(versionStyle);

        Row dataRow = sheet.createRow(4);
        Cell dataCell = dataRow.createCell(1);
        dataCell.setCellValue(ResManager.loadKDString("文档生成日期：", "DataDictExcelExporter_4", BOS_DEVPORTAL_NEW_PLUGIN));
        Cell dataCell1 = dataRow.createCell(5);
        // Day-level date for display. The file name uses a separate second-level stamp.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String data = format.format(new Date());
        dataCell1.setCellValue(data);
        dataCell.setCellStyle(versionStyle);
        dataCell1.setCellStyle(versionStyle);
        //创建目录表头
        Row countRow = sheet.createRow(5);
        //表头样式设置
        XSSFFont countFont = workbook.createFont();
        countFont.setFontName("simsun");
        countFont.setColor(IndexedColors.WHITE.getIndex());
        countFont.setFontHeightInPoints((short) 10);
        XSSFCellStyle headerCellStyle = workbook.createCellStyle();
        headerCellStyle.setAlignment(HorizontalAlignment.LEFT);
        // Java bytes are signed, so 166 is cast. XSSFColor reads the three bytes as unsigned RGB,
        // which gives an equal-channel gray.
        byte[] colorRgb = new byte[]{(byte) 166, (byte) 166, (byte) 166};
        headerCellStyle.setFillForegroundColor(new XSSFColor(colorRgb));
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerCellStyle.setFont(countFont);

        //编号
        Cell headerCell = countRow.createCell(1);
        headerCell.setCellValue(ResManager.loadKDString("编号", "DataDictExcelExporter_8", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        headerCell = countRow.createCell(2);
        headerCell.setCellValue(ResManager.loadKDString("云", "DataDictExcelExporter_9", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        //应用
        headerCell = countRow.createCell(3);
        headerCell.setCellValue(ResManager.loadKDString("应用", "DataDictExcelExporter_10", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        headerCell = countRow.createCell(4);
        headerCell.setCellValue(ResManager.loadKDString("业务对象", "DataDictExcelExporter_11", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        headerCell = countRow.createCell(5);
        headerCell.setCellValue(ResManager.loadKDString("表名", "DataDictExcelExporter_12", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        headerCell = countRow.createCell(6);
        headerCell.setCellValue(ResManager.loadKDString("数据表名", "DataDictExcelExporter_13", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        //关联表
        headerCell = countRow.createCell(7);
        headerCell.setCellValue(ResManager.loadKDString("关联表", "DataDictExcelExporter_14", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        // Fills the entity sheets and catalog data rows before the workbook is returned for
        // writing.
        setTableInfo(workbook, sheet);
        return workbook;
    }

    /**
     * 设置并生成表数据
     *
     * @param workbook    工作簿
     * @param rootSheet   表目录sheet
     */
    private void setTableInfo(XSSFWorkbook workbook, XSSFSheet rootSheet) {
        // countSize numbers every catalog row (one slot per cloud, app and table), and each map
        // below is keyed by that slot. seq is the displayed number and advances only for a cloud,
        // an app, and the first table of an entity. Example: one cloud, one app, one entity with
        // two tables gives slots 1–4 with numbers 1, 2, 3 and none.
        int seq = 0;
        int countSize = 0;

        //所有云架构数据
        List<DynamicObject> clouds = getDistinctClouds();

        //序号，
        Map<Integer, String> seqs = new HashMap<>(16);
        //云名称
        Map<Integer, String> cloudNames = new HashMap<>(clouds.size());
        //应用名称
        Map<Integer, String> appNames = new HashMap<>(16);
        //实体名称
        Map<Integer, String> entityNames = new HashMap<>(16);
        //normalNumber - sheetName dictionary
        Map<String, String> entitiesMap = new HashMap<>(16);
        //表名称
        Map<Integer, String> tableNames = new HashMap<>(16);
        //表编码
        Map<Integer, String> tableIds = new HashMap<>(16);
        //表格位置及索引
        Map<String, Integer> assTabSort = new HashMap<>(16);
        //关联表
        Map<Integer, String> assTables = new HashMap<>(16);
        //表信息映射
        Map<String, List<DesignerTable>> tablesInfoMap = new HashMap<>(16);
        //表名映射
        Map<Integer, String> sheetNames = new HashMap<>(16);

        // First milestone. Per-app progress below starts at this value.
        task.feedbackProgress(15, ResManager.loadKDString("构建数据信息", "DataDictExcelExporter_17", BOS_DEVPORTAL_NEW_PLUGIN), null);
        // Clouds arrive in cloud-sequence order, one per distinct cloud id.
        for (DynamicObject cloud : clouds) {
            seq++;
            countSize++;
            seqs.put(countSize, String.valueOf(seq));
            // Only cloud slots get a cloud name. buildHomeDic uses a blank name to decide whether
            // to apply the cloud background.
            cloudNames.put(countSize, cloud.getString(DataDictExcelExporter.FIELD_NAME_CLOUD_NAME));

            // Includes both normal and extension apps of this cloud. The loop skips extension apps
            // and reaches them through getAppIdsBy.
            List<DynamicObject> apps = getAppsByCloud(cloud);
            // Counts apps that reached the progress step. Skipped apps do not advance it.
            int curStep = 0;
            for (DynamicObject app : apps) {
                //跳过对象关联的应用
                String masterId = app.getString(FIELD_NAME_MASTER_ID);
                // A non-blank masterid means this app's tables are collected under the app it
                // names, so it gets no row of its own.
                if (StringUtils.isNotBlank(masterId)) {
                    continue;
                }

                String appId = app.getString(DataDictExcelExporter.FIELD_NAME_APP_ID);
                String appName = app.getString(FIELD_NAME_APP_NAME);
                // A null route falls back to the "sys" route when the table provider is created.
                String dbRoute = app.getString(FIELD_NAME_DBROUTE);

                //应用id包含关联应用id
                List<String> appIds = getAppIdsBy(appId);

                //获得所有表信息
                TableInfoProvider provider = TableInfoProvider.create(DBRoute.of(dbRoute == null ? "sys" : dbRoute));
                // Fetches tables for the app plus all of its extension apps in one call.
                List<DesignerTable> tableInfos = provider.getTableInfoByAppId(appIds);
                // Running counter shown in progress messages. It advances once per non-default
                // table across all entities of this app.
                int tableCount = 1;
                // An app with no tables gets no catalog slot and consumes no sequence number.
                if (tableInfos.isEmpty())
                    continue;


                // App slot: carries only a number and an app name; cloud, entity and table columns
                // stay empty.
                seq++;
                countSize++;
                seqs.put(countSize, String.valueOf(seq));
                appNames.put(countSize, appName);

                // Integer math, multiplied before dividing. With 4 apps the steps give 15, 30, 45
                // and 60, so the value always stays below the 75 milestone.
                int progress = 15 + 60 * (curStep) / (apps.size());
                curStep++;
                //获得应用下所有实体信息
                List<String> existsEntities = new ArrayList<>(16);
                List<DynamicObject> entities = getEntitiesByApp(appIds);
                for (DynamicObject entity : entities) {
                    String entityNumber = entity.getString(FIELD_NAME_ENTITY_NUMBER);
                    String entityName = entity.getString(FIELD_NAME_ENTITY_NAME);
                    String entityLongName = entityName + "-" + entityNumber;
                    //根据实体number关联表信息
                    List<DesignerTable> tables = tableInfos.stream().filter(t -> entityNumber.equalsIgnoreCase(t.getOwnerEntityNum())).collect(Collectors.toList());
                    // Entities with no matching table or with a blank name are left out entirely.
                    if (tables.isEmpty() || StringUtils.isBlank(entityName))
                        continue;

                    if (existsEntities.contains(entityLongName))
                        continue;

                    existsEntities.add(entityLongName);
                    //excel sheet 名称长度有限，超过31个字符时取前30个字符
                    if (entityLongName.length() > 31) {
                        // Excel caps sheet names at 31 characters, and longer names are cut to
                        // their first 30. The duplicate check above uses the untruncated name.
                        entityLongName = StringUtils.substring(entityLongName, 0, 30);
                    }

                    //名称需要去除特殊字符
                    String sheetName = entityLongName;
                    // The test looks only at the entity name, while the replacement runs over the
                    // whole name-number string. Each of / \ ? * [ ] becomes an underscore, so
                    // "A/B-x" becomes "A_B-x".
                    if (entityName.matches(".*[/\\\\?*\\[\\]].*")) {
                        //更新名称，去除特殊字符
                        sheetName = entityLongName.replaceAll("[/\\\\?*\\[\\]]", "_");
                    }
                    //放入按number对应的sheetname
                    entitiesMap.put(entityNumber, sheetName);
                    // Keyed by sheet name; buildTableInfo later creates one sheet per key.
                    // entitiesMap, one line up, lets remark hyperlinks find this sheet by entity
                    // number.
                    tablesInfoMap.put(sheetName, tables);

                    //一个实体生成一个导航
                    boolean isFirst = true;
                    // Every table of the entity stays in tablesInfoMap. This loop only decides
                    // which tables get catalog rows.
                    for (DesignerTable table : tables) {
                        //过滤默认表
                        if (DEFAULT_TABLE_NAME.equalsIgnoreCase(table.getCode()))
                            continue;

                        // The message shows the cloud, app, entity, table code and the counter
                        // over the app's total table count.
                        task.feedbackProgress(progress, String.format(
                                ResManager.loadKDString("构建信息：%1$s_%2$s_%3$s_%4$s(%5$s/%6$s)",
                                        "DataDictExcelExporter_29", BOS_DEVPORTAL_NEW_PLUGIN),
                                cloud.getString(FIELD_NAME_CLOUD_NAME), appName, entityName, table.getCode(), tableCount++, tableInfos.size()), null);
                        //同一实体的表只在首行显示序号
                        countSize++;
                        // Only an entity's first listed table carries a displayed number, so the
                        // entity's tables read as a group in the catalog.
                        if (isFirst) {
                            seq++;
                            seqs.put(countSize, String.valueOf(seq));
                            isFirst = false;
                        } else {
                            // A null number makes the catalog cell show no number for follow-on
                            // tables.
                            seqs.put(countSize, null);
                        }
                        // Entity name and sheet name are repeated on every table slot.
                        // buildHomeDic needs the sheet name per slot to build each link.
                        tableNames.put(countSize, table.getName());
                        entityNames.put(countSize, entityName);
                        sheetNames.put(countSize, sheetName);

                        // The table code is also the key later used to look up the parent table
                        // and the hyperlink row. If the same code occurs again, the later slot
                        // overwrites the earlier one.
                        tableIds.put(countSize, table.getCode());
                        //关联表索引，用于获取关联表信息
                        assTabSort.put(table.getCode(), countSize);

                    }
                }
            }
        }

        //获取关联表
        Collection<String> values = tableIds.values();
        // Reads stored table descriptions from the meta route for every listed table code in one
        // IN query.
        SqlBuilder extDataSql = new SqlBuilder();
        extDataSql.append("select ftablename, fdata from t_meta_tablediction where ");
        extDataSql.appendIn("ftablename", values.toArray());
        // With no table codes, the query is skipped and an empty map is used, so no IN clause is
        // built without values.
        assTables = values.isEmpty() ? new HashMap<>(10) : DB.query(DBRoute.meta, extDataSql, rs -> {
            Map<Integer, String> ext = new HashMap<>();
            while (rs.next()) {
                String tableName = rs.getString("ftablename");
                try {
                    String extData = rs.getString("fdata");
                    if (StringUtils.isNotBlank(extData)) {
                        // fdata holds JSON. Only its "parenttable" entry is used, stored under the
                        // catalog slot of the table that owns the row.
                        Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(extData, Map.class);
                        Object ptable = data.get("parenttable");
                        Integer assSort = assTabSort.get(tableName);
                        ext.put(assSort, ptable.toString());
                    }
                } catch (Exception e) {
                    // A failure on one row is logged, and the loop continues with the next row.
                    log.error("数据表描述查询失败:" + e.getMessage(), e);
                }
            }

            return ext;
        });

        // buildTableTitle fills this with table code → 1-based row number of the "table name" row.
        // buildHomeDic reads it for catalog links.
        Map<String, Integer> tableHyperLinkMap = new HashMap<>();
        // Style for the "return to catalog" link on each entity sheet.
        XSSFCellStyle titelHyperlinkCellStyle = createHyperlinkCellStyle(workbook);
        XSSFCreationHelper creationHelper = workbook.getCreationHelper();
        //标题样式
        XSSFCellStyle titleCellStyle = workbook.createCellStyle();
        XSSFFont rowFont = workbook.createFont();
        rowFont.setFontName("simsun");
        rowFont.setFontHeightInPoints((short) 10);
        titleCellStyle.setAlignment(HorizontalAlignment.LEFT);
        titleCellStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
        titleCellStyle.setFont(rowFont);

        XSSFCellStyle headerCellStyle = workbook.createCellStyle();
        XSSFFont headerFont = workbook.createFont();
        headerFont.setFontName("simsun");
        headerFont.setColor(IndexedColors.WHITE.getIndex());
        headerFont.setFontHeightInPoints((short) 10);
        headerCellStyle.setAlignment(HorizontalAlignment.LEFT);
        byte[] headerColorRgb = new byte[]{(byte) 166, (byte) 166, (byte) 166};
        headerCellStyle.setFillForegroundColor(new XSSFColor(headerColorRgb));
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerCellStyle.setFont(headerFont);

        //数据
        XSSFCellStyle cellStyle = workbook.createCellStyle();
        XSSFFont countFont = workbook.createFont();
        countFont.setFontName("simsun");
        countFont.setFontHeightInPoints((short) 10);
        cellStyle.setFont(countFont);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);

        byte[] countColorRgb = new byte[]{(byte) 242, (byte) 242, (byte) 242};
        cellStyle.setFillForegroundColor(new XSSFColor(countColorRgb));
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        //实体超链属性
        XSSFCellStyle hyperlinkCellStyle = createHyperlinkCellStyle(workbook);
        hyperlinkCellStyle.setFillForegroundColor(new XSSFColor(countColorRgb));
        hyperlinkCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // Entity sheets are written here, in HashMap iteration order rather than catalog order.
        task.feedbackProgress(75, ResManager.loadKDString("正在生成数据表信息", "DataDictExcelExporter_15", BOS_DEVPORTAL_NEW_PLUGIN), null);
        //生成表信息
        for (Map.Entry<String, List<DesignerTable>> info : tablesInfoMap.entrySet()) {
            String sheetName = info.getKey();
            buildTableInfo(workbook, sheetName, info.getValue(), tableHyperLinkMap, entitiesMap, titleCellStyle, titelHyperlinkCellStyle, headerCellStyle, cellStyle, hyperlinkCellStyle, creationHelper);
        }

        // The catalog rows are built last, because their links need the rows recorded in
        // tableHyperLinkMap.
        task.feedbackProgress(85, ResManager.loadKDString("正在生成表目录信息", "DataDictExcelExporter_16", BOS_DEVPORTAL_NEW_PLUGIN), null);
        //生成目录
        buildHomeDic(workbook, rootSheet, countSize, seqs, cloudNames, appNames, entityNames, tableNames, tableIds, assTables, tableHyperLinkMap, sheetNames);
    }

    /**
     * 生成表信息
     *
     * @param workbook  工作簿
     * @param sheetName 实体sheet名称
     */
    private void buildTableInfo(XSSFWorkbook workbook, String sheetName, List<DesignerTable> tables, Map<String, Integer> tableHyperLinkMap,
                                Map<String, String> entitiesMap, XSSFCellStyle titleCellStyle, XSSFCellStyle titleHyperlinkCellStyle, XSSFCellStyle headerCellStyle,
                                XSSFCellStyle cellStyle, XSSFCellStyle hyperlinkCellStyle, XSSFCreationHelper creationHelper) {
        // Each tablesInfoMap key is distinct, so every call adds a new sheet. Several tables of
        // one entity are stacked on that sheet.
        XSSFSheet sheet = workbook.createSheet(sheetName);

        // Widths use POI's 1/256-character units: 32*40 = 1280 (5 characters) for the number
        // column, 3840 (15 characters) for the column name, and 11520 (45 characters) for the
        // remarks column.
        sheet.setColumnWidth(1, 32 * 40);
        sheet.setColumnWidth(2, 32 * 120);
        sheet.setColumnWidth(10, 48 * 240);

        //添加表信息
        int firstRow = 0;
        // Tracks the row of the next column entry and advances in step with firstRow, by four
        // title rows plus one row per column for each table.
        int countRow = 0;
        for (DesignerTable table : tables) {
            List<DesignerColumn> cols = table.getCols();
            // A table with no columns gets no title block, and neither counter advances.
            if (cols.isEmpty()) continue;

            // Writes the four title rows at firstRow and returns the first row of the next table's
            // block.
            firstRow = buildTableTitle(sheet, firstRow, table, tableHyperLinkMap, titleCellStyle, titleHyperlinkCellStyle, headerCellStyle, creationHelper);

            List<String> pkColumns = new ArrayList<>();
            //查找表主键，获取名称列表，方便匹配列
            for (DesignerConstaint constaint : table.getConstaints()) {
                if (ConstaintType.Primary.equal(constaint.getConstaintType())) {
                    // Collects the referenced column codes of every primary constraint. Column 7
                    // compares each column code against this list.
                    pkColumns.addAll(constaint.getRefCols());
                }
            }

            //填充表列信息
            int seq = 0;

            // Skips the four title rows. The first table's columns start at row 4. With 12
            // columns, the second table's title starts at row 16 and its columns at row 20.
            countRow += 4;
            for (DesignerColumn col : cols) {
                seq++;

                //创建表单行
                Row row = sheet.createRow(countRow);
                // Columns 1–10 match the header cells written by buildTableTitle.
                for (int cellNum = 1; cellNum < 11; cellNum++) {
                    Cell cell = row.createCell(cellNum);
                    if (cellNum == 1) {//序号
                        cell.setCellValue(seq);
                        cell.setCellStyle(cellStyle);
                    } else if (cellNum == 2) {//列名
                        cell.setCellValue(col.getCode());
                        cell.setCellStyle(cellStyle);
                        cellStyle.setWrapText(false);

                    } else if (cellNum == 3) {//列标题
                        cell.setCellValue(col.getName());
                        cell.setCellStyle(cellStyle);
                    } else if (cellNum == 4) {//列类型
                        cell.setCellValue(col.getType());
                        cell.setCellStyle(cellStyle);
                    } else if (cellNum == 5) {//列长度
                        // A length of zero or less leaves the cell blank instead of showing 0.
                        if (col.getLength() > 0)
                            cell.setCellValue(col.getLength());
                        cell.setCellStyle(cellStyle);
                    } else if (cellNum == 6) {//列精度
                        // Scale follows the same rule: blank unless it is positive.
                        if (col.getScale() > 0)
                            cell.setCellValue(col.getScale());
                        cell.setCellStyle(cellStyle);
                    } else if (cellNum == 7) {//主键

                        // Primary-key membership is matched on the column code, using the
                        // reference column codes from the primary constraint.
                        if (pkColumns.contains(col.getCode())) {
                            cell.setCellValue(ResManager.loadKDString("是", "DataDictExcelExporter_18", BOS_DEVPORTAL_NEW_PLUGIN));
                        } else {

                            cell.setCellValue(ResManager.loadKDString("否", "DataDictExcelExporter_19", BOS_DEVPORTAL_NEW_PLUGIN));
                        }
                        cell.setCellStyle(cellStyle);
                    } else if (cellNum == 8) {//非空

                        // Yes/No comes from the column's not-null flag.
                        if (col.isNotnull()) {
                            cell.setCellValue(ResManager.loadKDString("是", "DataDictExcelExporter_18", BOS_DEVPORTAL_NEW_PLUGIN));
                        } else {
                            cell.setCellValue(ResManager.loadKDString("否", "DataDictExcelExporter_19", BOS_DEVPORTAL_NEW_PLUGIN));
                        }
                        cell.setCellStyle(cellStyle);
                    } else if (cellNum == 9) {//默认值
                        // Default value is written as the column reports it.
                        cell.setCellValue(col.getDefValue());
                        cell.setCellStyle(cellStyle);
                    } else {
                        // The remark is the localized value of the column comment.
                        String comment = col.getComment().getLocaleValue();
                        cell.setCellValue(comment);
                        //基础资料列增加跳转到对应实体的超链接
                        boolean isBase = col.isBase();
                        if (isBase) {
                            // For base-data columns, the second space-separated token of the
                            // remark is taken as the entity number. A remark "a b c" gives "b".
                            String entityNumber = comment.split(" ")[1];
                            //实体已经设定跳转
                            if (entitiesMap.containsKey(entityNumber)) {
                                //添加超链接
                                Hyperlink hyperlink = creationHelper.createHyperlink(HyperlinkType.DOCUMENT);
                                // Quoting the sheet name keeps the reference valid when the name
                                // contains spaces or hyphens. A1 targets the top-left cell of the
                                // entity's sheet.
                                hyperlink.setAddress(String.format("'%1$s'!A1", entitiesMap.get(entityNumber)));
                                cell.setHyperlink(hyperlink);
                                cell.setCellStyle(hyperlinkCellStyle);
                            }//未设定跳转，设置样式
                            else cell.setCellStyle(cellStyle);
                        } else {
                            //开启换行
                            cellStyle.setWrapText(true);
                            cell.setCellStyle(cellStyle);
                        }
                    }
                }
                // One sheet row per column. countRow ends at the last column row plus one.
                countRow++;

            }
        }
    }

    /**
     * 生成表sheet标题部分
     *
     * @param entitySheet 当前文件实体sheet
     * @param firstRow    起始行
     * @param table       实体数据表信息
     * @return 当前处理的最大行
     */
    private int buildTableTitle(XSSFSheet entitySheet, int firstRow, DesignerTable table, Map<String, Integer> tableHyperLinkMap,
                                XSSFCellStyle titleCellStyle, XSSFCellStyle titleHyperlinkCellStyle, XSSFCellStyle headerCellStyle, XSSFCreationHelper creationHelper) {

        //设置合并区域,填充区域
        entitySheet.addMergedRegion(new CellRangeAddress(firstRow + 1, firstRow + 1, 1, 3));
        // Merges are set relative to the incoming firstRow before it advances. Rows f+1 (table
        // name) and f+2 (table code) each merge a label over columns 1–3 and a value over columns
        // 4–5.
        entitySheet.addMergedRegion(new CellRangeAddress(firstRow + 1, firstRow + 1, 4, 5));

        entitySheet.addMergedRegion(new CellRangeAddress(firstRow + 2, firstRow + 2, 1, 3));
        entitySheet.addMergedRegion(new CellRangeAddress(firstRow + 2, firstRow + 2, 4, 5));

        //创建第一個标题行，写入返回目录超链接
        Row row = entitySheet.createRow(firstRow++);
        // Row f holds only the link back to the catalog, in column 7.
        Cell row1Cell11 = row.createCell(7);
        row1Cell11.setCellValue(ResManager.loadKDString("返回主目录", "DataDictExcelExporter_7", BOS_DEVPORTAL_NEW_PLUGIN));
        XSSFHyperlink titleHyperlink = creationHelper.createHyperlink(HyperlinkType.DOCUMENT);
        String homeDic = ResManager.loadKDString("表目录", "DataDictExcelExporter_0", BOS_DEVPORTAL_NEW_PLUGIN);
        // A2 is 1-based, so it lands on 0-based row 1 of the catalog, where createExcel writes the
        // title.
        titleHyperlink.setAddress(String.format("'%s'!A2", homeDic));
        row1Cell11.setHyperlink(titleHyperlink);
        row1Cell11.setCellStyle(titleHyperlinkCellStyle);

        //写入表名
        Row row1 = entitySheet.createRow(firstRow++);
        Cell row1Cell = row1.createCell(1);
        row1Cell.setCellValue(ResManager.loadKDString("表名：", "DataDictExcelExporter_5", BOS_DEVPORTAL_NEW_PLUGIN));
        Cell row1Cell1 = row1.createCell(4);
        row1Cell1.setCellValue(table.getName());
        // After two increments firstRow is f+2, which as a 1-based Excel row is the table name row
        // (0-based f+1). For the first table, f=0 stores 2, and the catalog link becomes A2.
        tableHyperLinkMap.put(table.getCode(), firstRow);
        row1Cell.setCellStyle(titleCellStyle);
        row1Cell1.setCellStyle(titleCellStyle);

        //数据表名
        Row dataRow = entitySheet.createRow(firstRow++);
        Cell dataCell = dataRow.createCell(1);
        dataCell.setCellValue(ResManager.loadKDString("数据表名：", "DataDictExcelExporter_6", BOS_DEVPORTAL_NEW_PLUGIN));
        Cell dataCell1 = dataRow.createCell(4);
        // The table code on row f+2 is what the catalog's data-table column shows.
        dataCell1.setCellValue(table.getCode());
        dataCell.setCellStyle(titleCellStyle);
        dataCell1.setCellStyle(titleCellStyle);

        //创建目录表头
        Row countRow = entitySheet.createRow(firstRow++);

        //编号
        Cell headerCell = countRow.createCell(1);
        // Row f+3 is the column header; its ten cells line up with the data columns written by
        // buildTableInfo.
        headerCell.setCellValue(ResManager.loadKDString("编号", "DataDictExcelExporter_8", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        //列名
        headerCell = countRow.createCell(2);
        headerCell.setCellValue(ResManager.loadKDString("列名", "DataDictExcelExporter_20", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        //列标题
        headerCell = countRow.createCell(3);
        headerCell.setCellValue(ResManager.loadKDString("列标题", "DataDictExcelExporter_21", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        headerCell = countRow.createCell(4);
        headerCell.setCellValue(ResManager.loadKDString("类型", "DataDictExcelExporter_22", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        headerCell = countRow.createCell(5);
        headerCell.setCellValue(ResManager.loadKDString("长度", "DataDictExcelExporter_23", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        headerCell = countRow.createCell(6);
        headerCell.setCellValue(ResManager.loadKDString("精度", "DataDictExcelExporter_24", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        headerCell = countRow.createCell(7);
        headerCell.setCellValue(ResManager.loadKDString("主键", "DataDictExcelExporter_25", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        headerCell = countRow.createCell(8);
        headerCell.setCellValue(ResManager.loadKDString("非空", "DataDictExcelExporter_26", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        headerCell = countRow.createCell(9);
        headerCell.setCellValue(ResManager.loadKDString("默认值", "DataDictExcelExporter_27", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        //默认值后一列
        headerCell = countRow.createCell(10);
        // Column 10 holds the remarks, where base-data hyperlinks appear.
        headerCell.setCellValue(ResManager.loadKDString("备注", "DataDictExcelExporter_28", BOS_DEVPORTAL_NEW_PLUGIN));
        headerCell.setCellStyle(headerCellStyle);

        //firstRow指向下一张表的起始行
        firstRow += table.getCols().size();

        // Returns f + 4 + the column count. For f=0 and 12 columns this is 16: title rows 0–3 and
        // column rows 4–15.
        return firstRow;
    }

    private static XSSFCellStyle createHyperlinkCellStyle(XSSFWorkbook workbook) {
        // Each call returns a new style with a blue, underlined 11-point font. Callers add a fill
        // themselves when they need one.
        XSSFCellStyle cellStyle = workbook.createCellStyle();
        XSSFFont font = workbook.createFont();
        font.setFontName("Calibri");
        font.setFontHeightInPoints((short) 11);
        font.setUnderline(XSSFFont.U_SINGLE);
        font.setColor(IndexedColors.BLUE.getIndex());
        cellStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
        cellStyle.setFont(font);
        return cellStyle;
    }

    /**
     * 生成目录
     */
    private void buildHomeDic(XSSFWorkbook workbook, XSSFSheet sheet, int countSize,
                              Map<Integer, String> seqs,
                              Map<Integer, String> cloudNames, Map<Integer, String> appNames,
                              Map<Integer, String> entityNames, Map<Integer, String> tableNames,
                              Map<Integer, String> tableIds, Map<Integer, String> assTables,
                              Map<String, Integer> tableHyperLinkMap,
                              Map<Integer, String> sheetNames) {
        // Only column 1 gets a fixed width. Columns 2–7 are auto-sized after all rows are written.
        sheet.setColumnWidth(1, 32 * 40);

        // Data rows span row 6 up to countSize+5. The parameter is then reused as the slot index,
        // starting at 1, so row 6 reads slot 1. With 4 slots, rows 6–9 are written.
        int countRow = countSize + 6;//从目录数据行开始
        countSize = 0;

        XSSFCellStyle cellStyle = workbook.createCellStyle();
        for (int rowNum = 6; rowNum < countRow; rowNum++) {
            countSize++;
            XSSFFont countFont = workbook.createFont();
            countFont.setFontName("simsun");
            countFont.setFontHeightInPoints((short) 10);

            cellStyle.setFont(countFont);
            cellStyle.setAlignment(HorizontalAlignment.LEFT);

            Row row = sheet.createRow(rowNum);
            for (int cellNum = 1; cellNum < 8; cellNum++) {
                Cell cell = row.createCell(cellNum);

                if (cellNum == 1) {//编号
                    // Slots stored with a null number, the follow-on tables of an entity, show no
                    // number.
                    cell.setCellValue(seqs.get(countSize));
                    cell.setCellStyle(cellStyle);
                } else if (cellNum == 2) {//云名称
                    String cloudName = cloudNames.get(countSize);
                    cell.setCellValue(cloudName);
                    // The darker background applies only when this row is a cloud slot.
                    if (StringUtils.isNotBlank(cloudName)) {
                        //三级表背景色
                        byte[] colorRgb = new byte[]{(byte) 217, (byte) 217, (byte) 217};
                        cellStyle.setFillForegroundColor(new XSSFColor(colorRgb));
                        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    }
                    cell.setCellStyle(cellStyle);
                } else if (cellNum == 3) {//应用
                    String appName = appNames.get(countSize);
                    // The lighter background applies only when this row is an app slot.
                    if (StringUtils.isNotBlank(appName)) {
                        //二级表背景色
                        byte[] colorRgb = new byte[]{(byte) 242, (byte) 242, (byte) 242};
                        cellStyle.setFillForegroundColor(new XSSFColor(colorRgb));
                        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    }

                    cell.setCellValue(appNames.get(countSize));
                    cell.setCellStyle(cellStyle);
                } else if (cellNum == 4) {//业务对象
                    String entityName = entityNames.get(countSize);
                    // Entity background, applied only on table slots, which are the only slots
                    // carrying an entity name.
                    if (StringUtils.isNotBlank(entityName)) {
                        //一级表背景色
                        byte[] colorRgb = new byte[]{(byte) 235, (byte) 235, (byte) 235};
                        cellStyle.setFillForegroundColor(new XSSFColor(colorRgb));
                        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    }
                    cell.setCellValue(entityName);
                    cell.setCellStyle(cellStyle);
                } else if (cellNum == 5) {//表名
                    String tableName = tableNames.get(countSize);

                    // Only table slots have a table name. They become links to the table's title
                    // block on its entity sheet.
                    if (StringUtils.isNotBlank(tableName)) {
                        // Looks up the table name row by the table code stored for this slot.
                        Integer position = tableHyperLinkMap.get(tableIds.get(countSize));
                        cell.setCellValue(tableNames.get(countSize));
                        XSSFCellStyle hyperlinkCellStyle = createHyperlinkCellStyle(workbook);
                        XSSFCreationHelper creationHelper = workbook.getCreationHelper();
                        //添加超链接
                        Hyperlink hyperlink = creationHelper.createHyperlink(HyperlinkType.DOCUMENT);
                        // Builds a reference such as 'Sheet'!A2, combining the slot's sheet name
                        // with the 1-based row from tableHyperLinkMap.
                        hyperlink.setAddress(String.format("'%1$s'!A%2$s", sheetNames.get(countSize), position));
                        cell.setHyperlink(hyperlink);
                        //实体背景
                        byte[] colorRgb = new byte[]{(byte) 235, (byte) 235, (byte) 235};
                        hyperlinkCellStyle.setFillForegroundColor(new XSSFColor(colorRgb));
                        hyperlinkCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                        cell.setCellStyle(hyperlinkCellStyle);
                    } else {
                        //增加颜色样式
                        cell.setCellStyle(cellStyle);
                    }
                } else if (cellNum == 6) {//数据表名
                    // Table code, or empty for cloud and app slots.
                    cell.setCellValue(tableIds.get(countSize));
                    cell.setCellStyle(cellStyle);
                } else {//关联表
                    // Parent table from the meta description; empty when the slot had no
                    // description with a parent table.
                    cell.setCellValue(assTables.get(countSize));
                    cell.setCellStyle(cellStyle);
                }
            }
        }

        // Passing true makes auto-sizing take merged cells into account when measuring the header
        // rows.
        sheet.autoSizeColumn(2, true);
        sheet.autoSizeColumn(3, true);
        sheet.autoSizeColumn(4, true);
        sheet.autoSizeColumn(5, true);
        sheet.autoSizeColumn(6, true);
        sheet.autoSizeColumn(7, true);
    }

    /**
     * 获取去重复std cloud数据
     *
     * @return 按云去重后的数据
     */
    private List<DynamicObject> getDistinctClouds() {
        // Keeps the first row of each cloud id in query order, so clouds follow their cloud
        // sequence.
        return allSelectedCloudApps.stream().filter(distinctByCloud(p -> p.getString(DataDictExcelExporter.FIELD_NAME_CLOUD_ID)))
                .collect(Collectors.toList());
    }

    private <T> Predicate<T> distinctByCloud(Function<? super T, Object> cloudExtractor) {
        // Each call builds its own seen-set, so the predicate keeps state only within one stream.
        Map<Object, Boolean> map = new ConcurrentHashMap<Object, Boolean>();
        // putIfAbsent returns null only the first time a key is seen, so later rows of the same
        // cloud are rejected.
        return t -> {
            Object apply = cloudExtractor.apply(t);
            if (apply != null)
                return map.putIfAbsent(apply, Boolean.TRUE) == null;

            // Rows with no cloud id are never kept.
            return false;
        };
    }

    /**
     * 获取云下应用信息
     *
     * @param cloud 云数据对象
     * @return 云下应用信息列表
     */
    private List<DynamicObject> getAppsByCloud(DynamicObject cloud) {
        // Keeps every app row whose cloud id matches, ignoring case, in query order. A cloud with
        // a null id matches nothing.
        return allSelectedCloudApps.stream().filter(d -> cloud.getString(FIELD_NAME_CLOUD_ID) != null && cloud.getString(FIELD_NAME_CLOUD_ID).equalsIgnoreCase(d.getString(FIELD_NAME_CLOUD_ID))).collect(Collectors.toList());
    }

    /**
     * 根据appId获取id列表
     *
     * @param appId 应用id
     * @return 应用列表
     */
    private List<String> getAppIdsBy(String appId) {
        // Returns the app's own id plus the ids of selected apps whose masterid names it. Only
        // apps that are in the selection are included.
        return allSelectedCloudApps.stream().filter(d -> d.getString(FIELD_NAME_APP_ID).equalsIgnoreCase(appId) || d.getString(FIELD_NAME_MASTER_ID).equalsIgnoreCase(appId)).map(t -> t.getString(FIELD_NAME_APP_ID)).collect(Collectors.toList());
    }

    /**
     * 根据应用ID获取该应用下的所有实体
     *
     * @param appIds 应用ids
     * @return 实体对象
     */
    private List<DynamicObject> getEntitiesByApp(List<String> appIds) {
        // Loaded fields include the number and name, which setTableInfo matches against table
        // owners and uses to build sheet names.
        List<String> selectFields = new ArrayList<>(4);
        selectFields.add(FIELD_NAME_ENTITY_ID);
        selectFields.add(FIELD_NAME_ENTITY_NUMBER);
        selectFields.add(FIELD_NAME_ENTITY_NAME);
        selectFields.add(FIELD_NAME_ENTITY_DENTITYID);
        selectFields.add(FIELD_NAME_ENTITY_TABLENAME);
        selectFields.add(FIELD_NAME_ENTITY_PKFIELDNAME);
        selectFields.add(FIELD_NAME_ENTITY_PKFIELDTYPE);

        selectFields.add(FIELD_NAME_ENTITY_MODELTYPE);

        List<DynamicObject> r = new ArrayList<>(16);
        // Only base-data and bill form models are loaded. Templates are excluded by the next
        // filter.
        QFilter modelTypeFilter = new QFilter(FIELD_NAME_ENTITY_MODELTYPE, "in", Arrays.asList("BaseFormModel", "BillFormModel"));
        QFilter isTemplateFilter = new QFilter("istemplate", "=", Boolean.FALSE);

        QFilter[] filters = new QFilter[]{modelTypeFilter, isTemplateFilter};
        for (String id : appIds) {
            // Entities are loaded one app id at a time. The results of all ids are appended into
            // one list, in map iteration order for each id.
            Map<Object, DynamicObject> entityInfos = EntityObjectReader.loadEntityObjectsInApp(id, selectFields, filters);
            for (Map.Entry<Object, DynamicObject> entryItem : entityInfos.entrySet()) {
                DynamicObject entityInfo = entryItem.getValue();
                r.add(entityInfo);
            }
        }
        return r;
    }

    /**
     * 获取bos业务版本
     *
     * @return 业务版本
     */
    private String getBizVersion() {
        // Versions are read from the installed version records each time this runs.
        List<IndustryVersionInfo> versions = IndustryVersionServiceHelper.getVersionInfos();
        String bosVer = "";
        // Starts with "V". A length of 1 later means no product with the prefix contributed a
        // version.
        StringBuilder bizVer = new StringBuilder("V");
        for (IndustryVersionInfo version : versions) {
            // Records the version of this product for use as a fallback. If the product appears
            // more than once, the last one wins.
            if (COSMIC_BOS.equals(version.getProductNumber())) {
                bosVer = version.getVersion();
            } else if (version.getProductNumber().startsWith(CCS_PREFIX)) {
                bizVer.append(version.getVersion());
            }
        }

        if (bizVer.length() == 1) {
            // With no prefixed version, the platform product's version is used, so a recorded
            // "5.0" gives "V5.0".
            if (bosVer.length() > 0) {
                bizVer.append(bosVer);
            } else {
                // If the platform product has no recorded version either, the DBVersion value is
                // appended instead.
                bizVer.append(DBVersion.getVer());
            }
        }

        return bizVer.toString();
    }
}
