package kd.bos.devportal.bizobjext;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** The business object extension screens. */
class BizObjExtScreensTest {

    @Test
    void billListShowsLayoutsAsLayoutInTheModelTypeColumn() {
        Store.load("{'data':{'bos_formmeta':[{'id':'f1','number':'sal_order','entityid':'f1','modeltype':'BillFormModel'},"
                + "{'id':'f2','number':'sal_order_lay','entityid':'f1','modeltype':'BillFormModel'}]}}");
        Host host = new Host();
        host.open("billdataformatplugin");
        host.step("list:billlistap=number,modeltype");
        assertTrue(host.transcript().contains("[billdataformatplugin] row 0 billlistap = number=sal_order, modeltype=BillFormModel"));
        assertTrue(host.transcript().contains("[billdataformatplugin] row 1 billlistap = number=sal_order_lay, modeltype=布局"));
    }

    @Test
    void simulationConfirmOffersTheLayoutsOfTheModelAndReturnsTheChosenOne() {
        Store.load("{}");
        Host host = new Host();
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("simulationconfirmplugin");
        p.setCustomParam("formName", "销售订单");
        p.setCustomParam("modeltype", "MobileBillFormModel");
        p.setCustomParam("formId", "f1");
        host.open(p, null);
        assertTrue(host.transcript().contains("[simulationconfirmplugin] comboItems layouttypecombo = [MobMeta:移动表单, MobListMeta:移动列表]"));
        host.step("click:btnok");
        assertTrue(host.transcript().contains(
                "[simulationconfirmplugin] returnData: {\"formId\":\"f1\",\"btnok\":\"ok\",\"success\":\"success\",\"layouttypecombo\":\"MobMeta\"}"));

        host.open("confirmplugin");
        host.step("click:btnok");
        assertTrue(host.transcript().contains("[confirmplugin] returnData: {\"btnok\":\"ok\",\"success\":\"success\"}"));
    }
}
