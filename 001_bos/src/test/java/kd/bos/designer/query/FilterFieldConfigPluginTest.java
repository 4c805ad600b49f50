package kd.bos.designer.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import standin.Host;
import standin.Store;

/** The filter fields of a report: each field of its filter panel bound to a field of its query data source. */
class FilterFieldConfigPluginTest {

    /**
     * Three lists: the report layout, whose filter panel holds billno and customer; the fields
     * themselves, one text and one base data; and the query data source e1, given as a nested JSON
     * string.
     */
    private static final String PARAMS = "{\"itemId\":\"rp1\",\"metaType\":\"formmeta\",\"propertyName\":\"FilterFieldConfig\",\"context\":[[{\"_Type_\":\"FormAp\",\"Id\":\"r1\",\"Key\":\"kdtest_rpt\"},{\"_Type_\":\"FlexPanelAp\",\"Id\":\"p1\",\"Key\":\"reportcommfilterpanelap\",\"ParentId\":\"r1\"},{\"_Type_\":\"FieldAp\",\"Id\":\"fa1\",\"Key\":\"billno\",\"Name\":\"单号\",\"ParentId\":\"p1\"},{\"_Type_\":\"FieldAp\",\"Id\":\"fa2\",\"Key\":\"customer\",\"Name\":\"客户\",\"ParentId\":\"p1\"}],[{\"_Type_\":\"TextField\",\"Id\":\"f1\",\"Key\":\"billno\",\"FieldName\":\"fbillno\"},{\"_Type_\":\"BasedataField\",\"Id\":\"f2\",\"Key\":\"customer\",\"FieldName\":\"fcustomerid\"}],[{\"QueryDataSource\":\"{\\\"_Type_\\\":\\\"QueryDataSource\\\",\\\"DataSourceId\\\":\\\"e1\\\"}\"}]]}";

    private final Host host = new Host();

    @BeforeEach
    void load() throws Exception {
        // The data file path is resolved against the working directory.
        Store.load(Path.of("../data/query.json"));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("filterfieldconfigplugin");
        p.setCustomParams(JSON.parseObject(PARAMS));
        host.open(p, null);
    }

    @Test
    void bindsEachPanelFieldToTheDataSourcesFieldOfItsKindAndReturnsThem() {
        host.step("click:btnok");
        // The return data is logged as JSON after its prefix, starting at the first brace.
        String returned = host.transcript().stream().filter(l -> l.startsWith("[filterfieldconfigplugin] returnData: ")).findFirst().orElse("");
        com.alibaba.fastjson.JSONArray fields = JSON.parseObject(returned.substring(returned.indexOf('{'))).getJSONObject("value").getJSONArray("ReportFilterFields");
        // Each panel field binds to the field of the same key, gets the same compare type id and
        // data source e1.
        assertEquals("billno|billno|67|e1", row(fields.getJSONObject(0)));
        assertEquals("customer|customer|67|e1", row(fields.getJSONObject(1)));
    }

    @Test
    void aBaseDataFieldOffersTheBaseDataCompareTypes() {
        host.step("row:entryentity=1");
        host.step("click:comparetypename");
        String shown = host.transcript().stream().filter(l -> l.startsWith("[filterfieldconfigplugin] showForm ide_rpt_combo")).findFirst().orElse("");
        String items = JSON.parseObject(shown.substring(shown.indexOf('{'))).getString("comboItems");
        // The combo items are passed as Base64 of UTF-8 JSON.
        com.alibaba.fastjson.JSONArray types = JSON.parseArray(new String(java.util.Base64.getDecoder().decode(items), java.nio.charset.StandardCharsets.UTF_8));
        // The base data field offers one compare type.
        assertEquals("67:等于", types.stream().map(t -> ((com.alibaba.fastjson.JSONObject) t).getString("id") + ":" + ((com.alibaba.fastjson.JSONObject) t).getString("name")).collect(java.util.stream.Collectors.joining(",")));
    }

    private static String row(com.alibaba.fastjson.JSONObject f) {
        // One returned filter field as Key|FieldName|CompareTypeId|DataSourceId.
        return f.getString("Key") + "|" + f.getString("FieldName") + "|" + f.getString("CompareTypeId") + "|" + f.getString("DataSourceId");
    }

    @Test
    void choosingAFieldNeedsADataSource() {
        host.step("row:entryentity=1");
        // With the data source cleared, picking a field stops at a tip.
        host.step("set:datasourceid=");
        host.step("click:filterfieldname");
        assertTrue(host.transcript().contains("[filterfieldconfigplugin] tip: 请先选择数据源。"));
    }
}
