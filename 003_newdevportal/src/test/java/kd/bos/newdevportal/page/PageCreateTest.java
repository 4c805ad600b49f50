/*
 * Walks the page creation forms, namely the entrance, the layout type choice, the public and
 * business template lists and the wizards they open. The tests check the showForm, tip and
 * returnData lines in the Host transcript and the rows written to Store. Most tests run on a small
 * inline data set built before each test. Others reload a JSON file from ../data.
 */
package kd.bos.newdevportal.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandInView;
import standin.Store;

/** The page creation entrance and the layout type choice, as the runner opens them. */
class PageCreateTest {
    /**
     * Rebuilt by load() before each test, so its transcript holds only that test's lines unless a
     * test resets it.
     */
    private Host host;

    @BeforeEach
    void load() {
        // Inline data: one current user, one app a1 and one group u1 that belongs to it.
        Store.load("{'settings':{'domainContextUrl':'http://localhost/ierp/'},'currentUser':1,'users':[{'id':1}],'data':{'bos_devportal_bizapp':[{'id':'a1','name':'应用'}],'bos_devp_metadataunit':[{'id':'u1','bizapp':'a1','name':'分组'}]}}");
        host = new Host();
    }

    /**
     * Counts the transcript lines that contain the text, so an expected count of 1 also shows that
     * a line was not logged twice.
     */
    private long count(String text) {
        return host.transcript().stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void entranceListsTheWaysToCreateAPageAndOpensTheChosenWizard() {
        // The entrance starts in PC mode, as the page cache shows.
        StandInView view = host.open("bos_devpn_entrance?pageType=1&app=a1&fungroup=u1");
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("pc", view.getPageCache().get("pcOrMobile"));
        // Switching to mobile before picking row 2 is what makes the wizard open with pcOrMobile
        // set to mobile.
        host.step("click:mobile");
        host.step("row:entryentity=2");
        assertEquals(1, count("showForm bos_devpn_inheritobj (Modal)"));
        assertEquals(1, count("\"pcOrMobile\":\"mobile\""));
        assertEquals(1, count("\"title\":\"继承页面新建\""));
    }

    @Test
    void layoutTypeNextOpensThePageFormWithTheTypeAndNeedsAType() {
        host.open("bos_devpn_sellayouttype?modelType=BillFormModel&bizAppId=a1&bizUnitId=u1");
        host.step("row:entryentity=0");
        host.step("click:next");
        assertEquals(1, count("showForm bos_devpn_crepage (Modal)"));
        // The chosen row's image path is passed on to the page form.
        assertTrue(host.transcript().stream().anyMatch(l -> l.contains("\"imageUrl\":\"/images/pc/other/pt_bzdj_553_272.png\"")));

        // Resets the store and makes a new host, so the counts below do not see the showForm line
        // logged above.
        load();
        host.open("bos_devpn_sellayouttype?modelType=QueryListModel");
        // No row was chosen, so next only shows a tip and opens nothing.
        host.step("click:next");
        assertEquals(1, count("tip: 请先选择模板类型。"));
        assertEquals(0, count("showForm bos_devpn_crepage"));
    }

    @Test
    void aLayoutIsMadeWithItsNumberAndNameAndNeedsBoth() throws Exception {
        Store.load(java.nio.file.Path.of("../data/layouts.json"));
        host.open("bos_devpn_sellayouttype?bizAppId=app1&bizUnitId=unit1&modelType=layoutpc");
        host.step("row:entryentity=0");
        // The first next opens the page form; the second, on that form with number and name still
        // empty, must give the tip.
        host.step("click:next");
        host.step("click:next");
        assertEquals(1, count("[bos_devpn_crepage] tip: 布局编码、布局名称不能为空。"));
        host.step("set:name=凭证布局");
        host.step("set:number=voucherlay");
        host.step("set:entity=eo1");
        host.step("click:next");
        // The number voucherlay is saved as kdtest_voucherlay, which the lookup below relies on.
        host.step("click:btnok");
        kd.bos.dataentity.entity.DynamicObject layout = Store.get().rows("bos_formmeta").stream()
            .filter(r -> "kdtest_voucherlay".equals(r.getString("number"))).findFirst().orElseThrow();
        assertTrue(Store.get().rows("bos_devportal_unitrelform").stream().anyMatch(r -> layout.getString("id").equals(r.getString("form"))));
        // The new layout's id goes back from the layout type form as formid.
        assertEquals(1, count("[bos_devpn_sellayouttype] returnData: {\"formid\":\"" + layout.getString("id")));
    }

    @Test
    void publicTemplateListsTheTemplatesOfTheChosenKindAndPassesTheChosenOneOn() {
        StandInView view = host.open("bos_devpn_bypublictpl?pageType=0&app=a1&fungroup=u1&pcOrMobile=pc");
        // Seven templates at first; choosing bill in the list box narrows them to three.
        assertEquals(7, view.getModel().getEntryRowCount("entryentity"));
        host.step("listbox:listboxap=bill");
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        host.step("row:entryentity=1");
        host.step("click:next");
        assertEquals(1, count("showForm bos_devpn_pubtplnext (Modal)"));
        assertEquals(1, count("\"modeltype\":\"BillFormModel\""));
        // Row 1 is the bill template bos_billtpl, passed to the next form along with its model
        // type.
        assertEquals(1, count("\"id\":\"bos_billtpl\""));
    }

    @Test
    void byTemplateListsTheCloudsBillTemplatesAndNeedsOneChosen() throws Exception {
        Store.load(java.nio.file.Path.of("../data/packages.json"));
        // A new host replaces the one made in load(), so this transcript starts empty on the
        // reloaded data.
        host = new Host();
        StandInView view = host.open("bos_devpn_bytplnew?app=b1&pageType=1&pcOrMobile=pc&fungroup=n1");
        host.step("listbox:listboxap=bill");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("kdtest_billtpl", view.getModel().getValue("number", 0));
        host.step("click:next");
        // next without a selected row only shows a tip.
        assertEquals(1, count("tip: 请选择一条数据。"));
        host.step("select:entryentity=0");
        host.step("click:next");
        assertEquals(1, count("showForm bos_devpn_creobjbybustpl (Modal)"));
    }

    @Test
    void theMobilePageStepFindsTheChosenEntityItsDesignId() throws Exception {
        Store.load(java.nio.file.Path.of("../data/packages.json"));
        host = new Host();
        host.open("standin_designer");
        // Shows the inherit dialog from the designer with the parent page's details, then confirms
        // an inherited page numbered kdtest_reqinh.
        host.step("show:bos_devp_pageinherit={'modeltype':'BillFormModel','parentName':'采购申请','parentNumber':'kdtest_purreq','bizunitid':'n1','bizAppId':'b1','parentId':'g1'}");
        host.step("set:inhname=申请继承");
        host.step("set:inhnumber=kdtest_reqinh");
        host.step("click:btnok");
        // The mobile page step gets its app through configinfo, a JSON string nested inside the
        // parameters.
        host.step("show:bizpagenewmobileplugin={'configinfo':'{\"bizappid\":\"b1\"}'}");
        host.step("click:metadata");
        // Picks the first entry offered after clicking metadata, then returns it through the
        // toolbar.
        host.step("pick:0");
        host.step("item:toolbarap/returndata");
        // The returned metadataid must equal the id stored for the inherited page's number.
        assertEquals(kd.bos.metadata.dao.MetadataDao.getIdByNumber("kdtest_reqinh", kd.bos.metadata.dao.MetaCategory.Form), host.active().getModel().getValue("metadataid"));
    }

    @Test
    void aPageIsCreatedFromABusinessTemplateInTheChosenGroup() throws Exception {
        Store.load(java.nio.file.Path.of("../data/packages.json"));
        host = new Host();
        host.open("bos_devpn_creobjbybustpl?app=b1&fungroup=n1&templateNumber=kdtest_billtpl&modeltype=BillFormModel");
        host.step("set:number=kdtest_loan");
        host.step("set:name=借款单");
        host.step("click:ok");
        String id = kd.bos.metadata.dao.MetadataDao.getIdByNumber("kdtest_loan", kd.bos.metadata.dao.MetaCategory.Form);
        // The exact returnData string fixes the key order and the app and group taken from the
        // query string.
        assertEquals(1, count("returnData: {\"bizPageId\":\"" + id + "\",\"bizAppId\":\"b1\",\"bizUnitId\":\"n1\"}"));
    }
}
