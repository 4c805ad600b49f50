/*
 * Tests for the validator option editors: custom validator class, reference to another operation,
 * regex and grouped unique fields. Each test opens the plugin with a Parameter or MetaContext and
 * presses OK with bad input to provoke a tip. It then fixes the input and checks the JSONObject
 * returned. Store is emptied before each test.
 */
package kd.bos.designer.property.validrule;

import static kd.bos.designer.property.EditorTestSupport.context;
import static kd.bos.designer.property.EditorTestSupport.count;
import static kd.bos.designer.property.EditorTestSupport.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.StandInView;
import standin.Store;

class ValidationEditorsTest {
    @BeforeEach
    void data() { Store.load("{}"); }

    @Test
    void dynamicValidatorNeedsAClassNameAndReturnsIt() {
        Host host = new Host();
        StandInView view = open(host, "dynamicvalidatoroptplugin", Map.of("Parameter", Map.of("RunClass", "kd.demo.Old")));
        assertEquals("kd.demo.Old", view.getModel().getValue("classname"));
        // A class name of only a space counts as empty and triggers the class-name tip.
        host.step("set:classname= ");
        host.step("click:btnok");
        assertEquals(1, count(host, "tip: 请录入自定义校验器类名。"));
        host.step("set:classname=kd.demo.OrderValidator");
        host.step("click:btnok");
        assertEquals("kd.demo.OrderValidator", ((JSONObject) view.getReturnData()).getString("runClass"));
        // A valid OK both returns the data and closes the view.
        assertTrue(view.isClosed());
    }

    @Test
    void refOtherOperationOffersOnlySaveOperations() {
        Host host = new Host();
        StandInView view = open(host, "refotheropvalidatorplugin", Map.of("MetaContext", context()));
        // Only the save-type operations of the context are offered, and the first one, save, is
        // preselected.
        assertEquals(1, count(host, "comboItems refotherop = [save:保存, draft:暂存]"));
        assertEquals("save", view.getModel().getValue("refotherop"));
        // Clearing the combo makes OK show the empty-operation tip.
        host.step("set:refotherop=");
        host.step("click:btnok");
        assertEquals(1, count(host, "tip: 引用操作代码不能为空"));
        host.step("set:refotherop=draft");
        host.step("click:btnok");
        assertEquals("draft", ((JSONObject) view.getReturnData()).getString("operationKey"));
    }

    @Test
    void regexValidatorChecksOneEntityAndAPatternThenReturnsFields() {
        Host host = new Host();
        StandInView view = open(host, "regexvalidateoptplugin",
                Map.of("MetaContext", context(), "Parameter", Map.of("Fields", List.of(Map.of("Id", "billno")))));
        // The saved Fields, given by Id, appear in the selected list with their display names.
        assertEquals(1, count(host, "items selectedfields = [billno:单据编号]"));
        host.step("check:ffieldtree=remark");
        host.step("click:btnok");
        // Checking remark beside billno spans two entities, so OK is refused with the
        // single-entity tip.
        assertEquals(1, count(host, "tip: 本校验器一次只能检查单个实体上的字段"));
        host.step("uncheck:ffieldtree=remark");
        host.step("set:validatetype=cust");
        host.step("click:btnok");
        // The cust validate type needs a regex; without one OK shows the regex tip.
        assertEquals(1, count(host, "tip: 请填写正则表达式"));
        host.step("set:fregex=^SO[0-9]+$");
        host.step("click:btnok");
        JSONObject v = (JSONObject) view.getReturnData();
        assertEquals("^SO[0-9]+$", v.getString("regex"));
        // The returned fields are objects keyed by lowercase id, not by the input's Id.
        assertEquals("[{\"id\":\"billno\"}]", JSON.toJSONString(v.get("fields")));
    }

    @Test
    void removingFromTheSelectedListUnchecksTheTree() {
        Host host = new Host();
        open(host, "regexvalidateoptplugin", Map.of("MetaContext", context(), "Parameter", Map.of("Fields", List.of(Map.of("Id", "billno")))));
        // Removing billno from the selected list also unchecks it in the tree. The email type then
        // fails with the empty-fields tip, because no field is left.
        host.step("remove:selectedfields=billno");
        host.step("set:validatetype=email");
        host.step("click:btnok");
        assertEquals(1, count(host, "tip: 字段不能为空"));
    }

    @Test
    void groupedUniqueNeedsAFieldAndReturnsTheCheckedFields() {
        Host host = new Host();
        List<?> items = (List<?>) ((List<?>) context()).get(0);
        // The grouped-unique editor takes the entity items as proEntityStr JSON in product form
        // design mode, not a MetaContext.
        StandInView view = open(host, "grpfieldsuniqueoptplugin", Map.of("isproformdesign", "true", "proEntityStr", JSON.toJSONString(items)));
        host.step("click:btnok");
        assertEquals(1, count(host, "tip: 字段不能为空"));
        host.step("check:ffieldtree=billno");
        host.step("check:ffieldtree=org");
        host.step("set:ischeckemptyvalue=true");
        host.step("click:btnok");
        JSONObject v = (JSONObject) view.getReturnData();
        // The fields come back in the order they were checked, billno before org.
        assertEquals("[{\"id\":\"billno\"},{\"id\":\"org\"}]", JSON.toJSONString(v.get("fields")));
        assertEquals(Boolean.TRUE, v.getBoolean("isCheckEmptyValue"));
    }
}
