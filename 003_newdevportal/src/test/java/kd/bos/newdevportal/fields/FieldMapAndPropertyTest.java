/*
 * Each test loads ../data/entitydesigner.json into a new Host; one test instead loads a temp copy
 * with currentUser changed to 2. The tests remove a mapping on the field map page reached from the
 * list's mapcount link, set combo items through the items editor, build a combo field on the field
 * form step by step, and press OK on the unmapped-field F7 for field 202, reading Store rows, the
 * model and the transcript.
 */
package kd.bos.newdevportal.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.StandInView;
import standin.Store;

/** A standard field's mappings (remove one, with the mapping permission) and a field kind's property page. */
class FieldMapAndPropertyTest {

    private Host host;

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/entitydesigner.json"));
        host = new Host();
    }

    @Test
    void aRemovedMappingIsSavedAtOnce() {
        host.open("fieldslistplugin");
        // Follows the mapcount link of list row 0, which opens bos_devpn_fieldmap.
        host.step("listlink:mapcount@0");
        assertEquals("bos_devpn_fieldmap", host.active().getFormId());
        host.step("row:entryentity=0");
        host.step("op:removemap");
        host.step("confirm:Yes");
        // Right after the confirm, with no save step, field 201 in the Store has one mapping left,
        // kdtest_order.
        DynamicObject field = Store.get().find("bos_devpn_field", 201);
        assertEquals(1, field.getDynamicObjectCollection("entryentity").size());
        assertEquals("kdtest_order", field.getDynamicObjectCollection("entryentity").get(0).getString("entity"));
    }

    @Test
    void removingAMappingNeedsThePermission() throws Exception {
        com.alibaba.fastjson.JSONObject data = com.alibaba.fastjson.JSON.parseObject(Files.readString(Path.of("../data/entitydesigner.json")));
        // With user 2 in the same data, removemap gives the missing-permission message.
        data.put("currentUser", 2);
        Path guest = Files.createTempFile("entitydesigner", ".json");
        Files.writeString(guest, data.toJSONString());
        Store.load(guest);
        host.open("fieldslistplugin");
        host.step("listlink:mapcount@0");
        host.step("row:entryentity=0");
        host.step("op:removemap");
        assertTrue(host.transcript().contains("[bos_devpn_fieldmap] message: 没有\"标准字段\"的“映射”权限，请添加权限后再试。"));
    }

    @Test
    void comboItemsComeFromTheItemsEditor() {
        StandInView view = host.open("bos_devpn_propcombo?number=kdtest_color");
        // fieldname is fk_ followed by the number given in the URL.
        assertEquals("fk_kdtest_color", view.getModel().getValue("fieldname"));
        host.step("click:items");
        host.step("return:{\"value\":[{\"value\":\"1\",\"caption\":\"红\"}]}");
        // The editor returns a value array; the page stores it as a JSON string with caption
        // written before value.
        assertEquals("[{\"caption\":\"红\",\"value\":\"1\"}]", view.getModel().getValue("items"));
    }

    @Test
    void aComboFieldIsSavedWithItsItems() {
        host.open("bos_devpn_field");
        // The steps fill the field form, move to the combo property page, add two items in the
        // items editor, confirm with btnok, then go back to the field form to save.
        for (String step : new String[] {"set:number=color", "set:name=颜色", "set:fieldtype=ComboProp", "focus:bos_devpn_propcombo",
                "click:items", "click:btnadd", "set:fcaption=红", "set:fvalue=R", "click:btnadd", "set:fcaption=蓝", "set:fvalue=B",
                "click:btnok", "focus:bos_devpn_field", "op:save"}) {
            host.step(step);
        }
        // The number set as color is saved as kdtest_color, so the new row is found by that.
        DynamicObject field = Store.get().rows("bos_devpn_field").stream().filter(r -> "kdtest_color".equals(r.getString("number"))).findFirst().get();
        // xml_tag holds the items as XML: each value in a Value element and each caption under its
        // language, here zh_CN.
        assertTrue(field.getString("xml_tag").contains("<Value>R</Value>"));
        assertTrue(field.getString("xml_tag").contains("<zh_CN>蓝</zh_CN>"));
    }

    @Test
    void theF7ReturnsThePickedUnmappedFields() {
        host.open("bos_devpn_fieldsf7?fieldid=202");
        // Pressing OK with no row picked gives the at-least-one tip.
        host.step("click:btnok");
        assertTrue(host.transcript().contains("[bos_devpn_fieldsf7] tip: 至少选择一条记录。"));
        // the contract's amount is mapped already: it is not offered
        assertEquals("signdate", host.active().getModel().getValue("fieldnumber", 1));
        // Row 2 is org of entity E1, which comes back as fieldnumber and entity.
        host.step("row:entryentity=2");
        host.step("click:btnok");
        assertTrue(host.transcript().contains("[bos_devpn_fieldsf7] returnData: [{\"fieldnumber\":\"org\",\"entity\":\"E1\"}]"));
    }
}
