/*
 * Exercises the property and element forms of developer kdtest. It creates a text property and an
 * element that uses it, checks the XML each keeps in xml_tag, lists the element under its model
 * type, then exports both and imports them back. Other tests cover editing a property from its
 * element, removing properties by clearing row numbers, and the number and editor checks that stop
 * a save. Another reopens saved position and dimension properties. DATA seeds one kdtest property
 * with its XML and one property of other, and createPropertyAndElement is the shared setup several
 * tests start from.
 */
package kd.bos.newdevportal.domaindefine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import standin.Host;
import standin.StandInView;
import standin.Store;

/** A property and an element of a model type of the developer's: created, edited, exported and imported back. */
class DomainModelTest {
    /**
     * Grants user 1 the import permission and the app list permission; property 11 carries a
     * hand-written xml_tag with a color editor, while property 12 belongs to other and has none.
     */
    private static final String DATA = "{'settings':{'isv':'kdtest'},'currentUser':1,'users':[{'id':1}],"
            + "'permissions':[{'user':1,'entity':'bos_devp_dmimport','item':'47156aff000000ac'},{'user':1,'entity':'bos_devpn_bizapplist','item':'47150e89000000ac'}],"
            + "'data':{'bos_devp_properpty':[{'id':11,'number':'kdtestcolor','name':'背景色','type':'color','isv':'kdtest','enable':true,"
            + "'xml_tag':'<Property><PropertyName>kdtestcolor</PropertyName><Name>背景色</Name><Editor>{\"type\":\"color\"}</Editor></Property>'},"
            + "{'id':12,'number':'otherwidth','name':'宽度','type':'integer','isv':'other','enable':true}]}}";

    private Host host;

    @BeforeEach
    void load() {
        Store.load(DATA);
        host = new Host();
    }

    private void steps(String... steps) {
        for (String s : steps) host.step(s);
    }

    private boolean said(String text) {
        return host.transcript().stream().anyMatch(l -> l.contains(text));
    }

    /**
     * Finds a row by number, or null when missing.
     */
    private DynamicObject row(String entity, String number) {
        return Store.get().rows(entity).stream().filter(r -> number.equals(r.getString("number"))).findFirst().orElse(null);
    }

    /**
     * Saves kdtestlen as a text property with length 20, set in its editor view reached by focus.
     * It then saves element kdtestbox for BillFormModel in group Field, whose one entry is row 2
     * of the property F7; later asserts show that row is kdtestlen.
     */
    private void createPropertyAndElement() {
        steps("open:bos_devp_properpty", "set:number=kdtestlen", "set:name=最大长度", "set:type=text", "focus:bos_devp_property_text", "set:length=20",
                "focus:bos_devp_properpty", "item:toolbarap/save",
                "open:bos_devp_element", "set:number=kdtestbox", "set:name=我的文本框", "set:applynumber=,BillFormModel,",
                "set:category=Field", "item:toolbarap/newentry", "click:propertynumber", "pick:2", "item:toolbarap/returndata",
                "item:toolbarap/save");
    }

    @Test
    void elementWithPropertiesIsCreatedExportedAndImportedBack() {
        createPropertyAndElement();
        DynamicObject property = row("bos_devp_properpty", "kdtestlen");
        // The regex accepts 20 quoted or not, followed by a comma or closing brace; the xml itself
        // is the failure message.
        assertTrue(property.getString("xml_tag").matches("(?s).*\"length\":\"?20\"?[,}].*"), property.getString("xml_tag"));
        assertTrue(property.getString("xml_tag").contains("\"type\":\"text\""));
        DynamicObject element = row("bos_devp_element", "kdtestbox");
        // The element's XML names its property.
        assertTrue(element.getString("xml_tag").contains("<PropertyName>kdtestlen</PropertyName>"));
        assertEquals("Field", element.getString("category"));

        // the model type now has the element: the type list marks it extended, the element list shows it
        steps("open:domaintypelistplugin");
        // BillFormModel, which gained the element, is marked extended, while DynamicFormModel
        // shows extend=null.
        assertTrue(said("number=BillFormModel name=单据模型 issys=true extend=true"));
        assertTrue(said("number=DynamicFormModel name=动态表单模型 issys=true extend=null"));
        steps("open:bos_devp_elementtypef7?modeltype=BillFormModel", "rows:entryentity");
        assertTrue(said("number=kdtestbox, name=我的文本框, category=字段, categorynumber=Field, extend=1"));

        // Checks the element and property nodes, prefixed ele_ and pro_, adds them and exports;
        // the download url is cut from the openUrl transcript line for the later upload.
        steps("open:dmexportguideplugin", "checknodes:treeviewap=ele_kdtestbox,pro_kdtestlen", "click:btn_addnode", "click:export");
        String url = host.transcript().stream().filter(l -> l.contains("openUrl: ")).findFirst().get().replaceAll(".*openUrl: ", "");
        assertEquals(1, Store.get().rows("bos_devp_dmexport").size());
        // One export record holding two entries, one per checked node.
        assertEquals(2, Store.get().rows("bos_devp_dmexport").get(0).getDynamicObjectCollection("entryentity").size());

        // Removes the property through its list and the element straight from the Store, so the
        // import has to bring both back.
        steps("open:propertylistplugin", "pick:2", "item:toolbarap/delete");
        assertNull(row("bos_devp_properpty", "kdtestlen"));
        Store.get().delete("bos_devp_element", element.getPkValue());

        // The import uploads the exported zip by its url, adds a description and confirms.
        steps("open:dmimportlistplugin", "item:toolbarap/import", "upload:attachmentpanelap=[{'name':'dm.zip','url':'" + url + "'}]",
                "set:desc=back", "click:btnok", "confirm:OK");
        assertTrue(said("[dmimportlistplugin] row 0: billno="));
        assertTrue(row("bos_devp_properpty", "kdtestlen").getString("xml_tag").matches("(?s).*\"length\":\"?20\"?[,}].*"));
        assertNotNull(row("bos_devp_element", "kdtestbox"));
        steps("open:bos_devp_elementtypef7?modeltype=BillFormModel", "rows:entryentity");
        // The transcript keeps both listings, so kdtestbox shows in two lines: the one before the
        // export and the one after the import.
        assertEquals(2, host.transcript().stream().filter(l -> l.contains("number=kdtestbox, name=我的文本框")).count());
    }

    @Test
    void aPropertyOfTheElementIsEditedFromTheElementList() {
        createPropertyAndElement();
        StandInView main = host.open("homeplugin");
        ListShowParameter list = new ListShowParameter();
        list.setFormId("baselistplugin");
        host.open(list, main);
        // Opens the element through the number link of list row 0, then edits entry row 0's
        // property in a modal form.
        steps("listlink:number@0", "row:entryentity=0", "item:toolbarap/modifyproperty");
        assertTrue(said("[bos_devp_element] showForm bos_devp_properpty (Modal)"));
        steps("focus:bos_devp_property_text", "set:length=30", "focus:bos_devp_properpty", "item:toolbarap/save");
        // Saving the property reports success on the element form, and saving the element then
        // writes length 30 into its xml.
        assertTrue(said("[bos_devp_element] success: 保存成功"));
        steps("item:toolbarap/save");
        assertTrue(row("bos_devp_element", "kdtestbox").getString("xml_tag").matches("(?s).*\"length\":\"?30\"?[,}].*"));
    }

    @Test
    void clearingTheNumbersOfTwoRowsTakesBothPropertiesOutOfTheElement() {
        createPropertyAndElement();
        // Adds kdtestcolor, picked at row 0, as a second entry, then empties both rows' numbers;
        // the model's xml already lacks both names without a save.
        steps("item:toolbarap/newentry", "click:propertynumber", "pick:0", "item:toolbarap/returndata",
                "row:entryentity=0", "set:propertynumber=", "row:entryentity=1", "set:propertynumber=");
        String xml = (String) host.active().getModel().getValue("xml_tag");
        assertFalse(xml.contains("kdtestlen") || xml.contains("kdtestcolor"), xml);
    }

    @Test
    void aDecimalPropertyKeepsItsBoundsAsNumbers() {
        steps("open:bos_devp_properpty", "set:number=kdtestrate", "set:name=税率", "set:type=decimal", "focus:bos_devp_property_decimal",
                "set:min=0.5", "set:max=3", "set:default=1", "focus:bos_devp_properpty", "item:toolbarap/save");
        String xml = row("bos_devp_properpty", "kdtestrate").getString("xml_tag");
        // Decimal bounds land as JSON numbers 0.5 and 3 rather than quoted strings.
        assertTrue(xml.contains("\"min\":0.5") && xml.contains("\"max\":3"), xml);
    }

    @Test
    void propertyAndElementChecksStopTheSave() {
        // otherlen lacks the kdtest prefix, kdtest-len has a hyphen, kdtestcolor already exists
        // and a length of 0 is refused, so only the two seeded properties remain.
        steps("open:bos_devp_properpty", "set:number=otherlen", "set:name=长度", "set:type=text", "focus:bos_devp_property_text", "set:length=20",
                "focus:bos_devp_properpty", "item:toolbarap/save");
        assertTrue(said("tip: 编码不符合规范，请使用开发商标识前缀：<开发商标识>编码。"));
        steps("set:number=kdtest-len", "item:toolbarap/save");
        assertTrue(said("tip: 编码必须以字母和数字开头且由字母、数字或下划线组成。"));
        steps("set:number=kdtestcolor", "item:toolbarap/save");
        assertTrue(said("tip: 编码重复。"));
        steps("set:number=kdtestlen", "focus:bos_devp_property_text", "set:length=0", "focus:bos_devp_properpty", "item:toolbarap/save");
        assertTrue(said("[bos_devp_properpty] tip: 请按规范输入最大长度数值。"));
        assertEquals(2, Store.get().rows("bos_devp_properpty").size());

        // An element without entries is refused, and so is one without a group, so no element is
        // stored.
        steps("open:bos_devp_element", "set:number=kdtestbox", "set:name=空元素", "set:category=Field", "item:toolbarap/save");
        assertTrue(said("tip: 元素属性不能为空。"));
        steps("item:toolbarap/newentry", "click:propertynumber", "pick:0", "item:toolbarap/returndata", "set:category=", "item:toolbarap/save");
        assertTrue(said("tip: 请录入所属分组。"));
        assertEquals(0, Store.get().rows("bos_devp_element").size());
    }

    @Test
    void editorsCheckTheirSettings() {
        // One property, kdtestsize, walks through the editor types, each refused until valid:
        // integer min 10 above max 5, decimal default 1.2 below min 1.5, dimension without a unit,
        // combo with item number a twice.
        steps("open:bos_devp_properpty", "set:number=kdtestsize", "set:name=尺寸", "set:type=integer",
                "focus:bos_devp_property_integer", "set:min=10", "set:max=5", "focus:bos_devp_properpty", "item:toolbarap/save");
        assertTrue(said("[bos_devp_properpty] tip: 最小值不能大于最大值。"));
        steps("set:type=decimal", "focus:bos_devp_property_decimal", "set:min=1.5", "set:max=3.25", "set:default=1.2",
                "focus:bos_devp_properpty", "item:toolbarap/save");
        assertTrue(said("[bos_devp_properpty] tip: 默认值不能小于最小值。"));
        steps("set:type=dimension", "focus:bos_devp_properpty", "item:toolbarap/save");
        assertTrue(said("[bos_devp_properpty] tip: 请选择尺寸单位。"));
        steps("set:type=combo", "focus:bos_devp_property_combo", "item:advcontoolbarap/newentry", "set:number=a", "set:name=甲",
                "item:advcontoolbarap/newentry", "set:number=a", "set:name=乙", "focus:bos_devp_properpty", "item:toolbarap/save");
        assertTrue(said("[bos_devp_properpty] tip: 下拉项编码不能重复。"));
        // Renaming the current combo item to b clears the duplicate and the property saves as
        // combo.
        steps("focus:bos_devp_property_combo", "set:number=b", "focus:bos_devp_properpty", "item:toolbarap/save");
        String xml = row("bos_devp_properpty", "kdtestsize").getString("xml_tag");
        assertTrue(xml.contains("\"type\":\"combo\"") && xml.contains("\"id\":\"b\""), xml);

        steps("set:type=position", "focus:bos_devp_properpty", "item:toolbarap/save");
        assertTrue(said("[bos_devp_properpty] tip: 请选择停靠位置。"));
        // The checked docks lt and rb become items, and rb is the default.
        steps("focus:bos_devp_property_positio", "set:lt=true", "set:rb=true", "set:default=rb", "focus:bos_devp_properpty", "item:toolbarap/save");
        xml = row("bos_devp_properpty", "kdtestsize").getString("xml_tag");
        assertTrue(xml.contains("\"default\":\"rb\"") && xml.contains("\"id\":\"lt\"") && xml.contains("\"id\":\"rb\""), xml);

        steps("set:type=refcombo", "focus:bos_devp_property_refcomb", "set:element=fieldid", "set:caption=Name", "set:metatype=entitymeta",
                "set:range=current", "focus:bos_devp_properpty", "item:toolbarap/save");
        assertTrue(said("[bos_devp_properpty] tip: 请录入引用值。"));
        steps("focus:bos_devp_property_refcomb", "set:value=Id", "focus:bos_devp_properpty", "item:toolbarap/save");
        xml = row("bos_devp_properpty", "kdtestsize").getString("xml_tag");
        // The refcombo caption and value are stored together under displayItem.
        assertTrue(xml.contains("\"displayItem\":{\"caption\":\"Name\",\"value\":\"Id\"}"), xml);
    }

    @Test
    void savedPositionAndDimensionPropertiesReopenWithTheirSettings() {
        // Saves a position and a dimension property, reopens each from the property list at rows 2
        // and 3, and dumps their editor views. The default combo then lists only the checked
        // docks, and the unit combo only the checked units.
        steps("open:bos_devp_properpty", "set:number=kdtestdock", "set:name=停靠", "set:type=position", "focus:bos_devp_property_positio",
                "set:lt=true", "set:rb=true", "set:default=rb", "focus:bos_devp_properpty", "item:toolbarap/save",
                "open:bos_devp_properpty", "set:number=kdtestgap", "set:name=间距", "set:type=dimension", "focus:bos_devp_property_dimensi",
                "set:percent=true", "set:mm=true", "set:unit=mm", "set:default=12", "set:cboxdefault=true", "focus:bos_devp_properpty", "item:toolbarap/save",
                "open:propertylistplugin", "pick:2", "item:toolbarap/modify", "focus:bos_devp_property_positio", "rows:",
                "focus:propertylistplugin", "pick:3", "item:toolbarap/modify", "focus:bos_devp_property_dimensi", "rows:");
        assertTrue(said("[bos_devp_property_positio] comboItems default = [lt:左上, rb:右下]"));
        assertTrue(said("{lt=true, lc=false, lb=false, ct=false, cc=false, cb=false, rt=false, rc=false, rb=true, default=rb}"));
        assertTrue(said("[bos_devp_property_dimensi] comboItems unit = [%:%, mm:mm]"));
        assertTrue(said("{px=false, percent=true, mm=true, cboxdefault=true, unit=mm, default=12}"));
    }

    @Test
    void aSeededPropertyOfTheReadmeDataIsExported() throws Exception {
        // Loads domaindefine.json and exports its seeded kdtestcolor, which yields a file url.
        Store.load(java.nio.file.Path.of("../data/domaindefine.json"));
        steps("open:dmexportguideplugin", "checknodes:treeviewap=pro_kdtestcolor", "click:btn_addnode", "click:export");
        assertTrue(said("[dmexportguideplugin] openUrl: file:"));
    }

    @Test
    void exportAndImportAskForWhatIsMissing() {
        // Export and add node both show the same tip when no node is checked, so it is counted
        // twice.
        steps("open:dmexportguideplugin", "click:export", "click:btn_addnode");
        assertEquals(2, host.transcript().stream().filter(l -> l.contains("tip: 请选择需要导出的元模型。")).count());
        steps("open:dmimportlistplugin", "item:toolbarap/import", "click:btnok");
        // The import is refused while no attachment is uploaded.
        assertTrue(said("[bos_devp_dmimport_file] tip: 请先上传附件。"));
        // Reloading DATA with both permissions moved to user 2 leaves current user 1 without
        // import permission, so a fresh host gets the error.
        Store.load(DATA.replace("'user':1,", "'user':2,"));
        host = new Host();
        steps("open:dmimportlistplugin", "item:toolbarap/import");
        assertTrue(said("error: 没有元模型导入权限，请添加权限后再操作。"));
    }
}
