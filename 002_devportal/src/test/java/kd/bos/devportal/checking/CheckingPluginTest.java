/*
 * Exercises the metadata checking screen against data/checking.json. setUp reloads that file and
 * opens checkingplugin before each test, so every test starts from the same rows. said matches any
 * transcript line that contains the text. The app check starts with appbt and is answered by a
 * reply naming the check items, the apps and the apps whose metadata failed to load. The system
 * check fills a tree with sysbt, and cleanbt removes the nodes checked in it.
 */
package kd.bos.devportal.checking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.Host;
import standin.StandInView;
import standin.Store;

/** The metadata checking screen on data/checking.json: app integrity with its fix, system garbage with its clean. */
class CheckingPluginTest {
    private Host host;
    private StandInView view;

    @BeforeEach
    void setUp() throws Exception {
        Store.load(Path.of("data/checking.json"));
        host = new Host();
        view = host.open("checkingplugin");
    }

    private boolean said(String line) {
        // A substring match is used because each transcript line starts with the form prefix.
        return host.transcript().stream().anyMatch(l -> l.contains(line));
    }

    @Test
    void appCheckListsTheErrorsAndFixMovesTheFormToTheFreeGroup() {
        // Clicking fixall before any error row is selected gives only a tip.
        host.step("click:fixall");
        assertTrue(said("tip: 请选择修复项"));
        host.step("click:appbt");
        // The reply stands for the dialog's answer: items 1 and 2 on app1 and app2, with no app
        // failing to load.
        host.step("reply:{'items':[1,2],'apps':['app1','app2'],'errorapps':[]}");
        // One repairable error row is listed, and it is for form f2.
        assertEquals(1, view.getModel().getEntryRowCount("uniterrorentry"));
        assertEquals("f2", view.getModel().getValue("uniterror_errorid", 0));
        // the menu whose page is gone is kept for a manual fix
        assertTrue(Store.get().rows("bos_devp_integrityerror").stream()
                .anyMatch(r -> String.valueOf(r.get("descript")).contains("菜单 已删页面 对应的页面 f_lost 不存在。")));
        host.step("select:uniterrorentry=0");
        host.step("click:fixall");
        host.step("confirm:Yes");
        assertEquals("已修复", view.getModel().getValue("uniterror_fixresult", 0));
        // After the repair, relation r2 no longer points at the deleted unit u_gone.
        assertNotEquals("u_gone", Store.get().find("bos_devportal_unitrelform", "r2").getString("bizunit"));
    }

    @Test
    void appsWhoseMetadataFailedToLoadGetOneErrorRowEach() {
        host.step("click:appbt");
        // With both apps listed under errorapps and none under apps, exactly one integrity error
        // row is stored per app.
        host.step("reply:{'items':[1,2],'apps':[],'errorapps':['app1','app2']}");
        assertEquals(2, Store.get().rows("bos_devp_integrityerror").size());
    }

    @Test
    void systemCheckFindsGarbageAndCleanRemovesTheCheckedItems() {
        host.step("click:cleanbt");
        assertTrue(said("tip: 请选择清理项"));
        host.step("click:sysbt");
        // Before cleaning, the garbage tree holds 14 nodes under rootNode.
        assertTrue(said("addNode treeviewap = rootNode 系统垃圾 (14 nodes)"));
        for (String id : new String[] {"k9", "e9", "rt_e1", "rt_f1"}) host.step("check:treeviewap=" + id);
        host.step("click:cleanbt");
        assertTrue(said("tip: 清理成功"));
        assertNull(Store.get().find("ide_pluginscript", "k9"));
        assertNull(Store.get().find("bos_entitymeta", "e9"));
        // Plain SQL over both meta tables confirms the clean removed the database rows too, not
        // just the Store objects; rs.next() is false only when both tables are empty.
        Boolean left = DB.query(DBRoute.meta, "select fid from t_meta_entity union select fid from t_meta_form", (Object[]) null, rs -> rs.next());
        assertFalse(left);
        assertEquals(1, Store.get().rows("bos_devp_recyclebin").size());
        host.step("click:sysrecheckbt");
        // Rechecking after four items were cleaned leaves 5 nodes in the tree.
        assertTrue(said("addNode treeviewap = rootNode 系统垃圾 (5 nodes)"));
    }
}
