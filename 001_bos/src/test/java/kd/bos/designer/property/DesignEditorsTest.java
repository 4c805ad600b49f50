/*
 * Tests the property editors the designer opens for a bill's layout and fields, each on the data
 * in editors.json. Every test opens an editor form through the Host with the custom parameters the
 * designer passes. It drives the editor by scripted steps such as set, click, pick, row and reply.
 * Tips, errors, shown controls and the returned data are then read back from the host's
 * transcript. Many parameter sets carry the first designed form's items, either as JSON strings or
 * inside a context array.
 */
package kd.bos.designer.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import standin.Host;
import standin.Store;

/**
 * The editors of a designed bill's layout and fields (data/editors.json: the purchase order with its header, entry,
 * panels and tab layout; material; clouds, apps and entity objects): each opens with the designer's parameters and
 * returns the edited value to the designer.
 */
class DesignEditorsTest {
    /**
     * A new host for each test, created in seed after the store is loaded.
     */
    private Host host;
    /**
     * The first bos_formmeta record of the data file as raw JSON; its formmeta and entitymeta
     * Items lists feed the editors' parameters.
     */
    private JSONObject order;

    @BeforeEach
    void seed() throws Exception {
        // The same file is loaded into the store and also parsed as plain JSON, so tests can pass
        // its items without going through the store.
        Store.load(Path.of("../data/editors.json"));
        host = new Host();
        JSONObject data = JSON.parseObject(new String(java.nio.file.Files.readAllBytes(Path.of("../data/editors.json")), "UTF-8"));
        order = data.getJSONObject("data").getJSONArray("bos_formmeta").getJSONObject(0);
    }

    /**
     * Takes the custom parameters either as a JSON string, mostly written with single quotes, or
     * as a ready JSONObject; any other type fails the cast.
     */
    private void open(String formId, Object params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params instanceof String ? JSON.parseObject((String) params) : (JSONObject) params);
        host.open(p, null);
    }

    /**
     * Runs the steps in the given order on whichever form the host has active.
     */
    private void steps(String... steps) {
        for (String s : steps) host.step(s);
    }

    /**
     * Searches the transcript from its end, so the newest matching line wins when an editor was
     * opened or confirmed more than once; returns null when no line matches.
     */
    private String last(String prefix) {
        List<String> t = host.transcript();
        for (int i = t.size() - 1; i >= 0; i--) if (t.get(i).startsWith(prefix)) return t.get(i);
        return null;
    }

    /**
     * Parses the payload of the latest returnData line for the form, or returns null when the
     * editor returned nothing. The offset skips the opening bracket, the form id, and the 14
     * characters of the closing bracket and label. For tipssettingplugin, which has 17 characters,
     * the JSON starts at index 32.
     */
    private Object returned(String formId) {
        String line = last("[" + formId + "] returnData: ");
        return line == null ? null : JSON.parse(line.substring(formId.length() + 15));
    }

    /**
     * Matches a whole transcript line exactly, not a prefix.
     */
    private boolean shown(String line) {
        return host.transcript().contains(line);
    }

    /**
     * Returns the live Items list of the given section of the designed form, so a change to it
     * also reaches later parameter sets.
     */
    private JSONArray items(String meta) {
        return order.getJSONObject(meta).getJSONArray("Items");
    }

    /** The designer's parameters with the designed bill's items given directly (as the professional designer does). */
    private JSONObject designed(String itemId, String propertyName) {
        // The items are passed as JSON strings in proFormStr and proEntityStr together with the
        // isproformdesign flag; metaType is formmeta unless a test overrides it.
        JSONObject p = new JSONObject();
        p.put("itemId", itemId);
        p.put("metaType", "formmeta");
        p.put("propertyName", propertyName);
        p.put("isproformdesign", true);
        p.put("proFormStr", items("formmeta").toJSONString());
        p.put("proEntityStr", items("entitymeta").toJSONString());
        return p;
    }

    @Test
    void displayPropsJoinsTheChosenFieldsWithTheConnector() {
        open("displaypropsedit", "{'itemId':'f1','metaType':'entitymeta','propertyName':'DisplayProp','value':'number(name)',"
                + "'context':[{'_Type_':'AssistantField'}]}");
        // The value number(name) is shown with the fields' captions, and the display field combo
        // also offers the long number.
        assertTrue(shown("[displaypropsedit] text tip = 编码(名称)"));
        assertTrue(last("[displaypropsedit] comboItems displayfield").contains("longNumber:长编码"));
        // Choosing the space connector rejoins the same two fields as number name, returned both
        // as DisplayProp and as value in a one-element array.
        steps("set:connector=space", "click:btnok");
        assertEquals(JSON.parse("[{'itemId':'f1','metaType':'entitymeta','propertyName':'DisplayProp','DisplayProp':'number name','value':'number name'}]"),
                returned("displaypropsedit"));
    }

    @Test
    void operationColumnItemsReturnWithTheirPermissionsAndAKeyTwiceIsRefused() {
        open("operationcolitemeditplugin", "{'itemId':'oc1','metaType':'formmeta','propertyName':'OperationColItems',"
                + "'value':[{'id':'i1','operationKey':'view','operationName':'查看'},{'id':'i2','operationKey':'delete','operationName':{'zh_CN':'删除'},'showStyle':1,'visible':false}],"
                + "'context':[{'Operations':[{'Key':'view','OperationType':'view','PermissionItemId':'P_VIEW'},{'Key':'delete','OperationType':'delete','PermissionItemId':'P_DEL'}]}]}");
        // Confirming without changes returns each item with the permission of its key taken from
        // the context's Operations, so delete gets P_DEL. The alias joins the names with a
        // semicolon and a space.
        steps("click:btnok");
        JSONObject value = (JSONObject) returned("operationcolitemeditplugin");
        assertEquals("查看; 删除", value.getString("alias"));
        assertEquals(JSON.parse("{'_Type_':'OperationColItem','id':'i2','operationKey':'delete','operationName':{'zh_CN':'删除'},"
                + "'permissionId':'P_DEL','showStyle':1,'visible':false,'icon':'','fontSize':'','foreColor':''}"), value.getJSONArray("value").get(1));

        // With no operations in context, the second row repeats the key view and is refused by its
        // row number, 2.
        open("operationcolitemeditplugin", "{'context':[{'Operations':[]}],'value':[{'operationKey':'view','operationName':'查看'},{'operationKey':'view','operationName':'再看'}]}");
        steps("click:btnok");
        assertTrue(shown("[operationcolitemeditplugin] tip: 第2行，操作已存在，请勿添加重复的操作。"));
    }

    @Test
    void cardOperationBarReturnsItsItemsInOrderAndChecksTheirKeys() {
        open("cardoperationbarplugin", "{'itemId':'cb1','propertyName':'OperationBarItems','value':[{'Id':'a1','Key':'edit','Name':'编辑','OpKey':'modify'},{'Id':'a2','Key':'del','Name':'删除','OpKey':'delete'}]}");
        // Items come back in their given order, with Seq counted from 1 and the unset Visible,
        // Vector and Lock filled with empty strings.
        steps("click:btnok");
        assertEquals(JSON.parse("{'itemId':'cb1','propertyName':'OperationBarItems','alias':'编辑; 删除','value':["
                + "{'_Type_':'CardOperationBarItem','Id':'a1','Key':'edit','Name':'编辑','OpKey':'modify','Seq':1,'Visible':'','Vector':'','Lock':''},"
                + "{'_Type_':'CardOperationBarItem','Id':'a2','Key':'del','Name':'删除','OpKey':'delete','Seq':2,'Visible':'','Vector':'','Lock':''}]}"), returned("cardoperationbarplugin"));

        open("cardoperationbarplugin", "{'value':[{'Key':'edit','Name':'编辑'},{'Key':'edit','Name':'删除'},{'Key':'x'}]}");
        // On opening with these items, the new-item button is disabled.
        assertTrue(shown("[cardoperationbarplugin] enable [baritem_new] = false"));
        steps("click:btnok");
        // Row 2 repeats the Key edit of row 1, so confirming reports an error naming row 2.
        assertTrue(shown("[cardoperationbarplugin] error: 第2行“标识”已存在，请修改。"));
    }

    @Test
    void tipsNeedContentOrAnExistingForm() {
        open("tipssettingplugin", "{'itemId':'f1','propertyName':'Tips','value':{'Type':'text','Title':'说明','Content':'旧内容'}}");
        // Clearing the content of a text tip is refused.
        steps("set:content=", "click:btnok");
        assertTrue(shown("[tipssettingplugin] tip: 有内容未按要求填写。"));
        steps("set:content=请填写采购数量", "click:btnok");
        // The returned tip adds the hover trigger, no confirmation and a shown icon to the entered
        // fields.
        assertEquals(JSON.parse("{'itemId':'f1','propertyName':'Tips','value':{'_Type_':'Tips','Type':'text','Title':'说明',"
                + "'Content':'请填写采购数量','TriggerType':'hover','IsConfirm':false,'ShowIcon':true}}"), returned("tipssettingplugin"));

        open("tipssettingplugin", "{'propertyName':'Tips'}");
        // Show type 2 needs a form number. Once PO01 is entered, the tip comes back typed bill
        // with the form key pur_order as its Billno.
        steps("set:showtype=2", "click:btnok");
        assertTrue(shown("[tipssettingplugin] tip: 表单号不能为空。"));
        steps("set:billno=PO01", "click:btnok");
        assertEquals("bill", ((JSONObject) returned("tipssettingplugin")).getJSONObject("value").getString("Type"));
        assertEquals("pur_order", ((JSONObject) returned("tipssettingplugin")).getJSONObject("value").getString("Billno"));
    }

    @Test
    void summaryFieldOffersTheHeaderFieldsOfTheTypeAndRefusesOneBoundByAnotherField() {
        // The context's first element names the bill PO01, and the combo then offers its header
        // fields, ending with amount and total.
        JSONObject p = designed("PO10", "SummaryToField");
        p.put("context", JSON.parse("[[{'Id':'PO01'}]]"));
        open("selectsummaryfieldplugin", p);
        assertTrue(last("[selectsummaryfieldplugin] comboItems amountcombo").endsWith(":金额(amount), {\"fid\":\"PO04\",\"fname\":\"合计\",\"fkey\":\"total\"}:合计(total)]"));
        steps("click:btnok");
        // Confirming with nothing chosen is refused.
        assertTrue(shown("[selectsummaryfieldplugin] tip: 请选择要执行的数据。"));
        steps("set:amountcombo={\"fid\":\"PO05\",\"fkey\":\"totalqty\",\"fname\":\"总数量\"}", "click:btnok");
        // totalqty is already the summary target of the field qty, so it is refused and its
        // binding field is named.
        assertTrue(shown("[selectsummaryfieldplugin] tip: 总数量(totalqty)已被数量(qty)绑定映射。"));
        steps("set:amountcombo={\"fid\":\"PO03\",\"fkey\":\"amount\",\"fname\":\"金额\"}", "click:btnok");
        // The chosen amount comes back with its id, key and name, the alias 金额(合计) and a SumType
        // of 1.
        assertEquals(JSON.parse("[{'itemId':'PO10','metaType':'formmeta','propertyName':'SummaryToField','alias':'金额(合计)',"
                + "'value':{'_Type_':'SummaryToField','FieldId':'PO03','FieldKey':'amount','FieldName':'金额','SumType':1}}]"), returned("selectsummaryfieldplugin"));
    }

    @Test
    void compareTypesReturnTheirFieldsAsAConfig() {
        // The saved config arrives as a JSON string; one new entry with compare type 1002 and
        // field qty is appended after the existing one.
        open("comparetypeconfigplugin", "{'itemId':'fl1','value':\"{'_Type_':'CompareTypeConfig','CompareTypeFields':[{'_Type_':'CompareTypeField','Id':'1001','FieldNames':'billno,amount'}]}\"}");
        steps("op:newentry", "set:comparetype=1002", "set:field=qty", "click:ok");
        assertEquals(JSON.parse("{'itemId':'fl1','propertyName':'CompareTypeConfig','value':{'_Type_':'CompareTypeConfig','CompareTypeFields':["
                + "{'_Type_':'CompareTypeField','Id':'1001','FieldNames':'billno,amount'},{'_Type_':'CompareTypeField','Id':'1002','FieldNames':'qty'}]}}"),
                returned("comparetypeconfigplugin"));
    }

    @Test
    void carouselImagesNeedAnImageAndReturnRelativeUrls() {
        open("carouselfigureimageeditplugin", "{'itemId':'cf1','propertyName':'Images','value':[{'Url':'images/a.png','Name':'图一'}]}");
        // A new row without an image is refused by its row number, 2.
        steps("op:newentry", "click:btnok");
        assertTrue(shown("[carouselfigureimageeditplugin] tip: 第2行图片为空，请选择图片。"));
        steps("set:image=http://localhost:8080/ierp/images/c.png", "set:name=图三", "click:btnok");
        // The absolute image address is cut down to its path after the application root, and the
        // existing relative url gains a leading slash.
        assertEquals(JSON.parse("{'itemId':'cf1','propertyName':'Images','value':[{'_Type_':'CarouselFigureImageItem','Name':'图一','Url':'/images/a.png'},"
                + "{'_Type_':'CarouselFigureImageItem','Name':'图三','Url':'/images/c.png'}]}"), returned("carouselfigureimageeditplugin"));
    }

    @Test
    void batchFieldEditListsTheLayoutsFieldsAndReturnsTheChangedRows() {
        // The context holds the bill reference and the entity items. The editor is shown from a
        // standin_designer page, so its result goes to an open parent.
        JSONObject p = designed(null, null);
        p.put("context", new JSONArray(List.of(JSON.parse("[{'Id':'PO01'}]"), items("entitymeta"))));
        steps("open:standin_designer", "show:batcheditfieldplugin=" + p.toJSONString(), "rows:entryap");
        // Row 3 lists the material field, PO07, with its name prefixed by its entry's name.
        assertTrue(shown("[batcheditfieldplugin] entryap row 3: {seq=4, enablecopy=false, mustinput=false, allowvoucher=false, isfieldap=true, vinit=true, "
                + "vnew=true, vedit=true, vview=false, vsubmit=false, vaudit=false, lnew=false, ledit=false, lview=true, lsubmit=false, laudit=false, "
                + "fieldid=PO07, fieldname=物料明细·物料, fieldkey=material, fieldtype=BasedataField}"));
        // Row 1 is PO03. Adding submit to its visible states and audit to its lock states returns
        // four changes for it: Visible, Lock, Features and MustInput.
        steps("row:entryap=1", "set:vsubmit=true", "set:laudit=true", "click:submit");
        assertEquals(JSON.parse("[{'itemId':'PO03','metaType':'formmeta','propertyName':'Visible','value':'new,edit,view,submit'},"
                + "{'itemId':'PO03','metaType':'formmeta','propertyName':'Lock','value':'audit'},"
                + "{'itemId':'PO03','metaType':'entitymeta','propertyName':'Features','value':{'Copyable':false,'AllowVoucher':false}},"
                + "{'itemId':'PO03','metaType':'entitymeta','propertyName':'MustInput','value':false}]"), returned("batcheditfieldplugin"));
    }

    @Test
    void gridInitFieldsListTheEntrysColumnsShownAtInitAndReturnTheHiddenOnes() {
        // The saved value already hides price, and the context gives the form items from which the
        // columns of entry PO06 are read.
        JSONObject p = JSON.parseObject("{'itemId':'PO06','metaType':'formmeta','propertyName':'InitFields','value':[{'fieldkey':'price','isvisible':'false'}]}");
        p.put("context", items("formmeta"));
        open("gridconfinitfieldplugin", p);
        steps("rows:entryentity");
        assertTrue(shown("[gridconfinitfieldplugin] entryentity row 0: {seq=1, checked=true, fieldname=物料, fieldkey=material}"));
        assertTrue(shown("[gridconfinitfieldplugin] entryentity row 1: {seq=2, checked=false, fieldname=单价, fieldkey=price}"));
        // Hide-all unchecks every row, so both columns come back hidden, in grid order.
        steps("item:advcontoolbarap/btnallhide", "click:btnok");
        assertEquals(JSON.parse("{'itemId':'PO06','metaType':'formmeta','propertyName':'InitFields','value':[{'fieldkey':'material','isvisible':'false'},"
                + "{'fieldkey':'price','isvisible':'false'}]}"), returned("gridconfinitfieldplugin"));
    }

    @Test
    void tabLayoutListsTheCollapsiblePanelsAndChecksTheSplitPosition() {
        open("tablayoutplugin", designed("PO01", "TabLayout"));
        steps("rows:entryentity");
        // morepanel has no group in row 2 and is returned with Group -1, while the first two
        // panels keep groups 0 and 1.
        assertTrue(shown("[tablayoutplugin] entryentity row 2: {seq=3, txtname=更多, txtkey=morepanel, cmbgroup=null}"));
        steps("set:splitpos=120%", "click:btnok");
        // 120% lies outside 1 to 100 percent and is refused; 25% is then accepted and returned as
        // SplitPos.
        assertTrue(shown("[tablayoutplugin] tip: 分割位置取值范围1~2000px或1~100%。"));
        steps("set:splitpos=25%", "click:btnok");
        assertEquals(JSON.parse("{'itemId':'PO01','metaType':'formmeta','propertyName':'TabLayout','alias':'','value':{'_Type_':'TabLayout','Enabled':true,'SplitPos':'25%',"
                + "'TabLayoutItems':[{'PanelKey':'basepanel','Order':0,'Group':'0'},{'PanelKey':'attpanel','Order':1,'Group':'1'},{'PanelKey':'morepanel','Order':2,'Group':-1}]}}"),
                returned("tablayoutplugin"));

        open("tablayoutplugin", designed("PO01", "TabLayout"));
        // The reset label puts the split position back to 40%.
        steps("click:lblreset", "rows:");
        assertTrue(last("[tablayoutplugin] data").endsWith("splitpos=40%}"));
    }

    /**
     * A list layout made of a list form, a bill list, a grid view and three columns; the third
     * column shows material.name through the material reference.
     */
    private static final String LIST = "[{'_Type_':'ListFormAp','Id':'L1','Key':'pur_order_list'},{'_Type_':'BillListAp','Id':'BL','Key':'billlistap','ParentId':'L1'},"
            + "{'_Type_':'ListGridViewAp','Id':'GV','Key':'gridview','ParentId':'BL'},"
            + "{'_Type_':'ListColumnAp','Id':'C1','Key':'billno','ListFieldId':'billno','Name':'单据编号','ParentId':'GV'},"
            + "{'_Type_':'DecimalListColumnAp','Id':'C2','Key':'amount','ListFieldId':'amount','Name':'金额','ParentId':'GV'},"
            + "{'_Type_':'ListColumnAp','Id':'C3','Key':'material_name','ListFieldId':'material.name','Name':'物料名称','ParentId':'GV'}]";

    @Test
    void fieldSortOffersTheListColumnsAndNamesASortFieldNoLongerListed() {
        JSONObject p = designed("BL", "FieldSorts");
        p.put("metaType", "listmeta");
        p.put("context", JSON.parse(LIST));
        // The second saved sort names material.model, which no column shows, so confirming reports
        // it first.
        p.put("value", JSON.parse("[{'FieldName':'billno','SortType':'asc'},{'FieldName':'material.model','SortType':'desc'}]"));
        open("fieldsortconfigplugin", p);
        // The field combo offers each column's list field id with its caption.
        assertTrue(shown("[fieldsortconfigplugin] comboItems field = [billno:单据编号, amount:金额, material.name:物料名称]"));
        steps("click:btnok");
        assertTrue(shown("[fieldsortconfigplugin] error: 自定义排序字段“规格型号material.model”不存在，请在【排序设置】中删除该字段。"));
        // Setting row 1 to billno repeats row 0 and is refused. amount is then accepted, and the
        // row keeps its descending order.
        steps("row:entryentity=1", "set:field=billno", "click:btnok");
        assertTrue(shown("[fieldsortconfigplugin] error: 单据编号 字段排序重复，请删除重复字段。"));
        steps("set:field=amount", "click:btnok");
        assertEquals(JSON.parse("{'itemId':'BL','metaType':'listmeta','propertyName':'FieldSorts','alias':'单据编号; 金额','value':["
                + "{'_Type_':'FieldSort','FieldName':'billno','SortType':'asc'},{'_Type_':'FieldSort','FieldName':'amount','SortType':'desc'}]}"),
                returned("fieldsortconfigplugin"));
    }

    @Test
    void defaultPagesShowTheSavedLayoutsAndSaveThemToTheEntity() {
        open("defaultpagesettingplugin", "{'itemId':'PO01','metaType':'entitymeta','propertyName':'DefaultPageSetting','modelType':'BillFormModel',"
                + "'value':\"{'pcbill':'pur_order_simple','mbbill':'pur_order_mob'}\"}");
        steps("rows:");
        // The saved PC bill layout is shown with its name and number.
        assertTrue(last("[defaultpagesettingplugin] data").contains("pcbill=采购订单精简布局-PC表单(pur_order_simple)"));
        steps("set:mbbill=", "click:pclist");
        // Clearing the mobile bill and clicking the PC list field opens the layout chooser for
        // model type BillFormModel and base entity PO01.
        assertTrue(shown("[defaultpagesettingplugin] showForm ide_linklayout (Modal) params {\"context\":{\"ModelType\":\"BillFormModel\",\"BaseEntityId\":\"PO01\"}}"));
        // the layout chosen there comes back as the host's map
        steps("reply:{'value':'pur_order_list','id':'L5','name':'采购订单列表'}", "click:btnok");
        // The four keys come back as one JSON string, with the cleared key and the unset keys
        // empty.
        assertEquals(JSON.parseObject("{'pcbill':'pur_order_simple','mbbill':'','pclist':'pur_order_list','mblist':''}"),
                JSON.parseObject(((JSONObject) returned("defaultpagesettingplugin")).getString("value")));

        // With the mxfl_defaultLayout tag, the editor saves directly to PO01's entity, reports
        // success and stores the missing keys empty.
        open("defaultpagesettingplugin", "{'itemId':'PO01','tag':'mxfl_defaultLayout','value':\"{'pcbill':'pur_order_simple'}\"}");
        steps("click:btnok");
        assertTrue(shown("[defaultpagesettingplugin] success: 保存成功。"));
        EntityMetadata meta = MetadataDao.readMeta("PO01", MetaCategory.Entity);
        assertEquals(JSON.parseObject("{'pcbill':'pur_order_simple','mbbill':'','pclist':'','mblist':''}"),
                JSON.parseObject(((BillEntity) meta.getRootEntity()).getDefaultPageSetting()));
    }

    @Test
    void entityTreeReturnsTheChosenEntityAndResetsItsReferenceSettings() {
        open("bosentitytreeplugin", "{'itemId':'PO07','metaType':'entitymeta','propertyName':'BaseEntityId','value':'bd_material','selectaction':'FieldEdit'}");
        // the entity it already has (the one row of the second cloud's list): nothing is returned
        steps("node:treeview=c2", "pick:0", "click:btnok");
        // Picking the entity the field already has returns nothing.
        assertNull(returned("bosentitytreeplugin"));
        steps("node:treeview=c1");
        // The first cloud's list shows two entity rows.
        assertTrue(shown("[bosentitytreeplugin] rows billlistap = 2 of 2"));
        steps("pick:0", "click:btnok");
        // Picking a different entity returns it with its name as alias. It also resets BizBasedata
        // to false, RefProps to empty, and DefValue and RefLayout to empty strings.
        assertEquals(JSON.parse("[{'itemId':'PO07','metaType':'entitymeta','propertyName':'BaseEntityId','alias':'采购订单','value':'PO01'},"
                + "{'itemId':'PO07','metaType':'entitymeta','propertyName':'BizBasedata','value':false},"
                + "{'itemId':'PO07','metaType':'entitymeta','propertyName':'RefProps','value':[]},"
                + "{'itemId':'PO07','metaType':'entitymeta','propertyName':'DefValue','value':''},"
                + "{'itemId':'PO07','metaType':'entitymeta','propertyName':'RefLayout','value':''}]"), returned("bosentitytreeplugin"));

        // a bill list: bills only, without the model type column; the list's selection goes back
        open("bosentitytreeplugin", "{'modeltype':'BillFormModel'}");
        assertTrue(shown("[bosentitytreeplugin] row 1: number=sal_order name=销售订单"));
        // Both picked rows are returned as a two-element array through the toolbar's OK item.
        steps("pick:0,1", "item:toolbarap/btnok");
        assertEquals(2, ((JSONArray) returned("bosentitytreeplugin")).size());
    }

    @Test
    void batchFeaturesListTheFieldsWithTheirFeaturesAndReturnTheChangedOnes() {
        JSONObject p = designed("PO01", null);
        p.put("modelType", "BillFormModel");
        p.put("context", new JSONArray(List.of(items("entitymeta"))));
        open("batchfeatureseditplugin", p);
        // bound to the grid, a header field's F7 batch fill cell is locked, and row 2's series-generation cell
        assertTrue(shown("[batchfeatureseditplugin] locked row 0 entryentity = [f7batchfill]"));
        assertTrue(shown("[batchfeatureseditplugin] locked row 2 entryentity = [seriesnewtote]"));
        steps("rows:entryentity");
        // Row 0 starts with copy and import off and export on.
        assertTrue(last("[batchfeatureseditplugin] entryentity row 0").startsWith("[batchfeatureseditplugin] entryentity row 0: {seq=1, copyable=false, importable=false, exportable=true"));
        // Unchecking copy on row 1 returns PO03 first, with Copyable as the string false and the
        // alias listing its remaining enabled features.
        steps("row:entryentity=1", "set:copyable=false", "click:ok");
        JSONObject value = ((JSONArray) returned("batchfeatureseditplugin")).getJSONObject(0);
        assertEquals("PO03", value.getString("itemId"));
        assertEquals("引入,引出,批量修改", value.getString("alias"));
        assertEquals("false", value.getJSONObject("value").getString("Copyable"));
    }

    @Test
    void referencePropertiesListTheBaseDatasFieldsAndReturnTheCheckedOnes() {
        JSONArray entity = items("entitymeta");
        JSONObject p = JSON.parseObject("{'itemId':'PO07','metaType':'entitymeta','propertyName':'RefProps','modelType':'BillFormModel','value':[{'_Type_':'RefProp','Name':'number'}]}");
        // Context element 0 holds the material field alone and element 1 holds all entity items;
        // the tree is built from bd_material with four nodes.
        p.put("context", new JSONArray(List.of(new JSONArray(List.of(entity.getJSONObject(6))), entity)));
        open("refpropsedit", p);
        assertTrue(shown("[refpropsedit] addNode fieldtree = bd_material 物料 (4 nodes)"));
        steps("click:btnremove");
        // Remove with no row selected only shows a tip.
        assertTrue(shown("[refpropsedit] tip: 请选择移除的行"));
        steps("check:fieldtree=model", "click:btnok");
        // Checking model appends it after the existing number in the first returned element's
        // value.
        assertEquals(JSON.parse("[{'_Type_':'RefProp','Name':'number'},{'_Type_':'RefProp','Name':'model'}]"),
                ((JSONArray) returned("refpropsedit")).getJSONObject(0).get("value"));
    }

    @Test
    void permissionItemsNeedTheMainFieldAndHandTheControlAndDimensionToTheDesigner() {
        JSONArray entity = items("entitymeta");
        JSONObject root = entity.getJSONObject(0);
        // ControlFunction is set on the root entity item before the context is built, and it comes
        // back in the designer page's cache.
        root.put("PermissionControl", JSON.parse("{'_Type_':'PermissionControl','ControlFunction':true}"));
        JSONObject p = JSON.parseObject("{'itemId':'PO01','metaType':'entitymeta','propertyName':'PermissionItems',"
                + "'value':[{'ItemId':'47150e89000000ac','Id':'47150e89000000ac','Index':0},{'ItemId':'4715a0df000000ac','Id':'4715a0df000000ac','Index':1}]}");
        p.put("context", new JSONArray(List.of(entity)));
        // The editor is shown from a standin_designer page, whose page cache receives the
        // dimension and the control on confirm.
        steps("open:standin_designer", "show:permitemlisteditplugin=" + p.toJSONString(), "rows:entryentity");
        assertTrue(shown("[permitemlisteditplugin] entryentity row 1: {seq=2, number=modify, name=修改, id=4715a0df000000ac, itemid=4715a0df000000ac}"));
        steps("set:controltype=DIM_ORG", "click:btnok");
        // A dimension control type without a main field is refused.
        assertTrue(shown("[permitemlisteditplugin] tip: “权限控制主字段”不能为空。"));
        // combofield carries an id and a key separated by a comma. The key org becomes the data
        // dimension field, and the chosen apps are stored as a JSON array string.
        steps("set:combofield=PO11,org", "set:publishapp=app1,app2", "click:btnok");
        assertEquals("查看;修改", ((JSONObject) returned("permitemlisteditplugin")).getString("alias"));
        JSONObject dimension = JSON.parseObject(host.focus("standin_designer").getPageCache().get("PermissionDimension")).getJSONObject("value");
        assertEquals("DIM_ORG", dimension.getString("DimensionControl"));
        assertEquals("org", dimension.getString("DataDimensionField"));
        assertEquals("[\"app1\",\"app2\"]", dimension.getString("PublishApps"));
        assertEquals(Boolean.TRUE, JSON.parseObject(host.focus("standin_designer").getPageCache().get("PermissionControl")).getJSONObject("value").getBoolean("ControlFunction"));
    }

    @Test
    void pluginsListInTheSavedOrderAndTheEventTabSwapsTheToolbar() {
        // The plugins are passed out of RowKey order; OrderCheck has RowKey 0.
        open("pluginsplugin", "{'itemId':'PO01','propertyName':'Plugins','value':[{'ClassName':'kd.pur.OrderEdit','Enabled':true,'Type':0,'RowKey':1},"
                + "{'ClassName':'kd.pur.OrderCheck','Enabled':false,'Type':0,'RowKey':0,'Description':'校验'}]}");
        steps("tab:tabap=eventtab");
        // The event tab replaces the toolbar's items with the three event buttons.
        assertTrue(shown("[pluginsplugin] addControls advcontoolbarap = [eventadd, eventedit, eventdelete]"));
        steps("click:ok");
        JSONArray plugins = ((JSONObject) returned("pluginsplugin")).getJSONArray("value");
        // OrderCheck, saved with RowKey 0, comes back first, and the second plugin has RowKey 1.
        assertEquals("kd.pur.OrderCheck", plugins.getJSONObject(0).getString("ClassName"));
        assertEquals(1, plugins.getJSONObject(1).getIntValue("RowKey"));
    }

    @Test
    void batchFilterFieldsCheckTheGivenFieldsLeaveOutEncryptedOnesAndReturnTheChecked() {
        open("ide_batchsetfilter", "{'formid':'bos_comparetypeconfig','fields':'billno','context':[{'_Type_':'BillFormAp','Id':'PO01','Key':'pur_order'}],"
                + "'schemefilter':{'Id':'pur_order','Name':'采购订单','Items':[{'Id':'billno','Name':'单据编号'},{'Id':'amount','Name':'金额'},{'Id':'org','Name':'组织','Encrypt':true}]}}");
        assertTrue(shown("[ide_batchsetfilter] addNode fieldtree = pur_order 采购订单 (3 nodes)"));
        // billno starts checked because it is named in fields.
        assertTrue(shown("[ide_batchsetfilter] checkNodes fieldtree = [billno]"));
        steps("check:fieldtree=amount", "click:fsubmit");
        // Each checked field comes back with Value seniorfilter, its id as TextField, and its
        // name.
        assertEquals(JSON.parse("{'propertyName':'BatchSetFilter','value':[{'Value':'seniorfilter','TextField':'billno','Id':'billno','Name':'单据编号'},"
                + "{'Value':'seniorfilter','TextField':'amount','Id':'amount','Name':'金额'}]}"), returned("ide_batchsetfilter"));
    }

    @Test
    void comboItemsRefuseAValueTwiceAndReturnTheItemsWithTheirCaptions() {
        open("ide_comboitemsedit", "{'itemId':'PO02','metaType':'entitymeta','propertyName':'Items','context':[{'Id':'PO01'}],"
                + "'value':[{'Caption':'草稿','Value':'A','ItemVisible':true},{'Caption':'已审核','Value':'A','ItemVisible':true}]}");
        steps("click:btnok");
        // Both rows hold the value A, so confirming reports rows 1 and 2 together.
        assertTrue(shown("[ide_comboitemsedit] error: 第 1、2 行下拉值重复。"));
        steps("row:entryentity=1", "set:fvalue=C", "click:btnok");
        // After row 1 becomes C, the items return with zh_CN captions, Seq counted from 0, and the
        // captions joined by commas as the alias.
        assertEquals(JSON.parse("{'itemId':'PO02','metaType':'entitymeta','propertyName':'Items','alias':'草稿,已审核','value':["
                + "{'_Type_':'ComboItem','Value':'A','Caption':{'zh_CN':'草稿'},'ItemVisible':true,'Seq':0,'ImageKey':''},"
                + "{'_Type_':'ComboItem','Value':'C','Caption':{'zh_CN':'已审核'},'ItemVisible':true,'Seq':1,'ImageKey':''}]}"), returned("ide_comboitemsedit"));
    }

    @Test
    void scriptRegisterListsTheAppsPageScriptsRegisteredFirstAndReturnsTheChosenOnes() {
        // The saved value is a JSON string holding a Java plugin and a registered script with FPK
        // S3.
        open("ide_register_ks_plugin", "{'bizappid':'app1','scripttypefilter':'page','value':\"[{'ClassName':'kd.pur.Java'},{'ClassName':'kd.pur.util','FPK':'S3'}]\"}");
        steps("rows:entryentity");
        // the print script is no page script; the registered tool script stands first, selected
        assertTrue(shown("[ide_register_ks_plugin] selectRows entryentity = [0] focus 0"));
        assertTrue(last("[ide_register_ks_plugin] entryentity row 1").contains("scriptnumber=kd.pur.ordercheck"));
        // There is no third row, so two scripts are listed in all.
        assertNull(last("[ide_register_ks_plugin] entryentity row 2"));
        // a script's number opens the script workbench of its app and cloud
        steps("link:entryentity.scriptnumber=1");
        // The link on row 1 opens the workbench for script S1 in app1 and cloud c1.
        assertTrue(shown("[ide_register_ks_plugin] showForm bos_devp_kde (NewWindow) params {\"bizscriptid\":\"S1\",\"bizappid\":\"app1\",\"bizcloudid\":\"c1\"}"));
        // Choosing row 1 returns the Java plugin as given, followed by script S1 with its type,
        // description, enabled flag and app; S3 is not among the returned items.
        steps("select:entryentity=1", "click:ok");
        assertEquals(JSON.parse("[{'ClassName':'kd.pur.Java'},{'FPK':'S1','Type':1,'Description':'校验订单','ClassName':'kd.pur.ordercheck','Enabled':true,'BizAppId':'app1'}]"),
                returned("ide_register_ks_plugin"));
    }

    @Test
    void aNewOperationNeedsItsTypeAndAKeyNotTakenByAnother() {
        JSONObject p = JSON.parseObject("{'Ops':[{'Id':'op1','Key':'save','Name':'保存','OperationType':'save'}],'buttonOpType':'isNewOp','formId':'pur_order'}");
        p.put("MetaContext", new JSONArray(List.of(items("entitymeta"))));
        open("ide_operationedit", p);
        // A code without an operation type is refused.
        steps("set:fcode=audit", "click:btnok");
        assertTrue(shown("[ide_operationedit] tip: 操作类型为空，请选择操作类型"));
        // The chooser's reply sets type and code save, and that code is refused because op1
        // already uses save as its key.
        steps("button:ftype", "reply:{\"FType\":\"save\",\"FCode\":\"save\",\"FName\":\"保存\"}", "click:btnok");
        assertTrue(shown("[ide_operationedit] tip: 操作编码已存在，请修改。"));
        // With type audit and code audit, the operation comes back named 审核 with an
        // AuditParameter.
        steps("button:ftype", "reply:{\"FType\":\"audit\",\"FCode\":\"audit\",\"FName\":\"审核\"}", "click:btnok");
        JSONObject op = (JSONObject) returned("ide_operationedit");
        assertEquals("audit", op.getString("OperationType"));
        assertEquals("审核", op.getString("Name"));
        assertEquals("AuditParameter", op.getJSONObject("Parameter").getString("_Type_"));
    }

    /** The filter editor's parameters for the order's material field (its control in context element 1). */
    private JSONObject filterParams(JSONObject field) {
        // Context element 0 holds the entity items and element 1 the single field whose filter is
        // edited; both are plain Java lists.
        JSONObject p = new JSONObject();
        p.put("itemId", "PO07");
        p.put("metaType", "entitymeta");
        p.put("propertyName", "Filter");
        p.put("modelType", "BillFormModel");
        p.put("context", List.of(items("entitymeta"), List.of(field)));
        return p;
    }

    private JSONObject material() {
        // Index 6 of the entity items is the material field, whose base entity is bd_material.
        return items("entitymeta").getJSONObject(6);
    }

    @Test
    void filterEditorReturnsTheGridsConditionOnTheReferencedEntity() {
        open("ide_filterseditnew", filterParams(material()));
        // The filter grid is bound to bd_material, the base entity of the field.
        assertTrue(shown("[ide_filterseditnew] entityNumber filtergridap = bd_material"));
        steps("filter:filtergridap=[{'Id':'f1','FieldName':'number','CompareType':'1003','Value':[{'Value':'billno'}]},"
                + "{'Id':'f2','FieldName':'model','CompareType':'1002','Value':[{'Value':'A'},{'Value':'Z'}]}]", "set:forlist=true", "click:btnok");
        JSONObject value = ((JSONObject) returned("ide_filterseditnew")).getJSONObject("value");
        // The rows are turned into one text joined with AND, and the field comparison is stored as
        // GetValue(billno).
        assertEquals("number 等于字段 billno AND model 介于 A,Z", value.getString("Filter"));
        assertEquals("GetValue(billno)", value.getJSONArray("FilterRow").getJSONObject(0).getJSONArray("Value").getJSONObject(0).getString("Value"));
        assertEquals("Z", value.getJSONArray("FilterRow").getJSONObject(1).getJSONArray("Value").getJSONObject(1).getString("Value"));
        assertTrue(value.getBooleanValue("ForList"));
    }

    @Test
    void filterEditorReopensASavedConditionAndRefusesAFieldWithoutBaseEntity() {
        JSONObject params = filterParams(material());
        params.put("value", JSON.parse("{'_Type_':'FilterCondition','ForList':true,'FilterRow':[{'_Type_':'SimpleFilterRow','Id':'f1','FieldName':'number',"
                + "'CompareType':'1003','Value':[{'_Type_':'FilterValue','Value':'GetValue(billno)'}]}]}"));
        open("ide_filterseditnew", params);
        // The saved condition is loaded back into the grid as one row.
        assertTrue(shown("[ide_filterseditnew] value filtergridap = 1 rows"));
        steps("click:btnok");
        JSONObject value = ((JSONObject) returned("ide_filterseditnew")).getJSONObject("value");
        // Confirming unchanged gives back the same text, GetValue(billno) and ForList.
        assertEquals("number 等于字段 billno", value.getString("Filter"));
        assertEquals("GetValue(billno)", value.getJSONArray("FilterRow").getJSONObject(0).getJSONArray("Value").getJSONObject(0).getString("Value"));
        assertTrue(value.getBooleanValue("ForList"));

        JSONObject noEntity = (JSONObject) material().clone();
        noEntity.remove("BaseEntityId");
        // A material field without BaseEntityId makes opening the editor throw, with a message
        // naming the field.
        Exception e = assertThrows(kd.bos.exception.KDBizException.class, () -> open("ide_filterseditnew", filterParams(noEntity)));
        assertEquals("“物料”未设置基础资料类型", e.getMessage());
    }

    @Test
    void anExistingOperationOpensWithItsValuesAndKeepsItsIdWhenEdited() {
        JSONObject p = JSON.parseObject("{'Ops':[{'Id':'op1','Key':'save','Name':'保存','OperationType':'save'},{'Id':'op2','Key':'audit','Name':'审核','OperationType':'audit','PermissionItem':{'Id':'p1','Name':'审核'}}],"
                + "'op':{'Id':'op2','Key':'audit','Name':'审核','OperationType':'audit','PermissionItem':{'Id':'p1','Name':'审核'},'Parameter':{'_Type_':'AuditParameter'}},'buttonOpType':'isEditOp','formId':'pur_order'}");
        p.put("MetaContext", new JSONArray(List.of(items("entitymeta"))));
        open("ide_operationedit", p);
        // Editing opens with op2's operation type in ftype.
        assertEquals("audit", host.active().getModel().getValue("ftype"));
        steps("set:fcode=save", "click:btnok");
        // save belongs to op1, so it is refused in edit mode too; audit, op2's own key, is
        // accepted.
        assertTrue(shown("[ide_operationedit] tip: 操作编码已存在，请修改。"));
        steps("set:fcode=audit", "set:fname=终审", "click:btnok");
        JSONObject op = (JSONObject) returned("ide_operationedit");
        // The edited operation keeps its Id op2 and its permission item p1, while its name
        // changes.
        assertEquals("op2", op.getString("Id"));
        assertEquals("终审", op.getString("Name"));
        assertEquals("audit", op.getString("OperationType"));
        assertEquals("p1", op.getJSONObject("PermissionItem").getString("Id"));
    }
}
