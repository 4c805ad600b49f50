/*
 * Builds the table dictionary workbook and gives it to the user. The exportExcel overloads turn
 * entity ids into table descriptions through tablesOf, exportExcelByTable writes one sheet per
 * table, and fileOutputHandler writes the workbook to a temp file, stores it in the temp file
 * cache and opens the download URL in the view. The temp file is deleted whether the export
 * succeeds or fails.
 */
package kd.bos.newdevportal.entity.designer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * 导出数据表字典：每张表一个工作表（列的说明、字段名、类型、必填、长度、主键），写入临时文件，存入临时文件缓存，在页面打开下载地址
 */
class DataExportUtil {

    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    /** 下载地址的有效期（秒） */
    private static final int TIMEOUT = 7200;

    private DataExportUtil() {
    }

    static void fileOutputHandler(File temp, XSSFWorkbook workbook, String fileNamePrefix, IFormView view) throws IOException {
        try {
            // The workbook is closed even when writing it fails.
            try (OutputStream out = new FileOutputStream(temp)) {
                workbook.write(out);
            } finally {
                workbook.close();
            }
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            try (InputStream in = new BufferedInputStream(new FileInputStream(temp))) {
                // The downloaded file is named with the prefix plus .xlsx, and the URL stays valid
                // for TIMEOUT seconds, that is two hours.
                String url = cache.saveAsUrl(fileNamePrefix + ".xlsx", in, TIMEOUT);
                view.openUrl(url);
            }
        } finally {
            // Runs after saveAsUrl has read the file, or after any failure, so no temp file
            // outlives the call.
            Files.deleteIfExists(temp.toPath());
        }
    }

    /**
     * 导出实体（按 id）的全部数据表
     */
    static void exportExcel(IFormView view, List<String> entityIds, String fileNamePrefix) throws IOException {
        // A null name filter keeps every table.
        exportExcelByTable(view, tablesOf(entityIds, null), fileNamePrefix);
    }

    /**
     * 导出实体（按 id）的数据表中表名在 tableNames 里的（不分大小写）
     */
    static void exportExcel(IFormView view, List<String> entityIds, Set<String> tableNames, String fileNamePrefix) throws IOException {
        exportExcelByTable(view, tablesOf(entityIds, tableNames), fileNamePrefix);
    }

    /**
     * 导出给出的数据表
     */
    static void exportExcelByTable(IFormView view, List<EntityTableDictUtil.EntityTableData> tables, String fileNamePrefix) throws IOException {
        XSSFWorkbook workbook = new XSSFWorkbook();
        for (EntityTableDictUtil.EntityTableData table : tables) {
            // Excel allows at most 31 characters in a sheet name, so longer table names are cut; a
            // 35-character name keeps its first 31.
            String sheetName = table.tableName.length() > 31 ? table.tableName.substring(0, 31) : table.tableName;
            // When a sheet of that name already exists, because a table was reached twice or two
            // names share their first 31 characters, the later table is skipped; POI's createSheet
            // does not accept duplicate names.
            if (workbook.getSheet(sheetName) != null) {
                continue;
            }
            XSSFSheet sheet = workbook.createSheet(sheetName);
            XSSFRow head = sheet.createRow(0);
            // The header texts are localised through ResManager, and their order fixes the column
            // order of the data rows below.
            String[] titles = {ResManager.loadKDString("实体字段名", "DataTableDetailPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN),
                    ResManager.loadKDString("字段编码", "DataTableDetailPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN),
                    ResManager.loadKDString("字段类型", "DataTableDetailPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN),
                    ResManager.loadKDString("必填", "DataTableDetailPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN),
                    ResManager.loadKDString("字段长度", "DataTableDetailPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN),
                    ResManager.loadKDString("是否主键", "DataTableDetailPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN)};
            for (int i = 0; i < titles.length; i++) {
                head.createCell(i).setCellValue(titles[i]);
            }
            // Data rows start at index 1 below the header, one row for each column description.
            int r = 1;
            for (EntityTableDictUtil.ColumnDesc col : table.cols) {
                XSSFRow row = sheet.createRow(r++);
                row.createCell(0).setCellValue(col.des);
                row.createCell(1).setCellValue(col.fieldName);
                row.createCell(2).setCellValue(col.typeName);
                row.createCell(3).setCellValue(col.mustInput);
                row.createCell(4).setCellValue(col.length);
                row.createCell(5).setCellValue(col.isPrimary);
            }
        }
        // createTempFile gives each call its own file name, so exports running at the same time do
        // not overwrite each other.
        File temp = File.createTempFile("tabledict-", ".xlsx");
        fileOutputHandler(temp, workbook, fileNamePrefix, view);
    }

    private static List<EntityTableDictUtil.EntityTableData> tablesOf(List<String> entityIds, Collection<String> tableNames) {
        List<EntityTableDictUtil.EntityTableData> tables = new ArrayList<>(16);
        for (String entityId : entityIds) {
            // Runtime metadata is read; ids that have none are skipped silently.
            EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            if (meta == null) {
                continue;
            }
            for (Entity<?, ?> entity : meta.getEntitys()) {
                for (EntityTableDictUtil.EntityTableData table : EntityTableDictUtil.getTableInfo(meta, entity, false)) {
                    // The match ignores case, and null names in the filter never match.
                    if (tableNames == null || tableNames.stream().anyMatch(t -> t != null && t.equalsIgnoreCase(table.tableName))) {
                        tables.add(table);
                    }
                }
            }
        }
        return tables;
    }
}
