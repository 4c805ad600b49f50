package kd.bos.newdevportal.entity.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.BillList;
import standin.Host;
import standin.StandInView;
import standin.Store;

/** The table dictionary list: tables by cloud, and the sync that rebuilds the dictionary from the designs. */
class EntityTableDictListTest {

    @Test
    void listsTheTablesOfTheCloudAndSyncRebuildsTheDictionaryFromTheDesigns() throws Exception {
        Store.load(Path.of("../data/tables.json"));
        Host host = new Host();
        StandInView view = host.open("entitytabledictlistplugin");
        BillList list = view.getControl("billlistap");
        assertEquals(3, list.getRows().size());
        host.step("node:treeview=c2");
        assertEquals(1, list.getRows().size());
        assertEquals("t_gl_voucher", list.getRows().get(0).getString("tablename"));

        host.step("item:toolbarap/sync");
        host.step("confirm:Yes");
        // the progress page returns the finished task's result
        assertTrue(host.transcript().contains("[entitytabledictlistplugin] success: 同步完成，共4张数据表。"));
        // the list goes back to the root node and refreshes: all the tables synced
        assertEquals(4, list.getRows().size());
        Set<String> tables = DB.query(DBRoute.meta, "select t1.ftablename from t_meta_tabledict t1 inner join t_meta_tableref t2 on t1.fid = t2.fid", rs -> {
            Set<String> names = new HashSet<>();
            while (rs.next()) names.add(rs.getString(1));
            return names;
        });
        // a base data is a bill: its table is in the dictionary too
        assertTrue(tables.containsAll(Set.of("t_sal_order", "t_sal_orderentry", "t_gl_voucher", "t_bd_customer")), tables.toString());
        // the list shows the dictionary the sync wrote (its rows are t_meta_tabledict's, dated by the sync)
        host.step("node:treeview=c1");
        assertTrue(list.getRows().size() == 3 && list.getRows().get(2).get("createdate") != null, list.getRows().toString());
    }

    @Test
    void aLaterPageOfTheListStartsAtItsOwnRow() throws Exception {
        Store.load(Path.of("../data/tables.json"));
        Host host = new Host();
        StandInView view = host.open("entitytabledictlistplugin");
        BillList list = view.getControl("billlistap");
        // pages of one row: the third page holds the third table, not the second again
        assertEquals(list.getRows().get(2).getPkValue(), list.getListDataProvider().getData(2, 1).get(0).getPkValue());
    }

    @Test
    void exportWritesASheetPerTableOfTheFocusedCloud() throws Exception {
        Store.load(Path.of("../data/tables-pm.json"));
        Host host = new Host();
        host.open("entitytabledictlistplugin");
        host.step("node:treeview=c2");
        host.step("item:toolbarap/export");
        String url = host.transcript().stream().filter(l -> l.startsWith("[entitytabledictlistplugin] openUrl: ")).findFirst().orElseThrow()
                .substring("[entitytabledictlistplugin] openUrl: ".length());
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.net.URL(url).openStream())) {
            assertEquals(1, book.getNumberOfSheets());
            assertEquals("t_ap_payable", book.getSheetName(0));
            assertEquals("fbillno", book.getSheetAt(0).getRow(2).getCell(1).getStringCellValue());
        }
    }
}
