/*
 * Opens each property editor form on a Host with the custom parameters the designer would pass. It
 * then steps through node picks, row focus, field edits and button clicks. The tests check the
 * transcript lines the forms emit and the data they return. Each test starts from property.json
 * loaded into the store and a new Host. The transcript keeps growing across the opens in one test.
 * Because last scans from the end, a second open in the same test is checked against its own
 * returnData line.
 */
package kd.bos.designer.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.Store;

/** The property editors open with the designer's parameters and return the edited value to it. */
class PropertyEditorsTest {
    private Host host;

    @BeforeEach
    void seed() throws Exception {
        Store.load(Path.of("../data/property.json"));
        host = new Host();
    }

    /**
     * Parameters are fastjson text, which accepts single quotes, so the test strings need no
     * escaping; the opened view is not returned and is reached through host.active().
     */
    private void open(String formId, String params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(JSON.parseObject(params));
        host.open(p, null);
    }

    private String last(String prefix) {
        List<String> t = host.transcript();
        // Scans backwards so the newest matching line wins; returns null when no line starts with
        // the prefix.
        for (int i = t.size() - 1; i >= 0; i--) if (t.get(i).startsWith(prefix)) return t.get(i);
        return null;
    }

    /** The data the form returned to the designer, compared as JSON. */
    private void assertReturned(String formId, String expectedJson) {
        String line = last("[" + formId + "] returnData: ");
        // The offset skips '[' plus the 14 characters of "] returnData: ": for ide_listfieldid, 15
        // characters long, the JSON starts at index 30. Comparing parsed values makes quote style
        // irrelevant, and a missing line compares as null.
        assertEquals(JSON.parse(expectedJson), line == null ? null : JSON.parse(line.substring(formId.length() + 15)));
    }

    /**
     * Two layers: the first holds the bill list bl on entity PO01 with columns keyed amount and
     * billno; %s sets the _Type_ of the single item in the second layer, so one template serves
     * both the list column and the card row panel tests.
     */
    private static final String LIST_CONTEXT = "[[{'_Type_':'BillListAp','Id':'bl','EntityId':'PO01'},"
            + "{'_Type_':'ListColumnAp','Id':'col1','ParentId':'bl','Key':'amount'},"
            + "{'_Type_':'ListColumnAp','Id':'col2','ParentId':'bl','Key':'billno'}],[{'_Type_':'%s'}]]";

    @Test
    void listFieldIdReturnsTheFieldItsNameAFreeKeyAndItsColumnType() {
        open("ide_listfieldid", "{'itemId':'col1','metaType':'listmeta','propertyName':'ListFieldId','context':"
                + String.format(LIST_CONTEXT, "ListColumnAp") + "}");
        // Checked at a fixed position in the transcript, so any line the form writes earlier on
        // open would shift this assertion.
        assertEquals("[ide_listfieldid] addNode fieldtree = pur_order 采购订单 (10 nodes)", host.transcript().get(1));
        // the root entity is no field: nothing is returned
        host.step("node:fieldtree=pur_order");
        host.step("click:btnok");
        assertEquals(null, last("[ide_listfieldid] returnData"));
        // A double click on a field node confirms at once, with no btnok.
        host.step("dblnode:fieldtree=billno");
        // col2 already uses the key billno, so the free key proposed for col1 is billno1. Name
        // carries the field caption with the field key as alias, and the last item echoes the
        // context's ListColumnAp type.
        assertReturned("ide_listfieldid", "[{'itemId':'col1','metaType':'listmeta','propertyName':'ListFieldId','value':'billno'},"
                + "{'itemId':'col1','metaType':'listmeta','propertyName':'Name','alias':'billno','value':'单据编号'},"
                + "{'itemId':'col1','metaType':'listmeta','propertyName':'Key','alias':'billno','value':'billno1'},"
                + "{'itemId':'col1','metaType':'listmeta','propertyName':'_Type_','value':'ListColumnAp'}]");
        // Returning the value closes the editor.
        assertTrue(host.transcript().contains("[ide_listfieldid] close"));
    }

    @Test
    void listFieldIdFiltersByFieldTypeAndChecksTheChosenFieldsWhenMulti() {
        // Opened from the form designer with an entity instead of a context: only Picture fields
        // remain in the tree, and checkedFields pre-checks photo.
        open("ide_listfieldid", "{'entityId':'PO01','fieldTypes':['Picture'],'isMulti':true,'checkedFields':'photo',"
                + "'isFormDesign':true,'itemId':'f1','propertyName':'SummaryFieldIds'}");
        assertTrue(host.transcript().contains("[ide_listfieldid] addNode fieldtree = pur_order 采购订单 (3 nodes)"));
        assertTrue(host.transcript().contains("[ide_listfieldid] checkNode fieldtree = photo"));
        host.step("checknodes:fieldtree=matimage");
        host.step("click:btnok");
        // In multi mode the checked fields come back wrapped in a SummaryFieldIds object, in the
        // order given then newly checked, and JSON array equality makes that order matter.
        assertReturned("ide_listfieldid", "[{'itemId':'f1','propertyName':'SummaryFieldIds','value':{'_Type_':'SummaryFieldIds',"
                + "'SummaryFieldIds':[{'_Type_':'SummaryFieldId','FieldName':'photo'},{'_Type_':'SummaryFieldId','FieldName':'matimage'}]}}]");
    }

    @Test
    void backgroundImageFieldTakesOnlyPictureFields() {
        open("bkimgfieldidplugin", "{'itemId':'col1','metaType':'listmeta','propertyName':'BKImgFieldId','context':"
                + String.format(LIST_CONTEXT, "CardRowPanelAp") + "}");
        assertTrue(host.transcript().contains("[bkimgfieldidplugin] addNode fieldtree = pur_order 采购订单 (4 nodes)"));
        host.step("click:btnok");
        host.step("node:fieldtree=entryentity");
        host.step("click:btnok");
        // Both btnok clicks fail, first with no node and then with the entry entity node, so the
        // picture tip appears exactly twice.
        assertEquals(2, host.transcript().stream().filter("[bkimgfieldidplugin] tip: 请选择图片字段。"::equals).count());
        host.step("dblnode:fieldtree=matimage");
        // As with the list field editor, a second item echoes the context's type, here
        // CardRowPanelAp.
        assertReturned("bkimgfieldidplugin", "[{'itemId':'col1','metaType':'listmeta','propertyName':'BKImgFieldId','value':'matimage'},"
                + "{'itemId':'col1','metaType':'listmeta','propertyName':'_Type_','value':'CardRowPanelAp'}]");
    }

    @Test
    void backgroundImageFieldOpenedWithAnEntityReturnsThePicture() {
        open("bkimgfieldidplugin", "{'entityId':'PO01','itemId':'col1','propertyName':'BKImgFieldId'}");
        host.step("dblnode:fieldtree=matimage");
        // Without a context the result is a single object, not an array, and it carries neither
        // metaType nor a _Type_ item.
        assertReturned("bkimgfieldidplugin", "{'itemId':'col1','propertyName':'BKImgFieldId','value':'matimage'}");
    }

    @Test
    void backgroundImageFieldTellsWhenTheEntityHasNoPicture() {
        // MA01 in the seeded data has no picture field, so the form only tips.
        open("bkimgfieldidplugin", "{'entityId':'MA01'}");
        assertTrue(host.transcript().contains("[bkimgfieldidplugin] tip: 无图片字段。"));
    }

    @Test
    void comboItemSelectReturnsTheFocusedItemAsFormula() {
        open("comboitemsselectplugin", "{'comboProp':[{'Name':'草稿','Value':'A','ImageKey':'a.png'},{'Name':'已审核','Value':'C'}]}");
        host.step("row:entryentity=1");
        host.step("click:btnok");
        // Row 1 is the second combo item, so its Name and Value become exprTran and expression,
        // and ImageKey is dropped. The return is a JSON string holding a JSON object, hence the
        // escaped quotes and the plain string comparison instead of assertReturned.
        assertEquals("[comboitemsselectplugin] returnData: \"{\\\"exprTran\\\":\\\"已审核\\\",\\\"expression\\\":\\\"C\\\"}\"",
                last("[comboitemsselectplugin] returnData"));
    }

    @Test
    void dateFormulaReturnsTheChosenExampleAndResetRestoresTheGivenOne() {
        open("ide_dateformulasettings", "{'expr':'now()'}");
        // The given expression now() is matched to its example, which becomes the active list
        // item.
        assertTrue(host.transcript().contains("[ide_dateformulasettings] activeItem examplelist = func_currenttime"));
        host.step("listbox:examplelist=func_timestamp");
        host.step("click:btnok");
        // Choosing the timestamp example returns a fixed date-time literal as expr rather than a
        // formula.
        assertReturned("ide_dateformulasettings", "{'expr':'2020-01-01 08:00:00'}");

        open("ide_dateformulasettings", "{'expr':'now()'}");
        host.step("listbox:examplelist=func_yesterday0");
        // reset drops the chosen example, so btnok returns the expression the form was opened
        // with.
        host.step("click:reset");
        host.step("click:btnok");
        assertReturned("ide_dateformulasettings", "{'expr':'now()'}");
    }

    /**
     * One layer: bill PO01 with a user field and a date field in its header, and entry entity PO06
     * holding a date-time field. Fields without a ParentId are captioned under 单据头 in the combos,
     * and fields in the entry under its name.
     */
    private static final String STATUS_CONTEXT = "[[{'_Type_':'BillEntity','Id':'PO01','Key':'pur_order','Name':'采购订单'},"
            + "{'_Type_':'UserField','Id':'PO10','Key':'auditor','Name':'审核人'},"
            + "{'_Type_':'DateField','Id':'PO11','Key':'auditdate','Name':'审核日期'},"
            + "{'_Type_':'EntryEntity','Id':'PO06','Key':'entryentity','Name':'物料明细','ParentId':'PO01'},"
            + "{'_Type_':'DateTimeField','Id':'PO12','Key':'deliverdate','Name':'交货时间','ParentId':'PO06'}]]";

    @Test
    void statusListOffersUserAndDateFieldsAndReturnsTheStatusesWithTheirAlias() {
        open("statuslistplugin", "{'itemId':'bs1','metaType':'entitymeta','propertyName':'StatusItems','context':" + STATUS_CONTEXT + "}");
        // Each combo starts with an empty ':' option. The date combo takes date-time fields too
        // and lists the entry field before the header one.
        assertTrue(host.transcript().contains("[statuslistplugin] comboItems operationerkey = [:, auditor:单据头.审核人]"));
        assertTrue(host.transcript().contains("[statuslistplugin] comboItems operationdatekey = [:, deliverdate:物料明细.交货时间, auditdate:单据头.审核日期]"));
        // As the returned alias shows, the editor opens with three statuses; row 3 is the fourth,
        // filled in here.
        host.step("row:entrystatuscontrol=3");
        host.step("set:statusname=反审核");
        host.step("set:operationerkey=auditor");
        host.step("click:btnok");
        com.alibaba.fastjson.JSONObject returned = ((com.alibaba.fastjson.JSONArray) JSON.parse(
                last("[statuslistplugin] returnData: ").substring(30))).getJSONObject(0);
        assertEquals("创建,审核中,已审核,反审核", returned.getString("alias"));
        assertEquals("StatusItems", returned.getString("propertyName"));
        com.alibaba.fastjson.JSONObject reaudit = returned.getJSONArray("value").getJSONObject(3);
        // The new row gets status key D and a generated Id of 16 characters; choosing an operator
        // sets clearoperationkey as well.
        assertEquals("D", reaudit.getString("statuskey"));
        assertEquals("auditor", reaudit.getString("operationerkey"));
        assertEquals(true, reaudit.getBoolean("clearoperationkey"));
        assertEquals(16, reaudit.getString("Id").length());
    }

    @Test
    void statusListRefusesEmptyAndRepeatedStatuses() {
        // The keys A and a already collide, so the first btnok gives the repeated-value tip: key
        // comparison ignores case. Then a repeated name and an empty name each give their own tip,
        // in that order.
        open("statuslistplugin", "{'value':[{'statuskey':'A','statusname':'创建'},{'statuskey':'a','statusname':'提交'}]}");
        host.step("click:btnok");
        host.step("row:entrystatuscontrol=1");
        host.step("set:statuskey=B");
        host.step("set:statusname=创建");
        host.step("click:btnok");
        host.step("set:statusname=");
        host.step("click:btnok");
        assertEquals(List.of("[statuslistplugin] tip: 状态值重复。", "[statuslistplugin] tip: 状态名称重复。",
                "[statuslistplugin] tip: 状态名称不能为空。"),
                host.transcript().stream().filter(l -> l.contains("tip:")).collect(java.util.stream.Collectors.toList()));
        // Each refused save keeps the form open and returns nothing.
        assertEquals(null, last("[statuslistplugin] returnData"));
    }

    @Test
    void businessControlReturnsTheFlagsWithTheirAliasAndLocksTheInheritedOnes() {
        open("businesscontroleditplugin", "{'itemId':'PO01X','metaType':'entitymeta','propertyName':'BusinessControl',"
                + "'value':{'BillType':true,'BOTP':true}}");
        // the extension's base turns bill type and conversion on; under a special lock they stay on
        for (String key : new String[] {"billtype", "botp"}) {
            // Both flags that the base turns on are disabled in the editor.
            assertTrue(host.transcript().contains("[businesscontroleditplugin] enable [" + key + "] = false"));
        }
        // Workflow is not among the base flags, so it stays editable.
        assertEquals(false, host.transcript().contains("[businesscontroleditplugin] enable [workflow] = false"));
        host.step("set:voucher=true");
        host.step("click:btnok");
        // As for the status list, 39 stops one character early and the JSON text keeps its leading
        // space.
        com.alibaba.fastjson.JSONObject returned = JSON.parseObject(last("[businesscontroleditplugin] returnData: ").substring(39));
        // The alias joins with commas the captions of the flags that are on, including the voucher
        // flag set just before.
        assertEquals("单据类型,单据转换,凭证,轻分析,引入", returned.getString("alias"));
        assertEquals("BusinessControl", returned.getJSONObject("value").getString("_Type_"));
    }

    @Test
    void mustInputConditionStaysWhenTheBaseFieldRequiresItUnderASpecialLock() {
        // With extension PO01X as context, base field PO02 requires the condition and btnok is
        // disabled; for PO03 it is not, so across both opens the disabled line appears once.
        open("mustinputconditionplugin", "{'propertyName':'MustInputCondition','itemId':'PO02','context':[[{'Id':'PO01X'}]]}");
        assertTrue(host.transcript().contains("[mustinputconditionplugin] enable [btnok] = false"));
        open("mustinputconditionplugin", "{'propertyName':'MustInputCondition','itemId':'PO03','context':[[{'Id':'PO01X'}]]}");
        assertEquals(1, host.transcript().stream().filter(l -> l.contains("enable [btnok] = false")).count());
    }

    /**
     * One layer of three operations, which the row steps address by index: 0 save, 1 submit, 2
     * audit.
     */
    private static final String OPERATIONS = "[{'Operations':[{'Id':'op1','Key':'save','Name':'保存'},"
            + "{'Id':'op2','Key':'submit','Name':'提交'},{'Id':'op3','Key':'audit','Name':'审核'}]}]";

    @Test
    void networkControlReturnsTheCheckedOperations() {
        open("multioperationselectplugin", "{'itemId':'PO01','propertyName':'NetworkControl','context':" + OPERATIONS
                + ",'value':[{'Id':'op2'}]}");
        // op2 (submit, row 1) starts checked from value. The result, save and audit, shows that
        // focusing a row flips its check.
        host.step("row:entryentity=2");
        host.step("row:entryentity=1");
        host.step("row:entryentity=0");
        host.step("click:btnok");
        com.alibaba.fastjson.JSONObject returned = JSON.parseObject(last("[multioperationselectplugin] returnData: ").substring(41));
        assertEquals("NetworkControl", returned.getString("propertyName"));
        // The alias order is not asserted, hence the comparison as sets.
        assertEquals(java.util.Set.of("save", "audit"), java.util.Set.copyOf(java.util.Arrays.asList(returned.getString("alias").split(","))));
        assertEquals("NetCtrlOperation", returned.getJSONArray("value").getJSONObject(0).getString("_Type_"));

        open("multioperationselectplugin", "{'itemId':'PO01','context':" + OPERATIONS + "}");
        // colall checks the whole ischeck column, so all three operations come back.
        host.step("colall:entryentity=ischeck");
        host.step("click:btnok");
        assertEquals(3, JSON.parseObject(last("[multioperationselectplugin] returnData: ").substring(41)).getJSONArray("value").size());
    }

    @Test
    void selectableRangeReturnsBothBoundsAndRefusesAnEndBeforeTheStart() {
        open("selectablerangeeditplugin", "{'itemId':'PO11','metaType':'formmeta','propertyName':'SelectableRange',"
                + "'context':[{'_Type_':'DateTimeField','MinDate':'dateAdd(now(), -1)','MaxDate':'2030-12-31 00:00:00'}]}");
        // the given bounds are recognised: yesterday as a common date, the end as a constant
        assertTrue(host.transcript().contains("[selectablerangeeditplugin] visible [startdatecommonpanel] = true"));
        assertTrue(host.transcript().contains("[selectablerangeeditplugin] visible [enddateconstpanel] = true"));
        // The end switches to a formula a week before now, earlier than the start of yesterday, so
        // btnok reports an error.
        host.step("set:enddate=formula");
        host.step("set:enddateformula=dateAdd(now(), -7)");
        host.step("click:btnok");
        assertTrue(host.transcript().contains("[selectablerangeeditplugin] error: 开始日期应早于截止日期"));
        host.step("set:enddateformula=dateAdd(now(), 7)");
        host.step("click:btnok");
        // MinDate and MaxDate come back as separate properties. The SelectableRange value and
        // alias are both the bracketed pair followed by a trailing space.
        assertReturned("selectablerangeeditplugin", "[{'itemId':'PO11','metaType':'formmeta','propertyName':'MinDate','value':'dateAdd(now(), -1)'},"
                + "{'itemId':'PO11','metaType':'formmeta','propertyName':'MaxDate','value':'dateAdd(now(), 7)'},"
                + "{'itemId':'PO11','metaType':'formmeta','propertyName':'SelectableRange',"
                + "'alias':'[ dateAdd(now(), -1) , dateAdd(now(), 7) ] ','value':'[ dateAdd(now(), -1) , dateAdd(now(), 7) ] '}]");
    }

    @Test
    void syncDataQueryListsTheIndexedRowsAndNamesTheIndexWhenItCannotRead() {
        // Both indexed rows are listed; each fdata joins field:value pairs from selectFields, each
        // pair followed by three tabs.
        open("bos_syncdataquery", "{'entityNumber':'pur_order','selectFields':'billno,amount'}");
        kd.bos.dataentity.entity.DynamicObjectCollection rows = host.active().getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("billno:PO-0001\t\t\tamount:1200.5\t\t\t", rows.get(0).get("fdata").toString());
        // Without selectFields the failure is thrown by the open itself as KDBizException, not
        // shown as a tip.
        kd.bos.exception.KDBizException e = org.junit.jupiter.api.Assertions.assertThrows(kd.bos.exception.KDBizException.class,
                () -> open("bos_syncdataquery", "{'entityNumber':'pur_order'}"));
        assertEquals("索引创建失败，请重新设置索引字段并初始化。", e.getMessage());
    }

    @Test
    void fullTextIndexProposesTheEntityKeyFieldsAndPicksTextFieldsFromTheFieldTree() {
        host.open("fulltextindexplugin");
        host.step("button:ffieldname");
        assertTrue(host.transcript().contains("[fulltextindexplugin] message: 请先选择实体对象"));
        standin.StandInView index = host.active();
        // Setting the entity proposes its key fields, number,name for bd_material and billno for
        // pur_order; the later entity replaces the earlier proposal.
        host.step("set:fentitynumber=bd_material");
        assertEquals("number,name", index.getModel().getValue("ffieldname"));
        host.step("set:fentitynumber=pur_order");
        assertEquals("billno", index.getModel().getValue("ffieldname"));
        // The field button opens ide_listfieldid over the index form, and its btnok writes the
        // checked fields back into ffieldname.
        host.step("button:ffieldname");
        // only the text fields of the bill are offered, the current one checked
        assertTrue(host.transcript().contains("[ide_listfieldid] addNode fieldtree = pur_order 采购订单 (2 nodes)"));
        assertTrue(host.transcript().contains("[ide_listfieldid] checkNode fieldtree = billno"));
        // Confirming with the current check unchanged keeps billno.
        host.step("click:btnok");
        assertEquals("billno", index.getModel().getValue("ffieldname"));
    }

    @Test
    void associatedFormReturnsTheChosenFormWithItsMobileKind() {
        open("associatedformplugin", "{'itemId':'ap1','metaType':'formmeta','propertyName':'AssociatedForm'}");
        // The type combo stays hidden until a form is chosen.
        assertTrue(host.transcript().contains("[associatedformplugin] visible [type] = false"));
        host.step("set:formid=MA01");
        // MA01 offers the mobile base and mobile list kinds.
        assertTrue(host.transcript().contains("[associatedformplugin] comboItems type = [mobilebase:移动表单, mobilelist:移动列表]"));
        host.step("set:formid=PO01");
        // PO01 resolves to pur_order_mob of kind mobilebill, and the form's caption becomes the
        // alias.
        host.step("click:btnok");
        assertReturned("associatedformplugin", "{'itemId':'ap1','metaType':'formmeta','propertyName':'AssociatedForm','alias':'采购订单',"
                + "'value':{'formId':'PO01','type':'mobilebill','formNumber':'pur_order_mob'}}");
    }

    @Test
    void operationListDeletesTheFocusedOperationAndReturnsTheRest() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("operationlisteditplugin");
        p.setCustomParams(JSON.parseObject("{'itemId':'PO01','metaType':'entitymeta','propertyName':'Operations','value':["
                + "{'Id':'o1','Key':'save','Name':'保存','OperationType':'save'},{'Id':'o2','Key':'submit','Name':'提交','OperationType':'submit'}]}"));
        // opened by the designer, which hears it close
        p.setCloseCallBack(new kd.bos.form.CloseCallBack("kd.bos.designer.FormDesignerPlugin", "propertyEdit"));
        host.open(p, null);
        host.step("click:btndel");
        // btndel with no focused row only tips.
        assertTrue(host.transcript().contains("[operationlisteditplugin] tip: 请选择要执行的数据。"));
        host.step("row:entryentity=1");
        // With row 1 focused, submit is deleted, so save is left as both the value and the alias.
        host.step("click:btndel");
        host.step("click:btnok");
        assertReturned("operationlisteditplugin", "{'itemId':'PO01','metaType':'entitymeta','propertyName':'Operations','alias':'保存',"
                + "'value':[{'Id':'o1','Key':'save','Name':'保存','OperationType':'save'}]}");
    }

    @Test
    void defaultHiddenFieldsOffersTheCommonFilterColumnsAndReturnsTheCheckedOnes() {
        open("defaulthiddenfieldsplugin", "{'itemId':'fgv','metaType':'listmeta','propertyName':'DefaultHiddenFields','context':["
                + "{'_Type_':'FilterGridViewAp','Id':'fgv','Key':'filtergridview'},"
                + "{'_Type_':'CommonFilterColumnAp','Id':'c1','Key':'c1','ParentId':'fgv','FieldName':'billno','Name':'单据编号'},"
                + "{'_Type_':'CommonFilterColumnAp','Id':'c2','Key':'c2','ParentId':'fgv','FieldName':'supplier','Name':'供应商'}],"
                + "'value':[{'FieldName':'supplier'}]}");
        // Both common filter columns become rows; their order is not fixed, so the billno row is
        // found before checking.
        kd.bos.dataentity.entity.DynamicObjectCollection rows = host.active().getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        int billno = "billno".equals(rows.get(0).getString("FieldName")) ? 0 : 1;
        // Only supplier, named in value, starts checked.
        assertEquals(false, rows.get(billno).getBoolean("Checked"));
        assertEquals(true, rows.get(1 - billno).getBoolean("Checked"));
        host.step("click:btnok");
        // value holds the checked column as a DefaultHiddenField, while the alias is the caption
        // 单据编号 followed by a semicolon.
        assertReturned("defaulthiddenfieldsplugin", "{'itemId':'fgv','metaType':'listmeta','propertyName':'DefaultHiddenFields',"
                + "'alias':'单据编号;','value':[{'_Type_':'DefaultHiddenField','FieldName':'supplier'}]}");
    }

    @Test
    void dropdownItemsNeedKeysUnusedByTheOtherItemsOfTheForm() {
        // The context's second layer lists the form's tabs; tab2 already uses the key print, so
        // row 2 (d2) is refused until its key changes.
        open("tabpageoperationplugin", "{'itemId':'tab1','metaType':'formmeta','propertyName':'DropdownItems',"
                + "'context':[[{'Id':'PO01'}],[{'Id':'tab1','DropdownItems':[]},{'Id':'tab2','DropdownItems':[{'Key':'print'}]}]],"
                + "'value':[{'Id':'d1','Key':'save','Title':'保存','OperationKey':'save'},{'Id':'d2','Key':'print','Title':'打印'}]}");
        host.step("click:btnok");
        assertTrue(host.transcript().contains("[tabpageoperationplugin] tip: 第2行，Key已存在，请修改后再试。"));
        host.step("row:entryentity=1");
        host.step("set:fkey=printpreview");
        host.step("click:btnok");
        // Returned items gain _Type_ DropdownItem, Title comes back as Text, and a missing
        // OperationKey, Visible or Lock comes back as an empty string.
        assertReturned("tabpageoperationplugin", "{'itemId':'tab1','metaType':'formmeta','propertyName':'DropdownItems','value':["
                + "{'_Type_':'DropdownItem','Id':'d1','Key':'save','Text':'保存','OperationKey':'save','Visible':'','Lock':''},"
                + "{'_Type_':'DropdownItem','Id':'d2','Key':'printpreview','Text':'打印','OperationKey':'','Visible':'','Lock':''}]}");
    }
}
