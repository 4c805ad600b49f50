/*
 * Drives the app and page forms and then reads the Store to confirm each change landed. The flows
 * are creating an app from my apps, renaming one from its detail, creating a page through the page
 * guide and deleting a page. Each test loads apppages.json first. byNumber finds a row by its
 * number field, so tests can reach rows whose generated id they cannot know.
 */
package kd.bos.newdevportal.app.my;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** Creating and renaming an app, creating and deleting a page of yours: each goes through to the store. */
class AppAndPageStoreTest {

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/apppages.json"));
    }

    private static DynamicObject byNumber(String entity, String number) {
        // Returns the first match, or null when there is none, which lets assertNull show that a
        // row was not created.
        return Store.get().rows(entity).stream().filter(r -> number.equals(r.getString("number"))).findFirst().orElse(null);
    }

    @Test
    void createAnAppFromMyApps() {
        // a cloud without an industry: the new app gets none
        Store.get().find("bos_devportal_bizcloud", "cloud1").getValues().remove("industry");
        Host host = new Host();
        host.open("myapplist");
        // Focusing cloud1 before the new item makes it the new app's cloud.
        host.step("node:treeviewap=cloud1");
        host.step("item:tbar_main/baritenew");
        host.step("set:number=kdtest_ar");
        host.step("set:db=sys");
        // With number and db set but no name, the save is refused and nothing is stored.
        host.step("op:donothing");
        assertTrue(host.transcript().contains("[bos_devpn_app_layout] error: 请填写应用名称。"));
        assertNull(byNumber("bos_devportal_bizapp", "kdtest_ar"));
        host.step("set:name=应收");
        host.step("op:donothing");
        DynamicObject app = byNumber("bos_devportal_bizapp", "kdtest_ar");
        assertEquals("应收", app.getString("name"));
        assertEquals("cloud1", app.getString("bizcloud.id"));
        // The new app becomes the third card of the list.
        assertEquals(3, host.active().getModel().getEntryRowCount("entryentity"));
        assertEquals("应收", host.active().getModel().getValue("cardname", 2));
    }

    @Test
    void renameAnAppFromItsDetail() {
        Host host = new Host();
        host.open("bos_devn_appdetail?bizappId=app1");
        // Editing opens the app layout form; while db is empty the save is refused and the old
        // name stays.
        host.step("click:btneditapp");
        host.step("set:name=总账新");
        host.step("op:donothing");
        assertTrue(host.transcript().contains("[bos_devpn_app_layout] error: 请选择应用分库。"));
        assertEquals("总账", Store.get().find("bos_devportal_bizapp", "app1").getString("name"));
        host.step("set:db=sys");
        host.step("op:donothing");
        assertEquals("总账新", Store.get().find("bos_devportal_bizapp", "app1").getString("name"));
        // After the save the detail's name label shows the new name.
        assertTrue(host.transcript().contains("[bos_devn_appdetail] text namelabelap = 总账新"));
    }

    @Test
    void createAPageFromThePageList() {
        Host host = new Host();
        host.open("apppagelistplugin?bizappId=app1");
        // The new page is created under unit1, the focused tree node.
        host.step("node:treeviewap=unit1");
        host.step("click:newguide");
        host.step("row:entryentity=0");
        host.step("click:next");
        host.step("set:name=付款单");
        host.step("click:ok");
        // Without a number the guide only gives a tip, whose text is not matched.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[bos_devpn_pubtplnext] tip: ")));
        host.step("set:number=kdtest_payment");
        host.step("click:ok");
        host.step("click:close");
        DynamicObject page = byNumber("bos_formmeta", "kdtest_payment");
        assertEquals("付款单", page.getString("name"));
        assertEquals("app1", page.getString("bizappid"));
        // The page is linked to unit1 in the unit relation entity through its primary key.
        assertNotNull(Store.get().rows("bos_devportal_unitrelform").stream()
                .filter(r -> page.getPkValue().equals(r.get("form")) && "unit1".equals(r.get("bizunit"))).findFirst().orElse(null));
        // The new page shows as the list's first row.
        assertEquals("kdtest_payment", host.active().getModel().getValue("number", 0));
    }

    @Test
    void deleteAPageOfYours() {
        Host host = new Host();
        host.open("apppagelistplugin?bizappId=app1");
        host.step("op:delete");
        // Deleting with no row selected only shows a tip.
        assertTrue(host.transcript().contains("[apppagelistplugin] tip: 请选择一条记录。"));
        host.step("row:treeentryentity=0");
        host.step("op:delete");
        // After OK, page f2 and all its unit links are gone while f1 stays, leaving one row.
        host.step("click:btnok");
        assertNull(Store.get().find("bos_formmeta", "f2"));
        assertTrue(Store.get().rows("bos_devportal_unitrelform").stream().noneMatch(r -> "f2".equals(r.get("form"))));
        assertNotNull(Store.get().find("bos_formmeta", "f1"));
        assertEquals(1, host.active().getModel().getEntryRowCount("treeentryentity"));
    }
}
