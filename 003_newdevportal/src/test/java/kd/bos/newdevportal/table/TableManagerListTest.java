/*
 * Drives the table manager list through the Host. Clicking tree nodes filters the BillList rows.
 * The export toolbar item opens a dialog whose returned choice produces a file that is then
 * opened. Sync fills the table dictionary in the meta database. Each test loads its own JSON data.
 */
package kd.bos.newdevportal.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.list.BillList;
import standin.Host;
import standin.StandInView;
import standin.Store;

/** The table manager: the tables of the clicked node, and the data dictionary export it starts. */
class TableManagerListTest {

    private static long count(Host host, String text) {
        return host.transcript().stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void listsTheTablesOfTheClickedAppAndExportsTheChosenAppsToExcel() throws Exception {
        Store.load(Path.of("../data/tables.json"));
        Host host = new Host();
        StandInView view = host.open("tablemanagerlistplugin");
        BillList list = view.getControl("billlistap");
        // Four tables in all; clicking node a1 narrows them to three.
        assertEquals(4, list.getRows().size());
        host.step("node:treeview=a1");
        assertEquals(3, list.getRows().size());
        assertEquals("t_sal_order", list.getRows().get(1).getString("reftablename"));
        assertEquals("明细", list.getRows().get(1).getString("tabledesc"));

        host.step("item:toolbarap/btnexportpage");
        // Supplies the export dialog's returned data: Excel format and apps a1 and a2.
        host.step("return:{\"exportFormat\":\"1\",\"exportAppIds\":[\"a1\",\"a2\"]}");
        String open = host.transcript().stream().filter(l -> l.startsWith("[tablemanagerlistplugin] openUrl: ")).findFirst().orElseThrow();
        // The openUrl line carries a file URL; the path is cut from "file:" onward.
        Path file = Path.of(java.net.URI.create(open.substring(open.indexOf("file:"))));
        assertTrue(Files.size(file) > 0 && file.toString().endsWith(".xlsx"));
    }

    @Test
    void exportNeedsTheExportPermission() throws Exception {
        // Loads the same data with user 2 as the current user; the replace needs the file's exact
        // spacing, or the data stays on user 1.
        Store.load(Files.readString(Path.of("../data/tables.json")).replace("\"currentUser\": 1", "\"currentUser\": 2"));
        Host host = new Host();
        host.open("tablemanagerlistplugin");
        host.step("item:toolbarap/btnexportpage");
        assertEquals(1, count(host, "error: 没有数据字典的导出权限，请添加权限后操作。"));
        // Without permission the export dialog must not open at all.
        assertEquals(0, count(host, "showForm bos_devp_tableexportnode"));
    }

    @Test
    void syncRecordsEachEntitysTables() throws Exception {
        Store.load(Path.of("../data/tables-hr.json"));
        Host host = new Host();
        BillList list = host.open("tablemanagerlistplugin").getControl("billlistap");
        host.step("item:toolbarap/sync");
        // Reads the dictionary rows straight from the meta route, sorted by table name, as
        // table/main entity pairs.
        String tables = kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select ftablename, fmainentityid from t_meta_tablediction order by ftablename", rs -> {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) sb.append(rs.getString(1)).append('/').append(rs.getString(2)).append(' ');
            return sb.toString().trim();
        });
        // Each table is recorded with its entity: k1 for the leave table and its entry table, k2
        // for the department table.
        assertEquals("t_hr_dept/k2 t_hr_leave/k1 t_hr_leaveentry/k1", tables);
        host.step("node:treeview=h1");
        // After sync, node h1 shows 请假明细 as the description of row 2.
        assertEquals("请假明细", list.getRows().get(2).getString("tabledesc"));
    }
}
