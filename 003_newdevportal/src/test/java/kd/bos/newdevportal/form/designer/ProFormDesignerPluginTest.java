/*
 * Drives the new form designer page through a Host, using scripted steps such as "bar:", "focus:",
 * "item:" and "click:", and checks both the lines the pages write to the transcript and the
 * metadata that the save writes back, read through MetadataDao. Every test except the business
 * rules one enters through open(), which passes the form id and the app id as custom parameters. A
 * step acts on the page that has focus, so a test focuses a sub-page before using its toolbar and
 * then focuses bos_devpn_formdesign again before clicking save.
 */
package kd.bos.newdevportal.form.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import standin.Host;
import standin.StandInView;
import standin.Store;

/** The new form designer (bos_devpn_formdesign) on data/proformdesigner.json: two bills, F2 another developer's. */
class ProFormDesignerPluginTest {
    /**
     * Created anew before every test, after the store is loaded, so each test starts with its own
     * transcript and page stack.
     */
    private Host host;

    @BeforeEach
    void load() throws Exception {
        // The relative path resolves against the working directory, so the tests must run from the
        // module directory.
        Store.load(Path.of("../data/proformdesigner.json"));
        host = new Host();
    }

    /**
     * Returns the view the host opened for the designer; F1 with A1 is the current developer's
     * bill, and F2 with A2 is the other one.
     */
    private StandInView open(String id, String appId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_devpn_formdesign");
        p.setCustomParam("id", id);
        p.setCustomParam("bizappid", appId);
        return host.open(p, null);
    }

    /**
     * Matches a fragment because it uses contains, so a caller can check part of a line such as a
     * URL parameter or a JSON piece.
     */
    private boolean said(String text) {
        return host.transcript().stream().anyMatch(l -> l.contains(text));
    }

    /**
     * Reads the store again on every call, so it returns what the last save wrote; the plug-ins
     * sit on the first entry of the form's Items, the same entry root() returns.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> savedPlugins() {
        Map<String, Object> formMeta = (Map<String, Object>) MetadataDao.loadDesignerMetadata("F1").get("formmeta");
        return (List<Map<String, Object>>) ((List<Map<String, Object>>) formMeta.get("Items")).get(0).get("Plugins");
    }

    @Test
    void aPlugInUnregisteredInItsTabIsGoneFromTheSavedDesign() {
        // The percent-encoded channel_level value is compared as it stands, so the help link must
        // be encoded in exactly this way.
        open("F1", "A1");
        // the licence service refuses: the help link is the one for the unlicensed channel
        assertTrue(said("channel_level=%E9%87%91%E8%9D%B6%E4%BA%91%E8%8B%8D%E7%A9%B9%7C%E8%8B%8D%E7%A9%B9%E7%A4%BE%E5%8C%BA%E7%89%88"));
        assertTrue(said("[bos_devpn_formdesign] clientCommand setCaption [\"销售订单(布局)\"]"));

        // The plug-in tab must be shown and then focused, because the unRegister item belongs to
        // devpn_formplugin and not to the designer itself.
        host.step("bar:proformdesigner=pluginmanage");
        host.step("focus:devpn_formplugin");
        assertEquals(2, host.active().getModel().getEntryRowCount("entryentity"));
        // With no row selected, unRegister only shows a tip and removes nothing, so two plug-ins
        // remain.
        host.step("item:tabap/unRegister");
        assertTrue(said("[devpn_formplugin] tip: 请先选择插件。"));
        // Only after row 0 is selected does unRegister remove a plug-in; the designer then has to
        // regain focus, because save is its own button.
        host.step("row:entryentity=0");
        host.step("item:tabap/unRegister");
        host.step("focus:bos_devpn_formdesign");
        host.step("click:save");

        assertTrue(said("[bos_devpn_formdesign] success: 保存成功。"));
        // One of the two plug-ins is left, and it is OrderPrintPlugin, so the one in row 0 is the
        // one that was removed from the saved design.
        assertEquals(1, savedPlugins().size());
        assertEquals("kdtest.sales.OrderPrintPlugin", savedPlugins().get(0).get("ClassName"));
    }

    @Test
    void theBusinessRulesPageCountsTheEntitysRules() throws Exception {
        // Loads a second data set after the one from the set-up, so this test runs on
        // redesignform.json; the rule count in brackets is 1.
        Store.load(Path.of("../data/redesignform.json"));
        open("F1", "A1");
        host.step("click:openbizrule");
        assertTrue(said("\"longText\":\"采购订单(1)\""));
    }

    @Test
    void switchingToTheListShowsTheListsColumns() {
        open("F1", "A1");
        // Switching to the listmeta tab sets the designer id, narrows the side bar to outline and
        // entitytree, and sends entity data of type billList that includes the billno list column.
        host.step("bar:proformdesigner=listmeta");
        assertTrue(said("[bos_devpn_formdesign] invoke proformdesigner.setProformdesignerDesignerId [\"listmeta\"]"));
        assertTrue(said("[bos_devpn_formdesign] resetSideBar proformdesigner = outline,entitytree"));
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[bos_devpn_formdesign] invoke proformdesigner.refreshEntityData")
                && l.contains("\"Type\":\"billList\"") && l.contains("{\"Id\":\"billno\",\"Name\":\"单据编号\",\"Type\":\"ListColumnAp\"")));
        // the list designer's listener makes a dropped field a column of the list, and refuses a label
        String grid = "{'_Type_':'ListGridViewAp','Id':'grid1','Key':'gridview'}";
        // A ListColumnAp dropped on grid1 is created under grid1 with its key qty.
        host.step("drop:proformdesigner=[{'Type':'ListColumnAp','Id':'qty','Key':'qty','Name':'数量','DataType':'Decimal'}," + grid + "]");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[bos_devpn_formdesign] createUIElement grid1 proformdesigner = {\"_Type_\":\"ListColumnAp\"")
                && l.contains("\"Key\":\"qty\"")));
        // A LabelAp is not a list column, so the listener only shows a tip and creates nothing.
        host.step("drop:proformdesigner=[{'Type':'LabelAp','Id':'l1','Key':'label1','Name':'标签'}," + grid + "]");
        assertTrue(said("[bos_devpn_formdesign] tip: 您添加的字段不能用作为列表的列字段。"));
    }

    @Test
    void anotherDevelopersFormIsNotSaved() {
        // Up to and including the save, the ownership error appears exactly twice in the
        // transcript and no success message appears, so the form from the other developer is never
        // stored.
        open("F2", "A2");
        host.step("click:save");
        assertEquals(2, host.transcript().stream().filter(l -> l.equals("[bos_devpn_formdesign] error: 资源不属于当前开发商，请通过开发平台应用和资源扩展按钮扩展后再进行编辑。")).count());
        assertTrue(!said("保存成功"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void theBatchEditTabsVisibleAndLockedStatusesAreSaved() {
        // The search narrows entryap to the one field that matches, and its vedit and lnew
        // switches are set for that row; after saving, both Visible and Lock of item fa2 read
        // "new".
        open("F1", "A1");
        host.step("bar:proformdesigner=batchedit");
        host.step("focus:devpn_batcheditfield");
        host.step("search:searchap=数量");
        assertEquals(1, host.active().getModel().getEntryRowCount("entryap"));
        host.step("row:entryap=0");
        host.step("set:vedit=false");
        host.step("set:lnew=true");
        host.step("focus:bos_devpn_formdesign");
        host.step("click:save");

        Map<String, Object> formMeta = (Map<String, Object>) MetadataDao.loadDesignerMetadata("F1").get("formmeta");
        Map<String, Object> qty = ((List<Map<String, Object>>) formMeta.get("Items")).stream().filter(i -> "fa2".equals(i.get("Id"))).findFirst().get();
        assertEquals("new", qty.get("Visible"));
        assertEquals("new", qty.get("Lock"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void aRuleDeletedInTheRulesTabIsSavedAndARuleWithoutItsPreconditionStopsTheSave() {
        // A row is deleted and a blank rule is added; the save is refused because the second row
        // has no precondition, and the stored Rules still hold the two rules from before.
        open("F1", "A1");
        host.step("bar:proformdesigner=rulesetting");
        host.step("focus:devpn_formrule");
        host.step("select:entryentity=0");
        host.step("item:ruletoolbar/delete");
        host.step("item:ruletoolbar/add");
        host.step("focus:bos_devpn_formdesign");
        host.step("click:save");
        assertTrue(said("[bos_devpn_formdesign] error: 第2行“前置描述”必填"));
        assertEquals(2, ((List<Object>) root().get("Rules")).size());

        // Deleting the blank row, which is row 1, lets the save through; the single rule stored is
        // r2, so the rule deleted from row 0 is the other one.
        host.step("focus:devpn_formrule");
        host.step("select:entryentity=1");
        host.step("item:ruletoolbar/delete");
        host.step("focus:bos_devpn_formdesign");
        host.step("click:save");
        List<Map<String, Object>> rules = (List<Map<String, Object>>) root().get("Rules");
        assertEquals(1, rules.size());
        assertEquals("r2", rules.get(0).get("Id"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> root() {
        Map<String, Object> formMeta = (Map<String, Object>) MetadataDao.loadDesignerMetadata("F1").get("formmeta");
        return ((List<Map<String, Object>>) formMeta.get("Items")).get(0);
    }

    @Test
    void theRuleDesignersTriggersAreReadFromAndWrittenToTheRuleKindsEvents() {
        // parseRiseEventTypes returns, for each rule kind, the triggers it checks;
        // parseRiseEventValues turns the checked triggers back into a ret value, here 249 for
        // FillQtyAction with both triggers. An entry with no ret throws a RuntimeException with
        // the trigger error message.
        open("F1", "A1");
        // FormulaAction supports field change and load, FillQtyAction only field change
        host.step("call:proformdesigner=parseRiseEventTypes:[{\"type\":\"FormulaAction\",\"ret\":3},{\"type\":\"FillQtyAction\",\"ret\":3}]");
        assertTrue(said("setRiseEventTypes [[{\"ret\":3,\"checked\":[\"FieldChanged\",\"Initialized\"],\"type\":\"FormulaAction\"},"
                + "{\"ret\":3,\"checked\":[\"FieldChanged\"],\"type\":\"FillQtyAction\"}]]"));
        host.step("call:proformdesigner=parseRiseEventValues:[{\"type\":\"FillQtyAction\",\"checked\":[\"FieldChanged\",\"Initialized\"]}]");
        assertTrue(said("\"ret\":249"));
        RuntimeException e = org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class,
                () -> host.step("call:proformdesigner=parseRiseEventTypes:[{\"type\":\"FormulaAction\"}]"));
        assertEquals("规则服务触发时机异常", e.getMessage());
    }

    @Test
    void theBaseInfoPageIsBuiltByThePropertyEditorsOfTheFormsElement() {
        // The baseinfo page has to be shown through "show:" after the tab switch; it lays out the
        // base and advanced property field sets, loads key from the form, and disables key.
        open("F1", "A1");
        host.step("bar:proformdesigner=baseinfo");
        host.step("show:devpn_baseinfo={}");
        assertTrue(said("[devpn_baseinfo] custom controls [{\"id\":\"basefieldset\",\"items\":[{\"id\":\"key\""));
        assertTrue(said("{\"id\":\"advpropfieldset\",\"items\":[{\"id\":\"backcolor\""));
        assertEquals("kdtest_order", host.active().getModel().getValue("key"));
        assertTrue(said("[devpn_baseinfo] enable [key] = false"));
        // a new name on the page reaches the designer's save
        host.step("set:name=销售合同");
        host.step("focus:bos_devpn_formdesign");
        host.step("click:save");
        assertEquals("销售合同", MetadataDao.row("F1").getString("name"));
        // reopened, the tab reads the new name from the form's root item
        host.step("open:bos_devpn_formdesign?id=F1&bizappid=A1");
        host.step("bar:proformdesigner=baseinfo");
        host.step("show:devpn_baseinfo={}");
        assertEquals("销售合同", host.active().getModel().getValue("name"));
    }
}
