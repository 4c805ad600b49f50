/*
 * Tests the report field-selection form in sort-field mode. The form is shown from the designer
 * with the query data source DS. Pressing OK with nothing checked returns null, while checking a
 * field returns a map whose SortDS list holds a DSField for that field.
 */
package kd.bos.designer.property.report;

import static kd.bos.designer.property.EditorTestSupport.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import standin.Host;
import standin.StandInView;
import standin.Store;

class FieldSelectEditTest {
    /**
     * A query data source numbered ds_order with two fields, billno and amount; the test checks
     * amount.
     */
    private static final String DS = "{'name':'销售订单','number':'ds_order','selectentry':[{'fieldname':'billno','datatype':'text',"
            + "'displayname':'单据编号'},{'fieldname':'amount','datatype':'amount','displayname':'金额'}]}";

    @Test
    void sortFieldsOfADataSourceAreReturnedOnlyWhenChecked() {
        Store.load("{}");
        Host host = new Host();
        open(host, "standin_designer", Map.of());
        // The source is passed as JSON text under data, not as an object. dsType 4 and funckey
        // sortfields select the source kind and the sort mode.
        String params = JSON.toJSONString(Map.of("dsType", "4", "type", "query", "data", JSON.parse(DS).toString(), "funckey", "sortfields"));
        host.step("show:fieldselectedit=" + params);
        StandInView first = host.active();
        host.step("click:btnok");
        assertNull(first.getReturnData());
        host.step("show:fieldselectedit=" + params);
        StandInView view = host.active();
        // Checks the tree node of the amount field.
        host.step("check:fieldtree=amount$$amount");
        host.step("click:btnok");
        List<?> sort = (List<?>) ((Map<?, ?>) view.getReturnData()).get("SortDS");
        DSField field = (DSField) sort.get(0);
        // The DSField takes its key and data type from the field, its entity id from the source
        // number ds_order, and its name from displayname.
        assertEquals(List.of("amount", "amount", "ds_order", "金额"),
                List.of(field.getFieldKey(), field.getDataType(), field.getEntityId(), field.getFieldName().toString()));
    }
}
