/*
 * Each test loads an inline JSON store holding two kdtest fields, 101 with no mappings and status
 * A, 102 with one mapping and status B, plus SQL that creates t_meta_fieldsentry; two tests reload
 * from ../data/fields-hr.json instead. Steps on the Host set values, run operations and pick list
 * rows, and results are read from Store rows, the active model, the list plug-in's mapCount, and
 * transcript lines counted by count.
 */
package kd.bos.newdevportal.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import standin.Host;
import standin.Store;

/** The standard field list and field form: create, edit, delete, and the save validator's checks. */
class FieldsTest {
    /**
     * The JSON uses single quotes; field 102's entryentity row is its one mapping, which is what
     * blocks deleting it.
     */
    private static final String DATA = "{'settings':{'isv':'kdtest'},'currentUser':1,'users':[{'id':1}],'data':{'bos_devpn_field':["
            + "{'id':101,'number':'kdtest_qty','name':'数量','fieldtype':'IntegerProp','status':'A','xml_tag':''},"
            + "{'id':102,'number':'kdtest_price','name':'单价','fieldtype':'DecimalProp','status':'B','xml_tag':'',"
            + "'entryentity':[{'entity':'kdtest_order','fieldkey':'kdtest_price','type':'M'}]}]},"
            + "'sql':['create table t_meta_fieldsentry (fid bigint, ftype varchar(10))']}";

    private Host host;

    @BeforeEach
    void load() {
        Store.load(DATA);
        host = new Host();
    }

    /**
     * Counts transcript lines containing the text, so a message shown twice counts 2.
     */
    private long count(String text) {
        return host.transcript().stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void aFieldWithAValidNumberIsCreatedAndABadNumberIsRefused() {
        host.open("bos_devpn_field");
        host.step("set:number=weight-kg");
        host.step("op:save");
        // The hyphen breaks the letters, digits and underscore rule: the save fails and the store
        // keeps its two rows.
        assertEquals(1, count("validation save: Error: 编码必须由字母、数字或下划线组成。"));
        assertEquals(2, Store.get().rows("bos_devpn_field").size());
        // On the same form, fixing the number and adding a name lets the second save add a third
        // row.
        host.step("set:number=weight");
        host.step("set:name=重量");
        host.step("op:save");
        assertEquals(3, Store.get().rows("bos_devpn_field").size());
    }

    @Test
    void propertiesOfEachTypeAreSavedAndChecked() {
        host.open("bos_devpn_field");
        host.step("set:number=rate");
        host.step("set:fieldtype=DecimalProp");
        // Moves the steps to the decimal property page; focusing back on the field form before
        // saving puts its values into xml_tag.
        host.step("focus:bos_devpn_propdecimal");
        host.step("set:precision=12");
        host.step("set:scale=4");
        host.step("focus:bos_devpn_field");
        host.step("op:save");
        // Row 2 is the third row, the one this form saves; the next check reads row 2 again after
        // the number and kind change.
        assertTrue(Store.get().rows("bos_devpn_field").get(2).getString("xml_tag").contains("<Precision>12</Precision>"));
        host.step("set:number=memo");
        host.step("set:fieldtype=TextProp");
        host.step("focus:bos_devpn_proptext");
        host.step("set:minlength=5");
        host.step("set:maxlength=80");
        host.step("focus:bos_devpn_field");
        host.step("op:save");
        // MaxLength is written before MinLength even though MinLength was set first.
        assertTrue(Store.get().rows("bos_devpn_field").get(2).getString("xml_tag").contains("<MaxLength>80</MaxLength><MinLength>5</MinLength>"));
        host.step("set:fieldtype=IntegerProp");
        host.step("focus:bos_devpn_propinteger");
        // A range with equal ends, (5,5), fails the min-below-max check.
        host.step("set:datascope=(5,5)");
        host.step("focus:bos_devpn_field");
        host.step("op:save");
        assertEquals(1, count("validation save: Error: “数值范围”最小值应小于最大值。"));
    }

    @Test
    void anOpenedFieldIsEditedAndSaved() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("bos_devpn_field");
        // Opening with pk 101 edits that row rather than creating a new one.
        p.setPkId(101L);
        host.open(p, null);
        host.step("set:name=件数");
        host.step("op:save");
        assertEquals("件数", Store.get().find("bos_devpn_field", 101L).getString("name"));
    }

    @Test
    void theListDeletesAFieldWithoutMappingsButNotOneWithMappings() {
        host.open("fieldslistplugin");
        // List row 1 is field 102, which has a mapping: the delete is refused and the row stays.
        host.step("pick:1");
        host.step("op:delete");
        assertEquals(1, count("validation delete: Error: 存在关联关系，请解除关联关系后再删除。"));
        assertNotNull(Store.get().find("bos_devpn_field", 102L));
        host.step("pick:0");
        host.step("op:delete");
        assertNull(Store.get().find("bos_devpn_field", 101L));
        // After field 101 is deleted the list shows one row of one.
        assertTrue(host.transcript().contains("[fieldslistplugin] rows 1 of 1"));
    }

    @Test
    void syncOfAnAuditedFieldCountsItsMappings() throws Exception {
        Store.load(java.nio.file.Path.of("../data/fields-hr.json"));
        host = new Host();
        host.open("fieldslistplugin");
        // Sync on picked row 2 fills mapCount, keyed by field id, where 203 is counted once.
        host.step("pick:2");
        host.step("item:toolbarap/sync");
        // mapCount is read straight from the list plug-in, the first plug-in of the active page.
        assertEquals(1, ((FieldsListPlugin) host.active().plugins().get(0)).mapCount.get(203L));
    }

    @Test
    void theListFromThePortalsMainPageCountsMappingsAndOpensFieldsInItsTabs() throws Exception {
        Store.load(java.nio.file.Path.of("../data/fields-hr.json"));
        host = new Host();
        host.open("homeplugin");
        // Opens the field list from homeplugin with empty params; row 1 lists kdhr_salary with
        // mapcount 2.
        host.step("show:fieldslistplugin={}");
        assertEquals(1, count("[fieldslistplugin] row 1: number=kdhr_salary name=薪资 fieldtype=DecimalProp status=B mapcount=2"));
        host.step("pick:1");
        host.step("op:modify");
        // modify asks homeplugin to show field 202's form in a new tab page.
        assertEquals(1, count("[homeplugin] showForm bos_devpn_field (NewTabPage)"));
        assertEquals(202L, host.active().getModel().getValue("id"));
        // Closing the tab and focusing the list again lets op:new open a blank field form.
        host.step("close");
        host.step("focus:fieldslistplugin");
        host.step("op:new");
        host.step("set:number=kdhr_dept");
        host.step("set:name=部门");
        host.step("op:save");
        host.step("close");
        // the list hears the tab's close and shows the new field
        assertEquals(1, count("[fieldslistplugin] row 3: number=kdhr_dept name=部门"));
    }
}
