package kd.bos.designer.property.org;

import static kd.bos.designer.property.EditorTestSupport.context;
import static kd.bos.designer.property.EditorTestSupport.count;
import static kd.bos.designer.property.EditorTestSupport.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.StandInView;
import standin.Store;

class OrgRelationEditorsTest {
    private static final String RELATIONS = "[{'detail':'{\"Type\":{\"Name\":\"销售\",\"Number\":\"S\"},"
            + "\"Principal\":{\"Name\":\"华东\",\"Number\":\"east\"},\"Trustee\":{\"Name\":\"总部\",\"Number\":\"hq\"}}'}]";

    @BeforeEach
    void data() { Store.load("{}"); }

    private Host openRelation() {
        Host host = new Host();
        open(host, "standin_designer", Map.of());
        host.step("show:orgrelationcnfplugin/addrelation={'context':" + JSON.toJSONString(context()) + ",'itemId':'f_org','relations':" + RELATIONS + "}");
        return host;
    }

    @Test
    void relationNeedsTypeAndBothOrgsAndIsReturned() {
        Host host = openRelation();
        StandInView view = host.active();
        host.step("click:relationtype2");
        host.step("reply:{'Name':'采购','Number':'P'}");
        host.step("click:btnok");
        assertEquals(1, count(host, "error: 请选择委托组织。"));
        host.step("click:principalorg2");
        assertEquals(1, count(host, "showForm ide_field_single_select (Modal) params {\"value\":[{\"ParentId\":\"e0\",\"_Type_\":\"OrgField\",\"Id\":\"f_org2\""));
        host.step("reply:{'Name':'华南','Number':'south'}");
        host.step("click:trusteeorg2");
        host.step("reply:{'Name':'华北','Number':'north'}");
        host.step("click:btnok");
        JSONObject r = (JSONObject) JSON.toJSON(view.getReturnData());
        assertEquals("P", r.getJSONObject("Type").getString("Number"));
        assertEquals("north", r.getJSONObject("Trustee").getString("Number"));
        assertEquals("toorg", r.getJSONObject("Direct").getString("Index"));
    }

    @Test
    void aTrusteeMayServeOneRelationAndOrgsMayNotDelegateToEachOther() {
        Host host = openRelation();
        host.step("click:relationtype2");
        host.step("reply:{'Name':'采购','Number':'P'}");
        host.step("click:principalorg2");
        host.step("reply:{'Name':'华南','Number':'south'}");
        host.step("click:trusteeorg2");
        host.step("reply:{'Name':'总部','Number':'hq'}");
        host.step("click:btnok");
        assertEquals(1, count(host, "error: 总部 已存在受托关系。"));
        host.step("click:principalorg2");
        host.step("reply:{'Name':'总部','Number':'hq'}");
        host.step("click:trusteeorg2");
        host.step("reply:{'Name':'华东','Number':'east'}");
        host.step("click:btnok");
        assertEquals(1, count(host, "error: 华东 已委托。 总部，不能相互委托"));
        host.step("click:trusteeorg2");
        host.step("reply:{'Name':'总部','Number':'hq'}");
        host.step("click:btnok");
        assertEquals(1, count(host, "error: 委托和受托方不能为同一个组织。"));
    }
}
