package kd.bos.designer.property.formruleactiontypes;

import static kd.bos.designer.property.EditorTestSupport.context;
import static kd.bos.designer.property.EditorTestSupport.count;
import static kd.bos.designer.property.EditorTestSupport.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandInView;
import standin.Store;

class FormRuleActionEditorsTest {
    @BeforeEach
    void data() { Store.load("{}"); }

    @Test
    void formulaIsBuiltFromButtonsAndFieldsAndMustParse() {
        Host host = new Host();
        StandInView view = open(host, "formulaedit", Map.of("context", context(), "metaType", "formmeta", "itemId", "f_hqty", "value", "hqty"));
        host.step("click:multiple");
        host.step("click:plus");
        host.step("click:btnok");
        assertEquals(1, count(host, "tip: 表达式有误:"));
        host.step("click:backspace");
        host.step("node:treeviewap=hqty");
        host.step("click:btnok");
        assertEquals("hqty*hqty", ((Map<?, ?>) view.getReturnData()).get("value"));
        assertEquals("f_hqty", ((Map<?, ?>) view.getReturnData()).get("itemId"));
    }

    @Test
    void anEmptyFormulaIsRefused() {
        Host host = new Host();
        open(host, "formulaedit", Map.of("context", context(), "metaType", "formmeta"));
        host.step("click:clr");
        host.step("click:btnok");
        assertEquals(1, count(host, "tip: 表达式不能为空"));
    }

    @Test
    void fillQuantityPairsQuantitiesOfOneEntityAndReturnsThemOnClose() {
        Host host = new Host();
        StandInView view = open(host, "fillqtyplugin", Map.of("context", ((List<?>) context()).get(0), "metaType", "formmeta",
                "value", "{\"Expression\":\"[{\\\"srcQtyField\\\":\\\"qty\\\",\\\"distQtyField\\\":\\\"baseqty\\\"}]\"}"));
        assertEquals(1, count(host, "comboItems srcqty = [hqty:头数量, qty:数量, baseqty:基本数量]"));
        host.step("set:distqty=hqty");
        host.step("close");
        assertEquals("在第1行中，原数量和目标数量不在同一个实体上，不能换算。", view.getPageCache().get("closeFailed"));
        host.step("set:distqty=qty");
        host.step("close");
        assertEquals("在第1行中，原数量和目标数量不能相同。", view.getPageCache().get("closeFailed"));
        assertFalse(view.isClosed());
        host.step("set:distqty=baseqty");
        host.step("close");
        assertEquals("[{\"distQtyField\":\"baseqty\",\"srcQtyField\":\"qty\"}]", ((Map<?, ?>) view.getReturnData()).get("Expression"));
    }

    private static Map<String, Object> fieldAction(String type, Object value) {
        return Map.of("context", ((List<?>) context()).get(0), "metaType", "formmeta", "serviceTypeId", type, "serviceType", 2,
                "controlType", 1, "value", value);
    }

    @Test
    void fieldActionsListTheCheckedFieldsAndReturnThem() {
        Host host = new Host();
        StandInView view = open(host, "basepropsetplugin", fieldAction("LockFieldAction", "{\"Fields\":\"[{\\\"Id\\\":\\\"billno\\\"}]\"}"));
        assertEquals(1, count(host, "items f7selectedlistap = [billno:订单·单据编号(billno)]"));
        host.step("check:treeviewap=remark");
        host.step("remove:f7selectedlistap=billno");
        String out = ((BasePropSetPlugin) view.plugins().get(0)).getOutConfig();
        assertEquals(List.of(Map.of("_Type_", "FieldId", "Id", "remark")),
                com.alibaba.fastjson.JSON.parseArray(com.alibaba.fastjson.JSON.parseObject(out).getString("Fields"), Map.class));
    }

    @Test
    void displayFormatRowsFollowTheCheckedFields() {
        Host host = new Host();
        StandInView view = open(host, "setfieldfmtplugin", fieldAction("SetFieldDisplayfmtAction",
                "{\"Fields\":\"[{\\\"Id\\\":\\\"billno\\\"}]\",\"DisplayStyles\":\"[{\\\"Id\\\":\\\"billno\\\",\\\"ForeColor\\\":\\\"#FF0000\\\"}]\"}"));
        assertEquals("#FF0000", view.getModel().getValue("forecolor", 0));
        host.step("check:treeviewap=hqty");
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        host.step("click:deleterow");
        assertEquals(1, count(host, "tip: 请选择要删除的字段行。"));
        host.step("row:entryentity=0");
        host.step("click:deleterow");
        assertEquals("hqty", view.getModel().getValue("controlkey", 0));
        host.step("click:clearall");
        assertEquals(1, count(host, "text selectedcount = 已选（0）项"));
    }
}
