/*
 * Checks the my-app card list, the create-app entrance, the home app cards and the inherit-app
 * form against apps.json, which is loaded before each test. The card list is opened with a
 * targetKey of mine or original, and its rows are then narrowed by setting the cloud on the model.
 * One test loads appcards.json as well, to check that home cards come ordered by the latest change
 * to their pages.
 */
package kd.bos.newdevportal.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import standin.Host;
import standin.Store;

/** My app cards and the create-app entrance. */
class MyAppCardsTest {

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/apps.json"));
    }

    @Test
    void myAppsListTheDeveloperAppsWithPageCountsAndFilterByCloud() {
        Host host = new Host();
        IDataModel model = host.open("myappcardlist?targetKey=mine").getModel();
        // Three apps: the first shows its four pages as 页面：4 and is enabled, the second is not
        // enabled, the third is an extension.
        assertEquals(3, model.getEntryRowCount("entryentity"));
        assertEquals("总账", model.getValue("appname", 0));
        assertEquals("页面：4", model.getValue("forms", 0));
        assertEquals("已启用", model.getValue("deploystatus", 0));
        assertEquals("未启用", model.getValue("deploystatus", 1));
        assertEquals("扩展", model.getValue("type", 2));
        // Setting the cloud field narrows the same model to cloud2's single app, 采购.
        host.step("set:cloud=cloud2");
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals("采购", model.getValue("appname", 0));

        // A fresh host opened with targetKey original lists the two maker apps.
        model = new Host().open("myappcardlist?targetKey=original").getModel();
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals("原厂", model.getValue("type", 0));
    }

    @Test
    void createEntranceNeedsAChoiceThenOpensCreateOrExtend() {
        Host host = new Host();
        host.open("bizappcreateentranceplugin?bizappid=app1");
        host.step("click:btnnext");
        // Clicking next with nothing chosen only shows a tip.
        assertTrue(host.transcript().contains("[bizappcreateentranceplugin] tip: 请选择类型"));
        // Choosing row 1 leads to the extend-app form, with app1 passed on as bizappid.
        host.step("select:entryentity=1");
        host.step("click:btnnext");
        assertTrue(host.transcript().contains(
                "[bizappcreateentranceplugin] showForm bos_devp_extendapp (Modal) params {\"bizappid\":\"app1\"}"));
    }

    @Test
    void homeAppCardsListByKindAndOpenTheAppDetail() {
        Host host = new Host();
        host.open("myappcardplugin");
        // The list box is given two kinds, my and extend; choosing extend and row 0 then opens
        // app3's detail modally.
        assertTrue(host.transcript().contains("[myappcardplugin] addItems listboxap = [my, extend]"));
        host.step("listbox:listboxap=extend");
        host.step("row:entryentity=0");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[myappcardplugin] showForm bos_devn_appdetail (Modal)")
                && l.contains("\"bizappid\":\"app3\"")));
    }

    @Test
    void homeAppCardsPutTheAppWithTheLatestPageChangeFirst() throws Exception {
        // Loads appcards.json after the usual load; the expected card order is wa2, wa3, wa1.
        Store.load(Path.of("../data/appcards.json"));
        IDataModel model = new Host().open("myappcardplugin").getModel();
        assertEquals("wa2", model.getValue("id", 0));
        assertEquals("wa3", model.getValue("id", 1));
        assertEquals("wa1", model.getValue("id", 2));
    }

    @Test
    void inheritAnAppOpensTheExtensionFormOnlyOncePerApp() {
        Host host = new Host();
        host.open("bizappinheritplugin");
        host.step("row:entryentity=1");
        host.step("click:btnok");
        // The first OK opens the bizapp form with apptype EXTEND_APP.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[bizappinheritplugin] showForm bos_devportal_bizapp (Modal)")
                && l.contains("\"apptype\":\"EXTEND_APP\"")));
        // Adds an extension row of type 2 owned by kdtest with the given parentid; after it, the
        // same OK click only shows the once-only tip.
        Store.get().rows("bos_devportal_bizapp").add(Store.get().toObject("bos_devportal_bizapp",
                com.alibaba.fastjson.JSON.parseObject("{'id':'appx','parentid':'0P81P2BMNRN+','type':'2','isv':'kdtest'}")));
        host.step("click:btnok");
        assertTrue(host.transcript().contains("[bizappinheritplugin] tip: 该应用仅可扩展1次。"));
    }
}
