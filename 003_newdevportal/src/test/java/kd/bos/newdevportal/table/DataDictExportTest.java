/*
 * Runs the data dictionary export task for apps a1 and a2 on tables.json, then opens what it
 * writes through the file URL in its custom data. Format 1 produces an xlsx workbook and format 2
 * a zip of HTML pages. Two more tests call the table reader and the ER data generator directly on
 * the scm route.
 */
package kd.bos.newdevportal.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DBRoute;
import standin.Store;

/** The data dictionary export task and the table reader it rests on, on data/tables.json. */
class DataDictExportTest {

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/tables.json"));
    }

    /**
     * Runs the task with a null context and hands back its custom data, where url points at the
     * written file.
     */
    private static Map<String, Object> export(String format) {
        DataDictExportTask task = new DataDictExportTask();
        Map<String, Object> params = new HashMap<>();
        params.put("appIds", Arrays.asList("a1", "a2"));
        params.put("exportFormat", format);
        task.execute(null, params);
        return task.getCustomData();
    }

    @Test
    void excelExportHasACatalogueAndOneSheetPerEntityWithItsColumns() throws Exception {
        Map<String, Object> result = export("1");
        String url = (String) result.get("url");
        // The whole result is the failure message, showing what came back in place of a url.
        assertNotNull(url, String.valueOf(result));
        try (InputStream in = Files.newInputStream(Path.of(java.net.URI.create(url))); XSSFWorkbook book = new XSSFWorkbook(in)) {
            // A catalogue sheet plus one sheet per entity, each named as entity name, a dash and
            // entity number.
            List<String> sheets = Arrays.asList("表目录", "销售订单-sal_order", "客户-bd_customer", "凭证-gl_voucher");
            for (String s : sheets) assertNotNull(book.getSheet(s), s);
            Sheet order = book.getSheet("销售订单-sal_order");
            String text = cells(order);
            // The order sheet lists both its main table and its entry table, along with their
            // columns.
            assertTrue(text.contains("t_sal_order") && text.contains("t_sal_orderentry"), text);
            assertTrue(text.contains("fcustomerid") && text.contains("fqty"), text);
            assertTrue(cells(book.getSheet("表目录")).contains("供应链云"));
        }
    }

    @Test
    void htmlExportIsAZipOfIndexCloudAppAndEntityPages() throws Exception {
        // a zone where it is now 15 o'clock: the zip is named with the 24-hour clock
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The offset below makes the local clock read 15. For utcHour 3 it gives 48 % 24 - 12 =
        // -12, and 3 - 12 wraps to 15. For utcHour 20 it gives 31 % 24 - 12 = -5, and 20 - 5 = 15.
        // The +36 keeps the sum positive, and the -12 keeps the offset in -12..+11.
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofHours((15 - utcHour + 36) % 24 - 12)));
        String url;
        try {
            url = (String) export("2").get("url");
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
        assertNotNull(url);
        // Eight date digits, then hour 15 or 16 in case the hour turns during the export, then
        // four more digits.
        assertTrue(url.matches(".*_\\d{8}1[56]\\d{4}\\.zip"), url);
        Map<String, String> files = new HashMap<>();
        // Entry names are read as GBK, while entry contents are decoded as UTF-8 below.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Path.of(java.net.URI.create(url))), java.nio.charset.Charset.forName("GBK"))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Drops everything up to the first slash, so root/sal_files/sal_order.html is
                // keyed as sal_files/sal_order.html; a name with no slash stays whole because
                // indexOf gives -1.
                if (!e.isDirectory()) files.put(e.getName().substring(e.getName().indexOf('/') + 1), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(files.keySet().containsAll(Arrays.asList("index.html", "scm.html", "fi.html", "sal_files/sal_order.html", "gl_files/gl_voucher.html")), files.keySet().toString());
        String order = files.get("sal_files/sal_order.html");
        assertTrue(order.contains("t_sal_orderentry") && order.contains("fqty"));
        // The %Tables% marker must not remain in the entity page.
        assertFalse(order.contains("%Tables%"));
    }

    @Test
    void tableReaderGivesColumnsNamedByTheEntityKeysIndexesAndBaseDataColumns() {
        // The table name goes in upper case; the id comes back as the route, a hash sign and the
        // lower-case name.
        DesignerTable table = TableInfoProvider.create(DBRoute.of("scm")).getTableInfo("T_SAL_ORDER", "sal_order");
        assertEquals("scm#t_sal_order", table.getId());
        Map<String, DesignerColumn> cols = table.getCols().stream().collect(Collectors.toMap(DesignerColumn::getCode, c -> c));
        assertEquals("单据编号", cols.get("fbillno").getName());
        assertTrue(cols.get("fbillno").isNotnull());
        assertEquals(50, cols.get("fbillno").getLength());
        // fcustomerid is a base data column pointing at bd_customer, with default value 0.
        assertTrue(cols.get("fcustomerid").isBase());
        assertEquals("bd_customer", cols.get("fcustomerid").getBaseNumber());
        assertEquals("0", cols.get("fcustomerid").getDefValue());
        // The first constraint refers to fid alone.
        assertEquals(List.of("fid"), table.getConstaints().get(0).getRefCols());
        assertTrue(table.getIdxs().stream().anyMatch(i -> i.getCode().equals("idx_sal_order_billno") && i.getRefCols().equals(List.of("fbillno"))));
        // An unknown table with no entity yields a table with no columns, not an exception.
        DesignerTable missing = TableInfoProvider.create(DBRoute.of("scm")).getTableInfo("t_nothing", null);
        assertTrue(missing.getCols().isEmpty());
    }

    @Test
    void erDataDrawsTheBillTableItsEntryAndTheLinkBetween() {
        JSONObject er = JSON.parseObject(ErDataGenerator.getErdData("e1", "sal_order", "scm", "t_sal_order", null));
        List<String> tables = er.getJSONObject("table").getJSONArray("tables").stream()
                .map(t -> ((JSONObject) t).getString("name")).collect(Collectors.toList());
        // The bill's main table comes first, followed by its entry table.
        assertEquals(List.of("t_sal_order", "t_sal_orderentry"), tables);
        JSONObject link = er.getJSONObject("relationship").getJSONArray("relationships").getJSONObject(0);
        assertEquals("OneN", link.getString("relationshipType"));
        // A one-to-many link whose end side names a single column.
        assertEquals(1, link.getJSONObject("end").getJSONArray("columnIds").size());
        assertTrue(er.getJSONObject("table").getJSONArray("tables").getJSONObject(0).getJSONObject("ui").getBooleanValue("active"));
    }

    /**
     * Joins the text of every cell in the sheet with a '|' after each one, so tests can check
     * substrings.
     */
    private static String cells(Sheet sheet) {
        StringBuilder sb = new StringBuilder();
        sheet.forEach(r -> r.forEach(c -> sb.append(c.toString()).append('|')));
        return sb.toString();
    }
}
