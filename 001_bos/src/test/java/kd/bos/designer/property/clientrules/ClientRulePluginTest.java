/*
 * Tests the client rule editor ide_clientrules. It shows each rule's condition script as a
 * readable description, with an action grid for the selected rule, and turns both back into
 * scripts on OK. Each test opens the editor with the shared designer context, drives it with host
 * steps, and counts tips in the transcript.
 */
package kd.bos.designer.property.clientrules;

import static kd.bos.designer.property.EditorTestSupport.context;
import static kd.bos.designer.property.EditorTestSupport.count;
import static kd.bos.designer.property.EditorTestSupport.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.StandInView;
import standin.Store;

class ClientRulePluginTest {
    /**
     * Two rules in their stored shape: a condition script, plus an actions string holding a JSON
     * array of action scripts.
     */
    private static final List<Map<String, Object>> RULES = List.of(
            Map.of("condition", "g('billno') == 'A' && g('hqty') > 2",
                    "actions", "[\"lockf('billno')\",\"setf('hqty','mustinput','true')\"]"),
            Map.of("condition", "g('org') == null", "actions", "[\"hidef('saleorg')\"]"));

    @BeforeEach
    void data() {
        // Action types looked up by id; as the asserts show, hidef is listed as HideFieldAction
        // and LockFieldAction is saved as lockf.
        Store.load("{'data':{'bos_formruleactiontype':[{'id':'LockFieldAction','name':'锁定字段'},{'id':'HideFieldAction','name':'隐藏字段'},"
                + "{'id':'SetFieldAction','name':'设置字段属性'}]}}");
    }

    @Test
    void rulesAreShownAsConditionsAndActionsAndSavedBackAsScripts() {
        Host host = new Host();
        StandInView view = open(host, "ide_clientrules", Map.of("context", context(), "metaType", "formmeta", "itemId", "f_no", "value", RULES));
        // Script to description: g('billno') becomes billno, 'A' becomes "A", and && becomes and.
        assertEquals("billno == \"A\" and hqty > 2", view.getModel().getValue("predescription", 0));
        // Before any row step, the action grid already shows the first rule's two actions.
        assertEquals(2, view.getModel().getEntryRowCount("trueentryentity"));
        host.step("row:entryentity=1");
        // The action grid follows the selected rule: rule 1 has its single hidef action.
        assertEquals("HideFieldAction", view.getModel().getValue("trueruleid", 0));
        // a new rule gets the condition and action set next, the others keep theirs
        host.step("item:advcontoolbarap/add");
        host.step("button:predescription");
        // Feeds back what the condition editor returns, filling both the description and the
        // script of the new rule.
        host.step("return:{'RuleDescription':'组织 为空','RuleCondition':\"g('org') == null\"}");
        host.step("item:advcontoolbarap1/trueadd");
        // The lock action's Expression lists the field saleorg, which is saved below as
        // lockf('saleorg').
        host.step("return:{'Description':'锁定字段','Id':'LockFieldAction','Expression':\"{'Fields':[{'Id':'saleorg'}]}\"}");
        host.step("click:btnok");
        JSONObject r = (JSONObject) JSON.toJSON(view.getReturnData());
        assertEquals("f_no", r.getString("itemId"));
        // Rules that were not touched come back with their original scripts.
        assertEquals("g('billno') == 'A' && g('hqty') > 2", r.getJSONArray("value").getJSONObject(0).getString("condition"));
        assertEquals("[\"hidef('saleorg')\"]", r.getJSONArray("value").getJSONObject(1).getString("actions"));
        assertEquals("g('org') == null", r.getJSONArray("value").getJSONObject(2).getString("condition"));
        assertEquals("[\"lockf('saleorg')\"]", r.getJSONArray("value").getJSONObject(2).getString("actions"));
    }

    @Test
    void aRuleWithoutDescriptionStopsTheSaveAndActionsNeedARule() {
        Host host = new Host();
        StandInView view = open(host, "ide_clientrules", Map.of("context", context(), "metaType", "formmeta"));
        // With no rule rows yet, adding an action is refused with a tip.
        host.step("item:advcontoolbarap1/trueadd");
        assertEquals(1, count(host, "tip: 请添加规则条件行。"));
        host.step("item:advcontoolbarap/add");
        host.step("click:btnok");
        // The new rule has no description, so OK stops on it, numbered from 1.
        assertEquals(1, count(host, "tip: 前置条件描述序号第1行未填写完整。"));
        // A typed description alone lets the save go through, with no condition picked in the
        // editor.
        host.step("set:predescription=总是");
        host.step("click:btnok");
        assertEquals(1, ((List<?>) ((Map<?, ?>) view.getReturnData()).get("value")).size());
    }
}
