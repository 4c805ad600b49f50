/*
 * Tests for the org relation editors: the add-relation dialog opened from a designer, the relation
 * list and the relation config form. Each test drives a Host with text steps: "click:" presses a
 * control, "reply:" answers the picker that the click opened, and "set:" writes a field. Each test
 * then either counts transcript lines through count, or reads the data the view returns after
 * btnok. Store is emptied before each test, so all data comes from context() and the parameters
 * built here.
 */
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
    /**
     * One relation that already exists, with its detail held as a JSON string inside the array:
     * type S, principal east, trustee hq. The third test relies on hq already being a trustee and
     * on east already delegating to hq.
     */
    private static final String RELATIONS = "[{'detail':'{\"Type\":{\"Name\":\"销售\",\"Number\":\"S\"},"
            + "\"Principal\":{\"Name\":\"华东\",\"Number\":\"east\"},\"Trustee\":{\"Name\":\"总部\",\"Number\":\"hq\"}}'}]";

    @BeforeEach
    void data() { Store.load("{}"); }

    /**
     * Opens the designer first so the dialog has an opener. It then shows the add-relation form
     * with the shared context, the item f_org and RELATIONS, and returns the host with that dialog
     * active.
     */
    private Host openRelation() {
        Host host = new Host();
        open(host, "standin_designer", Map.of());
        host.step("show:orgrelationcnfplugin/addrelation={'context':" + JSON.toJSONString(context()) + ",'itemId':'f_org','relations':" + RELATIONS + "}");
        return host;
    }

    @Test
    void relationNeedsTypeAndBothOrgsAndIsReturned() {
        Host host = openRelation();
        // Keeps a reference to the dialog itself, because its return data is read only after the
        // picker steps that follow.
        StandInView view = host.active();
        host.step("click:relationtype2");
        host.step("reply:{'Name':'采购','Number':'P'}");
        // A type is set but no principal org, so OK is refused with the principal-org error
        // exactly once.
        host.step("click:btnok");
        assertEquals(1, count(host, "error: 请选择委托组织。"));
        host.step("click:principalorg2");
        // The principal picker opens modally and receives the org fields from the context,
        // beginning with f_org2 under parent e0.
        assertEquals(1, count(host, "showForm ide_field_single_select (Modal) params {\"value\":[{\"ParentId\":\"e0\",\"_Type_\":\"OrgField\",\"Id\":\"f_org2\""));
        host.step("reply:{'Name':'华南','Number':'south'}");
        host.step("click:trusteeorg2");
        host.step("reply:{'Name':'华北','Number':'north'}");
        host.step("click:btnok");
        JSONObject r = (JSONObject) JSON.toJSON(view.getReturnData());
        assertEquals("P", r.getJSONObject("Type").getString("Number"));
        assertEquals("north", r.getJSONObject("Trustee").getString("Number"));
        // No direction is ever set in the steps, yet the returned relation carries the direction
        // index toorg.
        assertEquals("toorg", r.getJSONObject("Direct").getString("Index"));
    }

    @Test
    void aClearedPrincipalIsAskedForAgain() {
        Host host = openRelation();
        host.step("click:relationtype2");
        host.step("reply:{'Name':'采购','Number':'P'}");
        host.step("click:principalorg2");
        host.step("reply:{'Name':'华南','Number':'south'}");
        host.step("click:trusteeorg2");
        host.step("reply:{'Name':'华北','Number':'north'}");
        // the picker's clear signal
        host.step("click:principalorg2");
        host.step("reply:0");
        // The principal was set earlier and then cleared by reply 0, so OK must report it missing
        // again rather than keep the old org.
        host.step("click:btnok");
        assertEquals(1, count(host, "error: 请选择委托组织。"));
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
        // hq is already the trustee in RELATIONS, so choosing it as trustee again is refused with
        // an error naming hq.
        assertEquals(1, count(host, "error: 总部 已存在受托关系。"));
        host.step("click:principalorg2");
        host.step("reply:{'Name':'总部','Number':'hq'}");
        host.step("click:trusteeorg2");
        host.step("reply:{'Name':'华东','Number':'east'}");
        host.step("click:btnok");
        // Principal hq and trustee east reverse the seeded east-to-hq relation, so the
        // mutual-delegation error names both orgs.
        assertEquals(1, count(host, "error: 华东 已委托。 总部，不能相互委托"));
        host.step("click:trusteeorg2");
        host.step("reply:{'Name':'总部','Number':'hq'}");
        host.step("click:btnok");
        // With both sides set to hq, the same-organization error is reported.
        assertEquals(1, count(host, "error: 委托和受托方不能为同一个组织。"));
    }

    /**
     * Builds the parameters for the list and config forms from the first item list of context().
     * It adds to the item at index 3 one OrgRelation of type S, direction toorg, on org field
     * f_org. The same items are passed both as proEntityStr text and as the context, with itemId
     * f_org2 and metaType entitymeta.
     */
    private static Map<String, Object> designerParams() {
        com.alibaba.fastjson.JSONArray items = (com.alibaba.fastjson.JSONArray) JSON.toJSON(((java.util.List<?>) context()).get(0));
        items.getJSONObject(3).put("OrgRelation", JSON.parse("[{'Type':{'Name':'销售','Number':'S'},'Direct':{'Index':'toorg'},"
                + "'Org':{'Name':'组织','Number':'org','Id':'f_org'}}]"));
        return Map.of("isproformdesign", "true", "proEntityStr", items.toJSONString(), "context", java.util.List.of(items),
                "itemId", "f_org2", "metaType", "entitymeta");
    }

    @Test
    void relationListShowsTheOrgFieldsBesideTheMainOrgAndReturnsTheirRelations() {
        Host host = new Host();
        StandInView view = open(host, "orgrelationcnflistplugin", designerParams());
        // The list holds one row per org field beside the main org, labelled as name followed by
        // key in brackets, here 组织(org).
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("组织(org)", view.getModel().getValue("relationorg", 0));
        host.step("row:entryentity=0");
        host.step("click:relationtype");
        host.step("reply:{'Name':'采购','Number':'P'}");
        host.step("click:btnok");
        // The return data is a list of property changes. Its first entry sets OrgRelationList, and
        // the first relation in it now has type P.
        JSONObject r = ((com.alibaba.fastjson.JSONArray) JSON.toJSON(view.getReturnData())).getJSONObject(0);
        assertEquals("OrgRelationList", r.getString("propertyName"));
        assertEquals("P", r.getJSONArray("value").getJSONObject(0).getJSONObject("Type").getString("Number"));
    }

    @Test
    void relationConfigNeedsTypeDirectionAndFieldInThatOrder() {
        Host host = new Host();
        StandInView view = open(host, "orgrelationconfigplugin", designerParams());
        host.step("click:relationtype2");
        host.step("reply:{'Name':'采购','Number':'P'}");
        host.step("click:btnok");
        // The order of the checks shows here: a missing direction is reported before a missing org
        // field.
        assertEquals(1, count(host, "error: 请选择业务协作关系方向。"));
        host.step("set:relationdirection=toorg");
        host.step("click:btnok");
        assertEquals(1, count(host, "error: 选择委托方组织字段。"));
        host.step("click:orgfield2");
        // The field picker replies with the whole field. Its Name becomes the returned alias and
        // its Key is stored under the relation's Org.
        host.step("reply:{'Id':'f_org','Key':'org','Name':'组织','_Type_':'OrgField'}");
        host.step("click:btnok");
        JSONObject r = ((com.alibaba.fastjson.JSONArray) JSON.toJSON(view.getReturnData())).getJSONObject(0);
        assertEquals("组织", r.getString("alias"));
        assertEquals("org", r.getJSONArray("value").getJSONObject(0).getJSONObject("Org").getString("Key"));
    }
}
