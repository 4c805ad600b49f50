/*
 * Opens portal screens, mostly from the standin_designer host screen or with FormShowParameter
 * custom parameters, then drives their fields and buttons. Results are checked in the transcript,
 * in the active screen's model, and in the Store and metadata tables. Each test starts from
 * data/deploy.json, and some load another data file on top. Screen ids and parameters are passed
 * as JSON text, which fastjson parses with single quotes allowed.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.Store;

/** The portal's app, preview, tenant login and message screens, and the screens that only open here. */
class PortalScreensTest {
    /**
     * Preview parameters for page p1, the sales order kdtest_order.
     */
    private static final String ORDER = "{'formnumber':'kdtest_order','modeltype':'BillFormModel','formid':'p1','formname':'销售订单'}";

    @BeforeEach
    void seed() throws Exception {
        // Resets the Store to the deploy data before every test.
        Store.load(Path.of("data/deploy.json"));
    }

    private static long count(Host host, String text) {
        return host.transcript().stream().filter(l -> l.contains(text)).count();
    }

    /**
     * Opens formId directly with its JSON custom parameters and returns the Host, so the new
     * screen is the one the steps act on.
     */
    private static Host open(String formId, String params) {
        Host host = new Host();
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(JSON.parseObject(params));
        host.open(p, null);
        return host;
    }

    @Test
    void theNewTemplatePageListsThePlatformsBillTemplatesOnItsFirstTab() throws Exception {
        // Loads the template data on top of the deploy data before the screen opens.
        Store.load(Path.of("data/templates.json"));
        Host host = open("bos_devp_newtemppage_p", "{'bizappid':'a1','bizunitid':'u1','modeltype':'BillFormModel','pagetype':'pc'}");
        // The template tree focuses the platform's bill template node when it opens.
        assertEquals(1, count(host, "[bos_devp_newtemppage_p] focusNode tpltree = bos_billtpl"));
        host.step("node:tpltree=kdtest_ordertpl");
        host.step("click:btnnext");
        // After choosing the order template and clicking next, the next screen's title1 field
        // holds the template's name.
        assertEquals("订单模板", host.active().getModel().getValue("title1"));
    }

    @Test
    void aNewAppNeedsItsDatabaseThenIsSavedUnderTheCloud() {
        Host host = new Host();
        host.open("bos_devportal_bizapplist");
        host.step("listitem:bizcustomlistap=addnewapp:{\"bizcloudid\":\"c1\",\"bizcloudnumber\":\"kdtest_cloud\"}");
        host.step("set:number=kdtest_crm");
        host.step("set:name=客户");
        host.step("op:donothing");
        // A save without the app database shows an error on the app layout screen and saves
        // nothing.
        assertEquals(1, count(host, "[bos_devportal_app_layout] error: 请选择应用分库。"));
        host.step("set:db=secd");
        host.step("op:donothing");
        // Once db is set, the app row is found by its number in the Store, and its id is returned
        // to the client.
        DynamicObject app = Store.get().rows("bos_devportal_bizapp").stream().filter(a -> "kdtest_crm".equals(a.getString("number"))).findFirst().orElse(null);
        assertNotNull(app);
        assertEquals(1, count(host, "clientReturnData: {\"bizAppId\":\"" + app.getPkValue() + "\"}"));
    }

    @Test
    void previewShowsThePageFromTheParentAndDebugNeedsASupportedType() {
        Host host = new Host();
        host.open("standin_designer");
        host.step("show:bos_devp_pagepreview=" + ORDER);
        host.step("click:preview");
        // Preview opens the page itself from the parent host screen in a new window.
        assertEquals(1, count(host, "[standin_designer] showForm kdtest_order (NewWindow)"));
        host.step("show:bos_devp_pagepreview=" + ORDER);
        host.step("set:paratype=mobilelist");
        host.step("click:debug");
        // The mobilelist page type is refused for debug.
        assertEquals(1, count(host, "error: 暂不支持mobilelist类型的页面调试。"));
        host.step("set:paratype=form");
        host.step("click:debug");
        // The form type opens a debug URL whose pageId starts the query string.
        assertEquals(1, count(host, "[bos_devp_pagepreview] openUrl: http://localhost:8080/ierp/index.html?pageId="));
    }

    @Test
    void theTenantLoginConfigIsSavedToTheManagementCentreAndReadBack() {
        Host host = new Host();
        host.open("tenantloginconfigplugin");
        host.step("set:welcomemsg=欢迎使用");
        host.step("set:hiddenresetpwd=true");
        // Saving shows the success message; reopening the same form reads both values back into
        // its model.
        host.step("click:save");
        assertEquals(1, count(host, "success: 保存成功"));
        host.step("open:tenantloginconfigplugin");
        assertEquals("欢迎使用", host.active().getModel().getValue("welcomemsg").toString());
        assertEquals(Boolean.TRUE, host.active().getModel().getValue("hiddenresetpwd"));
    }

    @Test
    void theUpdateMessageCountsTheFailedFilesAndShowsTheirDetail() {
        // num 3 with one entry in errormap gives 3 - 1 = 2 successes and 1 failure in the message.
        Host host = open("bizformupdatemsg", "{'num':3,'errormap':{'kdtest_quote.dym':'锁定中'}}");
        assertEquals(1, count(host, "text successmessage = 成功：2个文件，失败：1个文件"));
        host.step("click:showdetail");
        // The detail button passes the same errormap to the error list in a modal.
        assertEquals(1, count(host, "showForm bos_devp_updateerrorlist (Modal) params {\"errormap\":{\"kdtest_quote.dym\":\"锁定中\"}}"));
    }

    @Test
    void thePageScreensOpenOnTheirParameters() {
        // Common parameters: app a1, unit u1, a bill model and a pc page type.
        String unit = "'bizappid':'a1','bizunitid':'u1','modeltype':'BillFormModel','pagetype':'pc'";
        String[][] screens = {
            {"bos_devportal_copypage", "{'bizformid':'p1','pagename':'销售订单','pagenumber':'kdtest_order'," + unit + "}"},
            {"bos_devp_extappextpage", "{'entityid':'p1','extBizAppId':'a2','modelType':'BillFormModel','oriBizPageName':'销售订单','oriBizPageNumber':'kdtest_order','oriBizunitId':'u1','oriFormId':'p1'}"},
            {"bos_devp_fastinheritpage", "{'appid':['a1','a2'],'currentappid':'a1','formid':'p1','name':'销售订单','number':'kdtest_order','unitid':'u1'}"},
            {"bos_devp_pageinherit", "{'modeltype':'BillFormModel','parentName':'销售订单','parentNumber':'kdtest_order','bizunitid':'u1','bizAppId':'a1','parentId':'p1'}"},
            {"bos_devportal_confirmdel", "{'source':'page','type':'page','message':'确认删除？'," + unit + "}"},
            {"bos_devp_newdefaultpage_p", "{" + unit + "}"},
            {"bos_devp_newinheritpage_p", "{" + unit + "}"},
            {"bos_devp_newdefaultlayout", "{" + unit + "}"},
            {"bizpagenewmobileplugin", "{'configinfo':'{\"bizappid\":\"a1\"}'}"},
            {"bos_devp_newtemppage_p", "{'showBlankPage':true," + unit + "}"},
            {"bos_devp_tplmobpagenew", "{" + unit + "}"},
            {"bos_devportal_bizpagelist", "{'bizcloudid':'c1','isneedguide':false," + unit + "}"},
            {"bos_devp_pagelayout", "{'tabledata':'[{\"id\":\"p1\",\"number\":\"kdtest_order\",\"name\":\"销售订单\",\"modeltype\":\"BillFormModel\",\"entityid\":\"p1\"}]'," + unit + "}"},
        };
        // Each screen is shown from a fresh host screen and must log exactly one open line under
        // its own id; the id is the assertion message.
        for (String[] s : screens) {
            Host host = new Host();
            host.open("standin_designer");
            host.step("show:" + s[0] + "=" + s[1]);
            assertEquals(1, count(host, "[" + s[0] + "] open"), s[0]);
        }
    }

    @Test
    void copyingInheritingOrExtendingAPageNeedsItsName() {
        // Each row holds the screen, its parameters, the name field to clear, the button to press
        // and the expected tip.
        String[][] screens = {
            {"bos_devportal_copypage", "{'bizformid':'p1','pagename':'销售订单','pagenumber':'kdtest_order','bizappid':'a1','bizunitid':'u1'}", "copyname", "btnok", "字段“名称”不能为空。"},
            {"bos_devp_pageinherit", "{'modeltype':'BillFormModel','parentName':'销售订单','parentNumber':'kdtest_order','bizunitid':'u1','bizAppId':'a1','parentId':'p1'}", "inhname", "btnok", "字段“名称”不能为空。"},
            {"bos_devp_fastinheritpage", "{'appid':['a1','a2'],'currentappid':'a1','formid':'p1','name':'销售订单','number':'kdtest_order','unitid':'u1'}", "name", "btnok", "字段“名称”不能为空。"},
            {"bos_devp_extappextpage", "{'entityid':'p1','extBizAppId':'a2','modelType':'BillFormModel','oriBizPageName':'销售订单','oriBizPageNumber':'kdtest_order','oriBizunitId':'u1','oriFormId':'p1'}", "extpagename", "confirm", "名称或编码不能为空。"},
        };
        for (String[] s : screens) {
            Host host = new Host();
            host.open("standin_designer");
            host.step("show:" + s[0] + "=" + s[1]);
            // Setting the field to an empty value is what makes the confirm fail.
            host.step("set:" + s[2] + "=");
            host.step("click:" + s[3]);
            assertEquals(1, count(host, "[" + s[0] + "] tip: " + s[4]), s[0]);
        }
    }

    @Test
    void anInheritingPageNeedsItsParentAndACloudItsName() {
        Host host = open("bos_devp_newinheritpage_p", "{'bizappid':'a1','bizunitid':'u1','modeltype':'BillFormModel','pagetype':'pc'}");
        host.step("set:number=kdtest_inh");
        host.step("click:btnok");
        // A number alone is refused until a parent form to inherit is chosen.
        assertEquals(1, count(host, "[bos_devp_newinheritpage_p] tip: 请选择继承的表单。"));

        kd.bos.base.BaseShowParameter cloud = new kd.bos.base.BaseShowParameter();
        cloud.setFormId("bos_devp_bizcloud_layout");
        // The cloud layout opens in add-new status on the same Host, and a save with only a number
        // shows the empty-name tip.
        cloud.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        host.open(cloud, null);
        host.step("set:number=kdtest_mfg");
        host.step("click:btnsave");
        assertEquals(1, host.transcript().stream().filter(l -> l.startsWith("[bos_devp_bizcloud_layout] tip: 名称不能为空。")).count());
    }

    @Test
    void copyingAPageSavesTheCopyInTheApp() {
        Host host = open("bos_devportal_copypage", "{'bizformid':'p1','pagename':'销售订单','pagenumber':'kdtest_order','bizappid':'a1','bizunitid':'u1'}");
        host.step("set:copyname=订单副本");
        host.step("set:copynumber=kdtest_order2");
        host.step("click:btnok");
        // Success is read from the returned JSON, and the copy's number must now resolve to a form
        // id.
        assertEquals(1, count(host, "\"success\":true"));
        assertNotNull(kd.bos.metadata.dao.MetadataDao.getIdByNumber("kdtest_order2", kd.bos.metadata.dao.MetaCategory.Form));
    }

    @Test
    void theMobileBillTemplateMakesAMobilePageOfTheChosenFieldsInTheGroup() throws Exception {
        // The mobile template data supplies app hr1, group hrg1 and the leave bill lv.
        Store.load(Path.of("../data/mobtemplate.json"));
        Host host = new Host();
        host.open("standin_designer");
        // The wizard runs across two screens: next opens the mobile page screen where fields are
        // set, and focus returns to the template screen for OK.
        for (String step : new String[] {"show:bos_devp_tplmobpagenew={'bizappid':'hr1','bizunitid':'hrg1'}", "click:btnnext", "focus:bizpagenewmobileplugin", "set:name=移动请假单", "set:number=leavemob",
                "set:metadata=请假单", "set:metadatanumber=kdwork_leavebill", "set:metadataid=lv",
                "set:billfieldid=[\"lv_applicant\",\"lv_reason\"]", "set:entryfieldid=[\"lv_date\",\"lv_hours\"]", "set:entryentityid=lv_days",
                "focus:bos_devp_tplmobpagenew", "click:btnok"}) {
            host.step(step);
        }
        // The new page is saved with the number leavemob prefixed kdtest_mfg-style as
        // kdwork_leavemob; the transcript is printed if it is missing.
        DynamicObject form = Store.get().rows("bos_formmeta").stream().filter(f -> "kdwork_leavemob".equals(f.getString("number"))).findFirst().orElse(null);
        assertNotNull(form, host.transcript().toString());
        assertEquals(1, count(host, "[bos_devp_tplmobpagenew] returnData: {\"formid\":\"" + form.getPkValue() + "\",\"success\":true"));
        assertEquals("MobileBillFormModel", form.getString("modeltype"));
        assertEquals("hr1", form.getString("bizappid"));
        String design = form.getString("formmeta");
        // The design must hold both chosen header fields and a card entry for lv_days with both
        // chosen entry fields.
        for (String text : new String[] {"\"FieldId\":\"lv_applicant\"", "\"FieldId\":\"lv_reason\"", "\"_Type_\":\"CardEntryAp\"", "\"EntryId\":\"lv_days\"",
                "\"FieldId\":\"lv_date\"", "\"FieldId\":\"lv_hours\""}) {
            assertTrue(design.contains(text), text + " in " + design);
        }
        // A field that was not chosen, lv_billno, must not appear in the design.
        assertEquals(false, design.contains("lv_billno"));
        // Exactly one relation row links the new form to group hrg1.
        assertEquals(1, Store.get().rows("bos_devportal_unitrelform").stream()
                .filter(r -> form.getPkValue().equals(r.getString("form")) && "hrg1".equals(r.getString("bizunit"))).count());
    }
}
