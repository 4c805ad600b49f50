/*
 * Covers the rule, validator, bill function and model cloud forms and the lists that open them,
 * using the inline JSON in DATA with kdtest as the current developer. openList opens a list as a
 * child of the homeplugin main page, so forms the list opens appear as new tabs of homeplugin.
 * Tests step the active view and then check the transcript through said, or the Store's rows. The
 * last test feeds the model type list's filters through a ListShowParameter.
 */
package kd.bos.newdevportal.domaindefine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.StandInView;
import standin.Store;

/** The rule, validator, bill function and model cloud screens and the lists they are opened from. */
class DomainDefineScreensTest {
    /**
     * Seeds developer kdtest and user 1 with a permission on the app list. It adds two rules, one
     * of kdtest and one of other, two validators of kdtest and the matching rule action types. It
     * also adds an enabled save and a disabled audit operation, one bill function of other and
     * cloud 51.
     */
    private static final String DATA = "{'settings':{'isv':'kdtest'},'currentUser':1,'users':[{'id':1}],"
            + "'permissions':[{'user':1,'entity':'bos_devpn_bizapplist','item':'47150e89000000ac'}],"
            + "'data':{'bos_devp_rule':["
            + "{'id':21,'number':'kdtestclear','name':'清空','desc':'清空字段','type':'formmeta','servicetypes':9,'itemadded':true,'fieldchanged':true,'isv':'kdtest','enable':true},"
            + "{'id':22,'number':'othercard','name':'卡片','type':'formmeta','servicetypes':2,'initialized':true,'isv':'other','enable':true}],"
            + "'bos_devp_validation':["
            + "{'id':31,'number':'kdtestmust','name':'必录','errorlevel':'Error','opblacklist':',ReportFormModel,','isv':'kdtest'},"
            + "{'id':32,'number':'kdtestonly','name':'仅报表','opwhitelist':',ReportFormModel,','opblacklist':',BillFormModel,','isv':'kdtest'}],"
            + "'bos_formruleactiontype':[{'id':'kdtestclear','name':'清空','desc':'清空字段','metatype':'formmeta','servicetypes':9,'supportevents':5},"
            + "{'id':'othercard','name':'卡片','metatype':'formmeta','servicetypes':2,'supportevents':2}],"
            + "'bos_devp_operation':[{'number':'save','name':'保存','enable':true},{'number':'audit','name':'审核','enable':false}],"
            + "'billfunctionplugin':[{'id':41,'number':'other_print','name':'打印','isv':'other'}],"
            + "'bos_devportal_bizcloud':[{'id':51,'number':'fi','name':'财务云'}]}}";

    /**
     * A new host for each test, made in load after the Store is loaded.
     */
    private Host host;

    @BeforeEach
    void load() {
        Store.load(DATA);
        host = new Host();
    }

    private void steps(String... steps) {
        for (String s : steps) host.step(s);
    }

    /**
     * True when any transcript line contains the text, so messages match without their view
     * prefix.
     */
    private boolean said(String text) {
        return host.transcript().stream().anyMatch(l -> l.contains(text));
    }

    /** A list opened in the portal's main page, as the portal opens it. */
    private StandInView openList(String formId) {
        StandInView main = host.open("homeplugin");
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        // The main view is passed as the parent, as the portal does.
        return host.open(p, main);
    }

    @Test
    void ruleListOpensTheRuleInATabAndKeepsOthersRules() {
        openList("ruleslistplugin");
        // Row 1 is othercard of other, so its delete is refused with a tip.
        steps("pick:1", "item:toolbarap/delete");
        assertTrue(said("tip: 包含非当前开发商规则，请确认后重试。"));
        steps("pick:0", "item:toolbarap/view");
        assertTrue(said("[homeplugin] showForm bos_devp_rule (NewTabPage)"));
        assertEquals("kdtestclear", host.active().getModel().getValue("number"));
        // Back on the list, deleting kdtestclear at row 0 leaves one rule.
        steps("focus:ruleslistplugin", "pick:0", "item:toolbarap/delete");
        assertEquals(1, Store.get().rows("bos_devp_rule").size());
    }

    @Test
    void validatorAndBillFunctionListsOpenNewBillsInATab() {
        openList("validalistplugin");
        steps("item:toolbarap/new");
        assertTrue(said("[homeplugin] showForm bos_devp_validation (NewTabPage)"));
        // Deleting the validator at row 0 leaves one.
        steps("focus:validalistplugin", "pick:0", "item:toolbarap/delete");
        assertEquals(1, Store.get().rows("bos_devp_validation").size());
        openList("billfunctionlistplugin");
        steps("item:toolbarap/new");
        assertTrue(said("[homeplugin] showForm billfunctionplugin (NewTabPage)"));
    }

    @Test
    void ruleNeedsATriggerAndARange() {
        // A new rule with no trigger is refused, then with a trigger but no range it is refused
        // again; with both it saves as the third row, owned by kdtest.
        steps("open:bos_devp_rule", "set:number=kdtestcopy", "set:name=复制", "item:toolbarap/save");
        assertTrue(said("error: 触发时机不能为空。"));
        steps("set:add=true", "item:toolbarap/save");
        assertTrue(said("error: 适用范围不能为空。"));
        steps("set:formrule=true", "item:toolbarap/save");
        assertEquals("kdtest", Store.get().rows("bos_devp_rule").get(2).getString("isv"));
    }

    @Test
    void validatorOffersTheEnabledOperationsAndSaves() {
        steps("open:bos_devp_validation", "set:number=kdtestunique", "set:name=唯一", "item:toolbarap/save");
        // Only the enabled operation save is offered, since audit is disabled in the data.
        assertTrue(said("comboItems opwhitelist = [save:保存]"));
        assertEquals(3, Store.get().rows("bos_devp_validation").size());
        steps("set:number=bad-number", "item:toolbarap/save");
        // After the first save succeeded, a number with a hyphen is refused with this tip.
        assertTrue(said("tip: 编码必须以字母和数字开头且由字母、数字或下划线组成。"));
    }

    @Test
    void actionAndValidationListsFollowTheModelType() {
        // For BillFormModel, kdtestclear lists with its events as 创建、值更新 and service types as
        // 表单、列表控件, while othercard is not listed.
        steps("open:rulelistplugin?modeltype=BillFormModel&metatype=formmeta", "rows:entryentity");
        assertTrue(said("number=kdtestclear, name=清空, desc=清空字段, evt=创建、值更新, servicetype=表单、列表控件"));
        assertTrue(!said("number=othercard"));
        // kdtestmust blacklists only ReportFormModel, so it shows; kdtestonly blacklists
        // BillFormModel, so it does not.
        steps("open:validationlistplugin?modeltype=BillFormModel", "rows:entryentity");
        assertTrue(said("number=kdtestmust, name=必录"));
        assertTrue(!said("number=kdtestonly"));
        // Opened without modeltype, the validation list reports an error.
        steps("open:validationlistplugin");
        assertTrue(said("error: 该页面需要传入modeltype。"));
    }

    @Test
    void billFunctionTakesTheDeveloperPrefixAndOthersOpenReadOnly() {
        steps("open:billfunctionplugin");
        // A new function hides lblisv and its number starts as the prefix kdtest_.
        assertTrue(said("[billfunctionplugin] visible [lblisv] = false"));
        assertEquals("kdtest_", host.active().getModel().getValue("number"));
        // A number without the prefix gets it added, while one that already has it is kept as
        // typed.
        steps("set:number=order");
        assertEquals("kdtest_order", host.active().getModel().getValue("number"));
        steps("set:number=kdtest_pay");
        assertEquals("kdtest_pay", host.active().getModel().getValue("number"));
        openList("billfunctionlistplugin");
        // Copying other's function keeps its number but makes kdtest the owner, and saving gives a
        // second row.
        steps("pick:0", "item:toolbarap/copy");
        assertEquals("other_print", host.active().getModel().getValue("number"));
        assertEquals("kdtest", host.active().getModel().getValue("isv"));
        steps("item:toolbarap/save");
        assertEquals(2, Store.get().rows("billfunctionplugin").size());
        // Opening other's function by pk 41 shows it in VIEW status with lblisv visible.
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId("billfunctionplugin");
        p.setPkId(41);
        host.open(p, host.open("homeplugin"));
        assertTrue(said("[billfunctionplugin] billStatus = VIEW"));
        assertTrue(said("[billfunctionplugin] visible [lblisv] = true"));
    }

    @Test
    void modelCloudNeedsAReferenceAndOffersOnlyOtherClouds() {
        // Saving with no reference rows is refused with a tip.
        steps("open:bizmodelcloudplugin", "click:btnsave");
        assertTrue(said("tip: 请录入引用关系。"));
        steps("item:toolbarap/newentry", "set:refcloud=51", "click:refcloud", "click:btnsave");
        // The refcloud F7 is filtered to clouds other than 51 that are not model clouds, and after
        // the save ismodel is true.
        assertTrue(said("f7 filters refcloud = [id not in [51], ismodel = false]"));
        assertEquals(Boolean.TRUE, host.active().getModel().getValue("ismodel"));
    }

    @Test
    void modelTypeListFiltersTheXmlRows() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("domaintypelistplugin");
        // number like %Form% together with name ftlike name#表单 leaves two rows, ids 2 and 4.
        p.getListFilterParameter().getQFilters().add(new QFilter("number", "like", "%Form%"));
        p.getListFilterParameter().getQFilters().add(new QFilter("name", "ftlike", "name#表单"));
        host.open(p, null);
        assertTrue(said("rows 2 of 2"));
        assertTrue(said("row 0: id=2 number=DynamicFormModel name=动态表单模型"));
        assertTrue(said("row 1: id=4 number=MobileFormModel name=移动表单模型"));
        // A filter with > is rejected by a KDException carrying this message.
        p.getListFilterParameter().setFilter(new QFilter("number", ">", "A"));
        assertEquals(">不支持比较符号。", assertThrows(kd.bos.exception.KDException.class, () -> host.open(p, null)).getMessage());
    }
}
