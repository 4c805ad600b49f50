/*
 * Drives the app detail, recent pages, original and ecological app lists, app tree list, card list
 * and cloud list screens through a Host. Each test then checks what the screens wrote to the
 * host's transcript, their models and the Store. Every test begins by loading the Store from
 * apppages.json. Screens are opened by form id, with query parameters where needed. They are then
 * stepped with commands such as click, set, node, row and op.
 */
package kd.bos.newdevportal.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** The app detail's page counts, the ecological apps and the cloud list's delete and search. */
class AppScreensTest {

    /**
     * Runs before every test so each one starts from the rows in apppages.json; the relative path
     * resolves against the working directory of the test run.
     */
    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/apppages.json"));
    }

    @Test
    void appDetailCountsThePagesOfTheApp() {
        Host host = new Host();
        host.open("bos_devpn_appdetail?pkId=app1");
        // The form manager label carries the page count in brackets, three for app1 in the seeded
        // data.
        assertTrue(host.transcript().contains("[bos_devpn_appdetail] text formmanager = 页面管理 (3)"));
        // The page list is shown inside a container of the detail, and only the start of the line
        // is matched because the rest may carry more.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[bos_devpn_appdetail] showForm bos_devpn_pagelist (InContainer)")));
        // the top-level units are the cards, each with its name and id; a new unit's form opens on the app
        assertEquals(2, host.active().getModel().getEntryRowCount("bizunitcardlist"));
        assertEquals("凭证处理", host.active().getModel().getValue("bizunitname", 0));
        assertEquals("unit1", host.active().getModel().getValue("id", 0));
        assertEquals("账表", host.active().getModel().getValue("bizunitname", 1));
        host.step("click:addbizunit");
        // The new unit form opens modally and receives the app's id as its bizappid parameter.
        assertTrue(host.transcript().contains("[bos_devpn_appdetail] showForm bos_devp_metadataunit (Modal) params {\"bizappid\":\"app1\"}"));
    }

    @Test
    void anAppWithoutFunctionGroupsOpensItsDetail() {
        Host host = new Host();
        host.open("bos_devpn_appdetail?pkId=app4");
        // app4 has no function groups, yet its detail opens with an empty card list.
        assertEquals(0, host.active().getModel().getEntryRowCount("bizunitcardlist"));
    }

    @Test
    void myRecentPagesShowTheirModifier() {
        // Points page f1's modifier at user 2, so the two rows show different modifier names, dev
        // and guest.
        Store.get().find("bos_formmeta", "f1").set("modifierid", 2);
        Host host = new Host();
        host.open("mydevpagecardplugin");
        kd.bos.dataentity.entity.DynamicObjectCollection rows = host.active().getModel().getEntryEntity("entryentity");
        assertEquals("kdtest_account", rows.get(0).getString("number"));
        assertEquals("dev", rows.get(0).getDynamicObject("modifier").getString("name"));
        assertEquals("guest", rows.get(1).getDynamicObject("modifier").getString("name"));
    }

    @Test
    void originalAppsAreTheMakersAndAnEcologicalAppListsItsPages() {
        Host host = new Host();
        host.open("bos_devpn_applist_origin");
        // Only app4 counts as an original app here, giving one row.
        assertEquals(1, host.active().getModel().getEntryRowCount("entryentity"));
        assertEquals("app4", host.active().getModel().getValue("cardid", 0));
        // Both bizappid and bizappId are passed with pageType 0; the first tree entry row is
        // app3's page other_order.
        host.open("bos_devp_eco_appdetail?bizappid=app3&bizappId=app3&pageType=0");
        assertEquals("other_order", host.active().getModel().getEntryEntity("treeentryentity").get(0).getString("number"));
    }

    @Test
    void appTreeListShowsTheAppsOfTheClickedCloud() {
        Host host = new Host();
        host.open("bizapptreelistplugin");
        // Clicking cloud2 in the tree filters the list to that cloud's apps, two rows out of two.
        host.step("node:treeview=cloud2");
        assertTrue(host.transcript().contains("[bizapptreelistplugin] rows billlistap = 2 of 2"));
        // Picking the first row reports app3 with number other_pur.
        host.step("pick:0");
        assertTrue(host.transcript().contains("[bizapptreelistplugin] selected [row app3 other_pur]"));
    }

    @Test
    void aNewCloudShowsInTheAppTreeAndANewAppNeedsNoRow() {
        Host host = new Host();
        host.open("bizapptreelistplugin");
        kd.bos.form.control.TreeView tree = host.active().getControl("treeview");
        // the tree's toolbar: new cloud; once it is saved and closed, the tree shows it
        ((BizAppTreeListPlugin) host.active().plugins().get(0)).treeToolbarClick(new java.util.EventObject(host.active().getControl("btnnew")));
        host.step("set:number=kdtest_mfg");
        host.step("set:name=制造云");
        host.step("set:type=0");
        // ismodel is set through the model rather than a step, as false.
        host.active().getModel().setValue("ismodel", false);
        host.step("click:btnsave");
        host.step("op:save");
        // The saved cloud is expected under the tree's root node, whose id is -1.
        host.step("return:{\"msg\":\"success\"}");
        assertTrue(tree.findNode("-1").getChildren().stream().anyMatch(n -> "制造云".equals(n.getText())));
        // a new app needs the focused cloud, not a list row
        host.step("node:treeview=cloud1");
        host.step("item:toolbarap/baritenew");
        // The app form opens modally from the tree form with only cloud1 focused and no row
        // picked.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[bizapptreelistplugin] showForm bos_devpn_app_layout (Modal)")));
    }

    @Test
    void cardListShowsTheCardPagesByTheirNamesInTheUsersLanguage() {
        // Inserts straight into the meta database: one CardModel page for app1 and one
        // WidgetFormModel page for app2, each with a zh_CN name and each tied to unit1.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.meta, "insert into t_meta_formdesign (fid, fnumber, fbizappid, fmodeltype) values "
                + "('w1', 'kdtest_salecard', 'app1', 'CardModel'), ('w2', 'kdtest_stockwidget', 'app2', 'WidgetFormModel')");
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.meta, "insert into t_meta_formdesign_l (fpkid, fid, flocaleid, fname) values "
                + "('w1zh', 'w1', 'zh_CN', '销售看板卡片'), ('w2zh', 'w2', 'zh_CN', '库存小部件')");
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.meta, "insert into t_meta_bizunitrelform (fid, fbizappid, fbizunitid, fformid) values "
                + "('r1', 'app1', 'unit1', 'w1'), ('r2', 'app2', 'unit1', 'w2')");
        Host host = new Host();
        host.open("cardlistmanagerplugin");
        // Both the card page and the widget page are listed, and the second row's name comes from
        // the zh_CN locale table.
        assertEquals(2, host.active().getModel().getEntryRowCount("entryentity"));
        assertEquals("库存小部件", host.active().getModel().getEntryEntity("entryentity").get(1).getString("name"));
    }

    @Test
    void ecologicalAppsAreThoseOfOtherDevelopers() {
        Host host = new Host();
        host.open("bos_devpn_applist_ecology");
        // Only app3 is listed as an ecological app, one row.
        assertEquals(1, host.active().getModel().getEntryRowCount("entryentity"));
        assertEquals("app3", host.active().getModel().getValue("cardid", 0));
    }

    @Test
    void cloudListDeletesACloudWithoutAppsOnly() {
        Host host = new Host();
        host.open("cloudlistplugin");
        // Three clouds are seeded; the one in row 1 still has apps, the one in row 2 has none.
        assertEquals(3, host.active().getModel().getEntryRowCount("entryentity"));
        host.step("row:entryentity=1");
        host.step("op:delete");
        // The delete is refused with this message and the cloud stays.
        assertTrue(host.transcript().contains("[cloudlistplugin] message: 当前业务云下存在应用，不允许删除。"));
        host.step("row:entryentity=2");
        host.step("op:delete");
        // Deleting the empty cloud needs a Yes confirmation, after which cloud3 is gone from the
        // Store and the list drops to two rows.
        host.step("confirm:Yes");
        assertEquals(null, Store.get().find("bos_devportal_bizcloud", "cloud3"));
        assertEquals(2, host.active().getModel().getEntryRowCount("entryentity"));
        // Searching 供应链 leaves cloud2 as the first row.
        host.step("search:searchap=供应链");
        assertEquals("cloud2", host.active().getModel().getValue("cloudid", 0));
    }
}
