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
}
