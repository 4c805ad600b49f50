/*
 * Drives the form designer's property plugins through a Host and checks what they hand back. Each
 * test loads a JSON data set into Store before opening views. Each Host keeps a transcript of view
 * actions, and the tests filter it by text to see what was created or returned. The first two
 * tests share the designerhost view opened before each test. The third test reloads data from a
 * file and opens its own views, so it replaces both fields.
 */
package kd.bos.designer.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.designer.ExchangeRateGroupCreateUIElemntListener;
import kd.bos.form.control.FormDesigner;
import standin.Host;
import standin.StandInView;
import standin.Store;

/** What the form designer calls: the mobile form sub-designer and the exchange rate group on a drop. */
class SubDesignerTest {
    /**
     * A new Host is built before every test, so host.transcript() holds only the current test's
     * lines.
     */
    private Host host;
    private StandInView designerView;

    @BeforeEach
    void openDesigner() {
        // Minimal data: settings with an isv of kdtest, and current user 1, who appears in the
        // users list.
        Store.load("{'settings':{'isv':'kdtest'},'currentUser':1,'users':[{'id':1}]}");
        host = new Host();
        designerView = host.open("designerhost");
    }

    @SuppressWarnings("unchecked")
    @Test
    void mobileFormIsLoadedIntoTheSubDesignerAndReturnedUnlessAKeyRepeats() {
        FormDesigner sub = designerView.getControl("subformdesigner");
        MobBillDesignerPlugin plugin = new MobBillDesignerPlugin();
        plugin.setView(designerView);
        // the designer passes [PC form items, entity items] and the bill's mobile form (none yet)
        Object context = JSON.parse("[[{'_Type_':'BillFormAp','Id':'f1','Key':'pur_order','Name':'采购订单'}],"
                + "[{'_Type_':'BillEntity','Id':'PO01','Key':'pur_order'}]]");
        // With no mobile form value (null), loadData builds one from the PC form items and sets
        // the same content on the sub-designer.
        Map<String, Object> content = plugin.loadData(sub, context, "MobMeta", null, "zh_CN");
        assertEquals(sub.getContent(), content);
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) content.get("formmeta")).get("Items");
        // The first item becomes a MobileFormAp that keeps the PC form's key pur_order.
        assertEquals("MobileFormAp", items.get(0).get("_Type_"));
        assertEquals("pur_order", items.get(0).get("Key"));
        // loadData also marks the page as not a PC design, caching isPC as the string false.
        assertEquals("false", designerView.getPageCache().get("isPC"));

        Map<String, Object> params = new HashMap<>(JSON.parseObject("{'itemId':'f1','metaType':'formmeta','propertyName':'MobMeta'}"));
        // The params name the item, the metadata type and the property; the returned map echoes
        // propertyName and carries the mobile form metadata as value.
        Map<String, Object> returned = (Map<String, Object>) plugin.getReturnData(sub, params);
        assertEquals("MobMeta", returned.get("propertyName"));
        assertEquals("pur_order", ((List<Map<String, Object>>) ((Map<String, Object>) returned.get("value")).get("Items")).get(0).get("Key"));

        // items is the list inside the loaded content, so the next getReturnData sees this added
        // field; its key PUR_ORDER differs from pur_order only in case.
        items.add(JSON.parseObject("{'_Type_':'MFieldAp','Id':'x1','Key':'PUR_ORDER'}"));
        // The repeat is found despite the case difference, and getReturnData then returns a
        // message string naming the key instead of a map.
        assertEquals("移动表单中存在重复的标识：PUR_ORDER。", plugin.getReturnData(sub, params));
    }

    @Test
    void droppingAnExchangeRateFieldMakesAGroupHoldingIt() {
        FormDesigner designer = designerView.getControl("formdesigner");
        // The listener reacts to dropped entity items; the plain TextField drop below creates
        // nothing.
        designer.addCreateUIElemntListener(new ExchangeRateGroupCreateUIElemntListener());
        Map<String, Object> container = JSON.parseObject("{'Id':'panel1'}");
        designer.dropEntityItem(JSON.parseObject("{'_Type_':'TextField','Id':'t1','Key':'remark','Name':'备注'}"), container);
        // Zero createUIElement lines, so a text field does not trigger a group.
        assertEquals(0, host.transcript().stream().filter(l -> l.contains("createUIElement")).count());
        designer.dropEntityItem(JSON.parseObject("{'_Type_':'ExchangeRateField','Id':'e1','Key':'exrate','Name':'汇率'}"), container);
        List<String> created = host.transcript().stream().filter(l -> l.contains("createUIElement")).collect(java.util.stream.Collectors.toList());
        // Two elements, in order: first the group in panel1, then the field inside it.
        assertEquals(2, created.size());
        assertTrue(created.get(0).startsWith("[designerhost] createUIElement panel1 formdesigner = "));
        // The group's name is the field name followed by 汇率组, so 汇率 gives 汇率汇率组; its type is
        // FieldsetPanelAp.
        assertTrue(created.get(0).contains("\"Name\":\"汇率汇率组\"") && created.get(0).contains("\"_Type_\":\"FieldsetPanelAp\""));
        // The second element is a FieldAp bound to the dropped field through its Id, e1.
        assertTrue(created.get(1).contains("\"FieldId\":\"e1\"") && created.get(1).contains("\"_Type_\":\"FieldAp\""));
    }

    @SuppressWarnings("unchecked")
    @Test
    void operationSelectReturnsTheFocusedOperationAndTheEntitysOperations() throws Exception {
        // The path is resolved against the working directory, so the data folder must sit next to
        // it.
        Store.load(java.nio.file.Path.of("../data/property.json"));
        host = new Host();
        // the designer's page, of the bill being designed
        designerView = host.open("pur_order");
        // The selector opens as a child of the bill page with the custom params the designer
        // sends: the focused button btn1, and a context whose entity PO01 has save and audit
        // operations.
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("ide_operationselect");
        p.setCustomParams(JSON.parseObject("{'itemId':'btn1','metaType':'formmeta','propertyName':'OperationKey','context':[[{'Id':'PO01',"
                + "'Operations':[{'Id':'o1','Key':'save','Name':'保存','OperationType':'save','PermissionItem':{'ItemId':'p1'}},"
                + "{'Id':'o2','Key':'audit','Name':'审核','OperationType':'audit','PermissionItem':{'ItemId':'p2'}}]}]]}"));
        // On close, control goes back to FormDesignerPlugin under the action name propertyEdit.
        p.setCloseCallBack(new kd.bos.form.CloseCallBack("kd.bos.designer.FormDesignerPlugin", "propertyEdit"));
        host.open(p, designerView);
        // Row 1, counted from 0, is the second operation, audit.
        host.step("row:entryentity=1");
        host.step("click:btnok");
        String line = host.transcript().stream().filter(l -> l.startsWith("[ide_operationselect] returnData: ")).findFirst().orElse(null);
        // 34 is the length of the prefix "[ide_operationselect] returnData: " including its
        // trailing space (21 plus 13), which leaves just the JSON array.
        List<Map<String, Object>> returned = (List<Map<String, Object>>) (List<?>) JSON.parseArray(line.substring(34));
        assertEquals("audit", returned.get(0).get("value"));
        assertEquals("审核", returned.get(0).get("opName"));
        // The permission id comes from the chosen operation's PermissionItem.ItemId.
        assertEquals("p2", returned.get(0).get("opPermissionId"));
        // alias joins the names of all the entity's operations with commas, in their order, not
        // just the chosen one.
        assertEquals("保存,审核", ((Map<String, Object>) returned.get(0).get("operations")).get("alias"));
        // A second entry sets the button's Name property to the chosen operation's name.
        assertEquals(JSON.parseObject("{'itemId':'btn1','metaType':'formmeta','propertyName':'Name','value':'审核'}"), returned.get(1));
    }
}
