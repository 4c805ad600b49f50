/*
 * Tests for the operation-parameter editors: new entry, row status conversion, operation status
 * and open form. Each test opens its plugin with a MetaContext from context() and a saved
 * Parameter. It then checks the combo items and restored values printed in the Host transcript, or
 * the JSONObject returned on OK. Store is emptied before each test.
 */
package kd.bos.designer.property.parameter;

import static kd.bos.designer.property.EditorTestSupport.context;
import static kd.bos.designer.property.EditorTestSupport.count;
import static kd.bos.designer.property.EditorTestSupport.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.StandInView;
import standin.Store;

class ParameterEditorsTest {
    @BeforeEach
    void data() { Store.load("{}"); }

    @Test
    void newEntryOffersTheEntriesAndKeepsTheSavedOne() {
        Host host = new Host();
        StandInView view = open(host, "newentryparaeditplugin", Map.of("MetaContext", context(), "Parameter", Map.of("EntryId", "e1")));
        // The entry combo offers the entries found in the context, here only e1 with its name, and
        // the saved EntryId is selected.
        assertEquals(1, count(host, "comboItems operateparam = [e1:明细]"));
        assertEquals("e1", view.getModel().getValue("operateparam"));
    }

    @Test
    void rowStatusConvertNeedsAStatusAndReturnsTheParameter() {
        Host host = new Host();
        StandInView view = open(host, "rowstatusconvertparaeditplugin",
                Map.of("MetaContext", context(), "Parameter", Map.of("StatusFieldId", "f_close", "Value", "C")));
        // The status-field combo lists both status fields from the context. Choosing f_status
        // reloads the status combo with that field's values, A and B.
        assertEquals(1, count(host, "comboItems statusfieldid = [f_status:单据状态, f_close:关闭状态]"));
        host.step("set:statusfieldid=f_status");
        assertEquals(1, count(host, "comboItems status = [A:暂存, B:已提交]"));
        host.step("set:status=");
        host.step("click:btnok");
        // With the status cleared, OK shows a tip asking for a status value instead of returning.
        assertEquals(1, count(host, "tip: 请设置状态值。"));
        host.step("set:status=B");
        host.step("set:isfullbilloperate=true");
        host.step("click:btnok");
        // The returned keys are lower camel case (statusFieldId, value, fullBillOperate), unlike
        // the capitalised keys of the input Parameter.
        JSONObject p = (JSONObject) view.getReturnData();
        assertEquals("f_status", p.getString("statusFieldId"));
        assertEquals("B", p.getString("value"));
        assertEquals(Boolean.TRUE, p.getBoolean("fullBillOperate"));
    }

    @Test
    void operationParameterFollowsTheStatusFieldAndOffersSaveOperationsForSubmit() {
        Host host = new Host();
        // The designer is opened with the current op (submit) and the form's Ops. The operation
        // editor reads these and offers only the save-type operations as saveop.
        open(host, "standin_designer", Map.of("op", Map.of("OperationType", "submit"),
                "Ops", List.of(Map.of("OperationType", "save", "Key", "save", "Name", "保存"), Map.of("OperationType", "submit", "Key", "submit", "Name", "提交"))));
        host.step("show:operationparaeditplugin={'MetaContext':" + com.alibaba.fastjson.JSON.toJSONString(context())
                + ",'Parameter':{'StatusFieldId':'f_close','Value':'C'}}");
        StandInView view = host.active();
        // The saved value C is restored while the saved status field f_close is still in effect.
        assertEquals("C", view.getModel().getValue("operatestatus"));
        assertEquals(1, count(host, "comboItems saveop = [save:保存]"));
        host.step("set:operatestatusfield=f_status");
        assertEquals(1, count(host, "comboItems operatestatus = [A:暂存, B:已提交]"));
        // Switching the status field reloads the status combo and selects its first value, A.
        assertEquals("A", view.getModel().getValue("operatestatus"));
    }

    @Test
    void openFormShowsTheTargetKeyOnlyForTabContainerAndFrame() {
        Host host = new Host();
        open(host, "openformparaeditplugin", Map.of("MetaContext", context(),
                "Parameter", Map.of("ModelType", "bill", "ShowType", "1", "TargetKey", "tabap")));
        host.step("set:showtype=6");
        // Show type 6 hides targetkey.
        assertEquals("false", lastVisible(host));
        host.step("set:showtype=3");
        // Show type 3 shows it again.
        assertEquals("true", lastVisible(host));
        host.step("set:modeltype=mobilebill");
        // Mobile bill hides it even though the show type is still 3.
        assertEquals("false", lastVisible(host));
        // For mobile bill, the form picker filter accepts both the mobile and the plain bill
        // model.
        assertEquals(1, count(host, "qFilter form = modeltype in [MobileBillFormModel, BillFormModel]"));
    }

    /**
     * Picks the last transcript line that sets targetkey's visibility and returns its final
     * space-separated word. For example, a line ending in "visible [targetkey] true" gives "true".
     * If no such line exists, lines.get(-1) throws IndexOutOfBoundsException.
     */
    private static String lastVisible(Host host) {
        List<String> lines = host.transcript().stream().filter(l -> l.contains("visible [targetkey]")).toList();
        return lines.get(lines.size() - 1).substring(lines.get(lines.size() - 1).lastIndexOf(' ') + 1);
    }
}
