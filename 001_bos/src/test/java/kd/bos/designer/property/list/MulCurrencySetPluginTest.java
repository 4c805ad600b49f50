/*
 * Tests the editor for a list's multi-currency settings. It lists the grid's amount columns with a
 * check box each. On OK it returns every listed field with its Enabled flag.
 */
package kd.bos.designer.property.list;

import static kd.bos.designer.property.EditorTestSupport.context;
import static kd.bos.designer.property.EditorTestSupport.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.StandInView;
import standin.Store;

class MulCurrencySetPluginTest {
    /**
     * List layout: grid gv holds decimal columns for amount and hqty, group g1 holding a decimal
     * column for tax, and a plain column for billno.
     */
    private static final String LIST_ITEMS = "[{\"_Type_\": \"BillListAp\", \"Id\": \"billlistap\", \"Key\": \"billlistap\", \"ParentId\": \"listformap\"}, {\"_Type_\": \"ListGridViewAp\", \"Id\": \"gv\", \"Key\": \"gridview\", \"ParentId\": \"billlistap\"}, {\"_Type_\": \"DecimalListColumnAp\", \"Id\": \"c1\", \"Key\": \"c1\", \"ParentId\": \"gv\", \"ListFieldId\": \"amount\"}, {\"_Type_\": \"ListColumnGroupAp\", \"Id\": \"g1\", \"Key\": \"g1\", \"ParentId\": \"gv\"}, {\"_Type_\": \"DecimalListColumnAp\", \"Id\": \"c2\", \"Key\": \"c2\", \"ParentId\": \"g1\", \"ListFieldId\": \"tax\"}, {\"_Type_\": \"DecimalListColumnAp\", \"Id\": \"c4\", \"Key\": \"c4\", \"ParentId\": \"gv\", \"ListFieldId\": \"hqty\"}, {\"_Type_\": \"ListColumnAp\", \"Id\": \"c3\", \"Key\": \"c3\", \"ParentId\": \"gv\", \"ListFieldId\": \"billno\"}]";

    @Test
    void listsTheAmountColumnsOfTheGridAndReturnsWhichAreEnabled() {
        Store.load("{}");
        // Entity items of the shared context, extended with two AmountFields under different
        // parents, e0 and e1.
        JSONArray items = (JSONArray) JSON.toJSON(((List<?>) context()).get(0));
        items.add(JSON.parse("{'_Type_':'AmountField','Id':'f_amount','Key':'amount','Name':'金额','ParentId':'e0'}"));
        items.add(JSON.parse("{'_Type_':'AmountField','Id':'f_tax','Key':'tax','Name':'税额','ParentId':'e1'}"));
        Host host = new Host();
        // With isproformdesign true, fields are read from proEntityStr; the Store is empty and
        // EntityId names nosuch, yet the rows still appear.
        StandInView view = open(host, "mulcurrencysetplugin", Map.of("isproformdesign", "true", "proEntityStr", items.toJSONString(),
                "context", List.of(List.of(Map.of("Id", "billlistap", "EntityId", "nosuch")), JSON.parseArray(LIST_ITEMS)),
                "itemId", "billlistap", "propertyName", "MulCurrencyFields",
                "value", Map.of("MulCurrencyFields", List.of(Map.of("FieldName", "tax", "Enabled", false)))));
        // Two rows, amount and tax: the columns bound to the added AmountFields, with tax reached
        // through group g1.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // Row 1 is tax, and it shows the name of its entity.
        assertEquals("明细", view.getModel().getValue("entityname", 1).toString());
        host.step("row:entryentity=0");
        // Unchecks amount, row 0.
        host.step("set:checked=false");
        host.step("click:btnok");
        JSONArray fields = ((JSONObject) JSON.toJSON(((Map<?, ?>) view.getReturnData()).get("value"))).getJSONArray("MulCurrencyFields");
        assertEquals("[amount, tax]", fields.stream().map(f -> ((JSONObject) f).getString("FieldName")).toList().toString());
        // Both come back false: amount was just unchecked, and tax keeps the false it was passed;
        // unchecked fields are still returned.
        assertEquals(List.of(false, false), fields.stream().map(f -> ((JSONObject) f).getBoolean("Enabled")).toList());
    }
}
