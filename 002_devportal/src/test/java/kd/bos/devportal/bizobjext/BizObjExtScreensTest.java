/*
 * Drives the business object extension screens through Host and checks either the lines Host
 * records in its transcript or the opened view's model. Each test loads its own rows or SQL into
 * Store before creating a Host. The first test covers the model type column of the bill list. The
 * second covers the layout combo and return data of the simulation-test dialog and of
 * confirmplugin. The third covers the extension card list with its search and refresh. The last
 * covers a card's test, publish and delete buttons.
 */
package kd.bos.devportal.bizobjext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** The business object extension screens. */
class BizObjExtScreensTest {

    @Test
    void billListShowsLayoutsAsLayoutInTheModelTypeColumn() {
        // Both rows carry entityid f1, but only f1's own id equals it; f2 (sal_order_lay) points
        // at another form's entity, which is the row the list must render as a layout.
        Store.load("{'data':{'bos_formmeta':[{'id':'f1','number':'sal_order','entityid':'f1','modeltype':'BillFormModel'},"
                + "{'id':'f2','number':'sal_order_lay','entityid':'f1','modeltype':'BillFormModel'}]}}");
        Host host = new Host();
        host.open("billdataformatplugin");
        // The step names the list control, then the columns to render, number and modeltype.
        host.step("list:billlistap=number,modeltype");
        // Row 0 keeps its stored model type, while row 1 shows the layout label even though both
        // rows store BillFormModel.
        assertTrue(host.transcript().contains("[billdataformatplugin] row 0 billlistap = number=sal_order, modeltype=BillFormModel"));
        assertTrue(host.transcript().contains("[billdataformatplugin] row 1 billlistap = number=sal_order_lay, modeltype=布局"));
    }

    @Test
    void simulationConfirmOffersTheLayoutsOfTheModelAndReturnsTheChosenOne() {
        Store.load("{}");
        Host host = new Host();
        // The dialog reads formName, modeltype and formId from custom params; with
        // MobileBillFormModel its combo offers exactly the two mobile layout kinds asserted below.
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("bos_ext_simulation_test");
        p.setCustomParam("formName", "销售订单");
        p.setCustomParam("modeltype", "MobileBillFormModel");
        p.setCustomParam("formId", "f1");
        host.open(p, null);
        assertTrue(host.transcript().contains("[bos_ext_simulation_test] comboItems layouttypecombo = [MobMeta:移动表单, MobListMeta:移动列表]"));
        // OK is clicked without touching the combo, so the returned JSON carries its first item,
        // MobMeta, next to the formId passed in.
        host.step("click:btnok");
        assertTrue(host.transcript().contains(
                "[bos_ext_simulation_test] returnData: {\"formId\":\"f1\",\"btnok\":\"ok\",\"success\":\"success\",\"layouttypecombo\":\"MobMeta\"}"));

        // Opened with no custom params, confirmplugin returns only the btnok and success keys.
        host.open("confirmplugin");
        host.step("click:btnok");
        assertTrue(host.transcript().contains("[confirmplugin] returnData: {\"btnok\":\"ok\",\"success\":\"success\"}"));
    }

    @Test
    void myExtensionsShowACardPerExtensionWithTheButtonsOfItsStatus() {
        // Extension e1 is seeded twice: as SQL rows in the meta tables, including its zh_CN name,
        // and as a bos_bizextmeta row. The two extensions differ in status, 1 and 3, which decides
        // the buttons each card shows.
        Store.load("{'sql':[\"insert into t_meta_bizobj_ext (fid, fbizcloudid, fappid) values ('e1', 'c1', 'app1')\","
                + "\"insert into t_meta_formdesign (fid, fnumber, fentityid, fmasterid, fmodeltype) values ('e1', 'sal_order', 'b1', ' ', 'BillFormModel')\","
                + "\"insert into t_meta_formdesign_l (fpkid, fid, flocaleid, fname) values ('e1zh', 'e1', 'zh_CN', '销售收货单')\"],"
                + "'data':{'bos_devportal_bizcloud':[{'id':'c1','name':'供应链云'}],'bos_devportal_bizapp':[{'id':'app1','name':'销售','bizcloud':'c1'}],"
                + "'bos_bizextmeta':[{'id':'e1','number':'sal_order','modeltype':'BillFormModel','status':1,'bizcloud':{'id':'c1','name':'供应链云'},"
                + "'bizapp':{'id':'app1','name':'销售'},'modifydate':'2026-12-01 10:00:00'},"
                + "{'id':'e2','number':'pur_order','modeltype':'BaseFormModel','status':3,'bizcloud':{'id':'c1','name':'供应链云'},"
                + "'bizapp':{'id':'app1','name':'销售'},'modifydate':'2026-12-02 10:00:00'}]}}");
        Host host = new Host();
        standin.StandInView list = host.open("mybizobjextlist");
        // The cloud/app tree gets a root node keyed 0 that holds 3 nodes in all.
        assertTrue(host.transcript().contains("[mybizobjextlist] addNode treeviewap = 0 全部 (3 nodes)"));
        assertEquals(2, list.getModel().getEntryRowCount("entryentity"));
        // The card's cloud and app names are joined with a slash.
        assertEquals("供应链云/销售", list.getModel().getValue("bizcloudappname", 0));
        // The two statuses give different buttons: row 0 shows the publish icon and row 1 the test
        // button.
        assertTrue(host.transcript().contains("[mybizobjextlist] childVisible row 0 [publishicon] entryentity = true"));
        assertTrue(host.transcript().contains("[mybizobjextlist] childVisible row 1 [testbutton] entryentity = true"));
        // a search without a chosen field looks in numbers and names
        host.step("search:search=收货");
        // Only e1 has a localized name row containing the search text, and neither number contains
        // it, so a single card is left.
        assertEquals(1, list.getModel().getEntryRowCount("entryentity"));
        assertEquals("e1", list.getModel().getValue("cardid", 0));

        standin.StandInView operate = host.open("mybizobjextlistoperateplugin");
        // The entry is emptied first, so the two rows counted after refresh can only come from the
        // reload.
        operate.getModel().deleteEntryData("entryentity");
        host.step("op:refresh");
        assertEquals(2, operate.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void anExtensionCardIsTestedPublishedAndDeletedButNotDeletedOncePublished() throws Exception {
        // The path is resolved against the working directory, so the shared bizext.json one folder
        // up is read.
        Store.load(java.nio.file.Path.of("../data/bizext.json"));
        Host host = new Host();
        host.open("mybizobjextlistoperateplugin");
        host.step("row:entryentity=0");
        host.step("click:testbutton");
        host.step("click:btnok");
        // Row 0 in this data is extension e3; confirming the test dialog opens the preview modally
        // in zh_CN.
        assertTrue(host.transcript().contains("[mybizobjextlistoperateplugin] showForm bos_bizextpreview (Modal) params {\"preview_lang\":\"zh_CN\",\"designer\":\"\",\"id\":\"e3\"}"));
        // Later steps go to the list form again rather than to the preview that is still on top.
        host.step("focus:mybizobjextlistoperateplugin");
        host.step("click:deletebutton");
        host.step("confirm:Yes");
        assertTrue(host.transcript().contains("[mybizobjextlistoperateplugin] success: 删除成功。"));
        // After the confirmed delete, the list holds two cards.
        assertEquals(2, host.active().getModel().getEntryRowCount("entryentity"));

        // The file is reloaded and a new Host created, so the publish path starts from the
        // undeleted data.
        Store.load(java.nio.file.Path.of("../data/bizext.json"));
        host = new Host();
        host.open("mybizobjextlistoperateplugin");
        host.step("row:entryentity=0");
        host.step("click:publishbutton");
        // The reply answers the publish dialog with btnok, which lets the publish go ahead.
        host.step("reply:{\"btnok\":\"ok\"}");
        assertTrue(host.transcript().contains("[mybizobjextlistoperateplugin] success: 发布成功。"));
        host.step("row:entryentity=0");
        host.step("click:deletebutton");
        // Once a card is published, deleting it only produces an error.
        assertTrue(host.transcript().contains("[mybizobjextlistoperateplugin] error: 该业务对象已经发布过，不可删除。"));
    }
}
