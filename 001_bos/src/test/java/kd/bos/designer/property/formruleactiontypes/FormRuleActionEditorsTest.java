/*
 * Opens each property editor of the form-rule designer through the shared editor support and
 * drives it with host steps: clicks, values, tree nodes, checks, row focus and closes. It then
 * checks the transcript, the model or the returned data. Most tests run with an empty store, while
 * those needing action types, apps or flows load their own rows first. The fields the editors
 * offer, such as hqty, qty, baseqty, billno and remark, come from the support's context.
 */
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
    /**
     * Resets the store to no data before each test; tests needing action types or apps load their
     * own document afterwards, replacing it.
     */
    @BeforeEach
    void data() { Store.load("{}"); }

    @Test
    void formulaIsBuiltFromButtonsAndFieldsAndMustParse() {
        Host host = new Host();
        // Opens the formula editor on the current value hqty bound to item f_hqty.
        StandInView view = open(host, "formulaedit", Map.of("context", context(), "metaType", "formmeta", "itemId", "f_hqty", "value", "hqty"));
        // Trace: hqty, then multiply gives hqty*, then plus gives hqty*+, which OK rejects once as
        // a bad expression.
        host.step("click:multiple");
        host.step("click:plus");
        host.step("click:btnok");
        assertEquals(1, count(host, "tip: 表达式有误:"));
        // Backspace drops the plus to leave hqty*, and choosing the hqty node appends its key,
        // giving hqty*hqty, which parses and is returned with the item id unchanged.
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
        // Clearing the text leaves nothing to parse, so OK shows the empty-expression tip instead
        // of returning.
        host.step("click:clr");
        host.step("click:btnok");
        assertEquals(1, count(host, "tip: 表达式不能为空"));
    }

    @Test
    void fillQuantityPairsQuantitiesOfOneEntityAndReturnsThemOnClose() {
        Host host = new Host();
        // Uses only the first context entry and a saved expression pairing qty with baseqty; the
        // pair list is JSON text nested as a string inside the value's own JSON.
        StandInView view = open(host, "fillqtyplugin", Map.of("context", ((List<?>) context()).get(0), "metaType", "formmeta",
                "value", "{\"Expression\":\"[{\\\"srcQtyField\\\":\\\"qty\\\",\\\"distQtyField\\\":\\\"baseqty\\\"}]\"}"));
        // The source quantity combo lists the three quantity fields with their captions, in the
        // order hqty, qty, baseqty.
        assertEquals(1, count(host, "comboItems srcqty = [hqty:头数量, qty:数量, baseqty:基本数量]"));
        // Closing checks each row. hqty lies on a different entity from qty, so the close fails
        // with the row-1 message kept in the page cache. Then the same field on both sides fails
        // too, and the view stays open.
        host.step("set:distqty=hqty");
        host.step("close");
        assertEquals("在第1行中，原数量和目标数量不在同一个实体上，不能换算。", view.getPageCache().get("closeFailed"));
        host.step("set:distqty=qty");
        host.step("close");
        assertEquals("在第1行中，原数量和目标数量不能相同。", view.getPageCache().get("closeFailed"));
        assertFalse(view.isClosed());
        // Only baseqty passes both checks, so the close returns an Expression holding the single
        // pair.
        host.step("set:distqty=baseqty");
        host.step("close");
        assertEquals("[{\"distQtyField\":\"baseqty\",\"srcQtyField\":\"qty\"}]", ((Map<?, ?>) view.getReturnData()).get("Expression"));
    }

    /**
     * Builds the open parameters shared by the field-action editors: first context entry, service
     * type 2, control type 1, and the given action type id with its saved value.
     */
    private static Map<String, Object> fieldAction(String type, Object value) {
        return Map.of("context", ((List<?>) context()).get(0), "metaType", "formmeta", "serviceTypeId", type, "serviceType", 2,
                "controlType", 1, "value", value);
    }

    @Test
    void fieldActionsListTheCheckedFieldsAndReturnThem() {
        Host host = new Host();
        // The saved Fields list with billno shows in the selected list with entity and field
        // captions; checking remark and removing billno leaves only remark in the output.
        StandInView view = open(host, "basepropsetplugin", fieldAction("LockFieldAction", "{\"Fields\":\"[{\\\"Id\\\":\\\"billno\\\"}]\"}"));
        assertEquals(1, count(host, "items f7selectedlistap = [billno:订单·单据编号(billno)]"));
        host.step("check:treeviewap=remark");
        host.step("remove:f7selectedlistap=billno");
        // The output config is JSON whose Fields entry is itself a JSON array string, so it is
        // parsed twice; each field carries the FieldId type marker.
        String out = ((BasePropSetPlugin) view.plugins().get(0)).getOutConfig();
        assertEquals(List.of(Map.of("_Type_", "FieldId", "Id", "remark")),
                com.alibaba.fastjson.JSON.parseArray(com.alibaba.fastjson.JSON.parseObject(out).getString("Fields"), Map.class));
    }

    @Test
    void displayFormatRowsFollowTheCheckedFields() {
        Host host = new Host();
        // The saved style gives billno a red fore colour, which loads into row 0 of the entry.
        StandInView view = open(host, "setfieldfmtplugin", fieldAction("SetFieldDisplayfmtAction",
                "{\"Fields\":\"[{\\\"Id\\\":\\\"billno\\\"}]\",\"DisplayStyles\":\"[{\\\"Id\\\":\\\"billno\\\",\\\"ForeColor\\\":\\\"#FF0000\\\"}]\"}"));
        assertEquals("#FF0000", view.getModel().getValue("forecolor", 0));
        // Checking hqty adds a second row. Deleting with no row focused only shows the
        // select-a-row tip. After focusing row 0, the billno row goes and hqty moves up to row 0.
        host.step("check:treeviewap=hqty");
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        host.step("click:deleterow");
        assertEquals(1, count(host, "tip: 请选择要删除的字段行。"));
        host.step("row:entryentity=0");
        host.step("click:deleterow");
        assertEquals("hqty", view.getModel().getValue("controlkey", 0));
        // Clear all empties the selection, and the selected-count text drops to zero.
        host.step("click:clearall");
        assertEquals(1, count(host, "text selectedcount = 已选（0）项"));
    }

    @Test
    void displayFormatOffersTheCustomColourOfEverySavedRow() {
        Host host = new Host();
        // With two saved rows with custom colours, the fore colour combo offers both in saved
        // order, each value serving as its own caption.
        open(host, "setfieldfmtplugin", fieldAction("SetFieldDisplayfmtAction", "{\"DisplayStyles\":\"[{\\\"Id\\\":\\\"billno\\\","
                + "\\\"ForeColor\\\":\\\"#123456\\\"},{\\\"Id\\\":\\\"hqty\\\",\\\"ForeColor\\\":\\\"#654321\\\"}]\"}"));
        assertEquals(1, count(host, "comboItems forecolor = [#123456:#123456, #654321:#654321]"));
    }

    @Test
    void displayStyleOffersTheCustomColourOfEverySavedRow() {
        Host host = new Host();
        // Same check as for the display-format editor, here for the background colour of the
        // display-style editor.
        open(host, "displaystylesetplugin", fieldAction("SetFieldDisplayStyleAction", "{\"DisplayStyles\":\"[{\\\"Id\\\":\\\"billno\\\","
                + "\\\"BackgroundColor\\\":\\\"#ABCDEF\\\"},{\\\"Id\\\":\\\"hqty\\\",\\\"BackgroundColor\\\":\\\"#FEDCBA\\\"}]\"}"));
        assertEquals(1, count(host, "comboItems backgroundcolor = [#ABCDEF:#ABCDEF, #FEDCBA:#FEDCBA]"));
    }

    @Test
    void preconditionInsertsFieldKeysTranslatesAndRefusesAnEmptyExpression() {
        Host host = new Host();
        StandInView view = open(host, "ide_preconditiondesign", Map.of("context", context(), "metaType", "formmeta",
                "value", Map.of("RuleDescription", "数量大于2", "RuleCondition", "hqty > 2")));
        // The saved condition hqty > 2 is shown translated, with field keys replaced by captions.
        assertEquals("头数量 > 2", view.getModel().getValue("ftranexpr"));
        // A single space counts as empty, so OK shows the empty-expression tip.
        host.step("set:textareafield= ");
        host.step("click:btnok");
        assertEquals(1, count(host, "tip: 表达式不能为空"));
        host.step("set:textareafield=hqty > 2 and ");
        // The node inserts the key billno at the end of the text and equal appends =. The returned
        // condition keeps the keys, while RuleTransExpr carries the captions.
        host.step("node:treeviewap=billno");
        host.step("click:equal");
        host.step("click:btnok");
        Map<?, ?> r = (Map<?, ?>) view.getReturnData();
        assertEquals("hqty > 2 and billno=", r.get("RuleCondition"));
        assertEquals("头数量 > 2 and 单据编号=", r.get("RuleTransExpr"));
    }

    @Test
    void serviceEditorReturnsTheActionWithTheEmbeddedEditorsCheckedSetting() {
        // Only FormulaAction, whose servicetypes value is 3, is offered for service type 1,
        // labelled by its desc rather than its name; LockCAction, with value 2, is left out.
        Store.load("{'data':{'bos_formruleactiontype':[{'id':'FormulaAction','name':'计算公式','desc':'按公式赋值','metaclass':'FormulaAction',"
                + "'formid':'ide_preconditiondesign','metatype':'formmeta','servicetypes':3,'supportevents':3,'raiseeventtype':1},"
                + "{'id':'LockCAction','name':'锁定','desc':'锁定控件','metatype':'formmeta','servicetypes':2}]}}");
        Host host = new Host();
        StandInView view = open(host, "ide_serviceedit", Map.of("context", context(), "metaType", "formmeta", "serviceType", 1));
        assertEquals(1, count(host, "comboItems servicetype = [FormulaAction:按公式赋值]"));
        // The precondition editor is embedded in the service editor. Its bad text makes the
        // service editor's OK stop, with the tip raised on the embedded page and none on the
        // service editor.
        host.step("focus:ide_preconditiondesign");
        host.step("set:textareafield=hqty*+");
        host.step("focus:ide_serviceedit");
        host.step("click:btnok");
        assertEquals(1, count(host, "[ide_preconditiondesign] tip: 表达式有误:"));
        assertEquals(0, count(host, "[ide_serviceedit] tip:"));
        host.step("focus:ide_preconditiondesign");
        // With a valid formula, OK returns the action id and an Expression whose JSON holds the
        // embedded editor's text.
        host.step("set:textareafield=hqty*3");
        host.step("focus:ide_serviceedit");
        host.step("click:btnok");
        Map<?, ?> r = (Map<?, ?>) view.getReturnData();
        assertEquals("FormulaAction", r.get("Id"));
        assertEquals("hqty*3", com.alibaba.fastjson.JSON.parseObject((String) r.get("Expression")).getString("Expression"));
    }

    @Test
    void formRulesAreListedWithTheirActionsAndANewRuleNeedsItsDescriptions() {
        // The store holds only the one action type the saved rule uses.
        Store.load("{'data':{'bos_formruleactiontype':[{'id':'LockFieldAction','name':'锁定字段','desc':'锁定字段'}]}}");
        // One saved rule with a precondition and a single true action that locks billno.
        List<Map<String, Object>> rules = List.of(Map.of("Id", "r1", "Description", "数量大于2时锁定编号", "PreDescription", "数量>2",
                "PreCondition", "hqty > 2", "Enabled", true, "Seq", 1, "TrueActions", List.of(Map.of("_Type_", "LockFieldAction",
                        "ActionType", "LockFieldAction", "Description", "锁定字段", "RET", 1, "Fields", List.of(Map.of("Id", "billno"))))));
        Host host = new Host();
        StandInView view = open(host, "rulesplugin", Map.of("context", context(), "metaType", "formmeta", "itemId", "e0", "serviceType", 1,
                "value", rules, "propertyName", "Rules"));
        // The first true action's type fills trueruleid of row 0.
        assertEquals("LockFieldAction", view.getModel().getValue("trueruleid", 0));
        // The added row has no descriptions, so OK fails on row 2's rule description. Once both
        // are set, OK returns one entry whose value holds both rules, the new one enabled, tagged
        // with the property name Rules.
        host.step("item:advcontoolbarap/add");
        host.step("click:btnok");
        assertEquals(1, count(host, "tip: 第2行“规则描述”必填"));
        host.step("set:predescription=总是");
        host.step("set:description=新规则");
        host.step("click:btnok");
        Map<?, ?> returned = (Map<?, ?>) ((List<?>) view.getReturnData()).get(0);
        assertEquals(2, ((List<?>) returned.get("value")).size());
        assertEquals(true, ((Map<?, ?>) ((List<?>) returned.get("value")).get(1)).get("Enabled"));
        assertEquals("Rules", returned.get("propertyName"));
    }

    @Test
    void theFlowPickerListsTheFlowsOfTheEntityInTheAppAndTheAppsItInherits() {
        // App A1 inherits A0 through its inherit path. Flows 5001 and 5002 belong to demo_order in
        // those apps, 5003 belongs to another entity, and e0 is the form numbered demo_order.
        Store.load("{'data':{'bos_devportal_bizapp':[{'id':'A1','type':'0','masterid':'','inheritpath':'A0'},{'id':'A0','type':'0','masterid':''}],"
                + "'bos_formmeta':[{'id':'e0','number':'demo_order'}],'bos_kflow':[{'id':5001,'appid':'A1','entitynumber':'demo_order'},"
                + "{'id':5002,'appid':'A0','entitynumber':'demo_order'},{'id':5003,'appid':'A1','entitynumber':'other'}]}}");
        Host host = new Host();
        open(host, "rulesplugin", Map.of("context", context(), "metaType", "formmeta", "itemId", "e0", "serviceType", 1, "bizappid", "A1",
                "value", List.of(), "propertyName", "Rules"));
        host.step("click:kflow_iden");
        // The flow picker's filter therefore keeps only the ids of the entity's flows in A1 and
        // A0.
        assertEquals(1, count(host, "[rulesplugin] f7 filters kflow_iden = [id in [5001, 5002]]"));
    }

    @Test
    void aValidQuantityPairPassesTheActionEditorsCheck() {
        // One quantity-conversion action, with its editor form, offered for service type 1.
        Store.load("{'data':{'bos_formruleactiontype':[{'id':'FillQtyAction','name':'数量换算','desc':'按单位换算','formid':'fillqtyplugin',"
                + "'metatype':'formmeta','servicetypes':1,'supportevents':1}]}}");
        Host host = new Host();
        // The saved value already holds a valid qty-to-baseqty pair, so OK passes the embedded
        // editor's check without any edit and returns the pair.
        StandInView view = open(host, "ide_serviceedit", Map.of("context", ((List<?>) context()).get(0), "metaType", "formmeta", "serviceType", 1,
                "value", Map.of("RuleId", "FillQtyAction", "RuleName", "换算", "RET", "1",
                        "Expression", "{\"Expression\":\"[{\\\"srcQtyField\\\":\\\"qty\\\",\\\"distQtyField\\\":\\\"baseqty\\\"}]\"}")));
        host.step("click:btnok");
        Map<?, ?> r = (Map<?, ?>) view.getReturnData();
        assertEquals("FillQtyAction", r.get("Id"));
        assertEquals("[{\"distQtyField\":\"baseqty\",\"srcQtyField\":\"qty\"}]",
                com.alibaba.fastjson.JSON.parseObject((String) r.get("Expression")).getString("Expression"));
    }
}
