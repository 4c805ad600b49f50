/*
 * Tests the operation business rule editors: the rule list ide_opbizrulelist with its per-rule
 * edit form, the rule type selection list, and the rule set form opbizrulesetedit. Before each
 * test, data is loaded with two rule types and a special extension lock; some tests load their own
 * data. Views are driven by host steps, and tips and enable changes are counted in the transcript.
 * host.active() is the form opened last, here the rule edit form over the list.
 */
package kd.bos.designer.property.opbizrule;

import static kd.bos.designer.property.EditorTestSupport.context;
import static kd.bos.designer.property.EditorTestSupport.count;
import static kd.bos.designer.property.EditorTestSupport.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import standin.Host;
import standin.StandInView;
import standin.Store;

class OpBizRuleEditorsTest {
    /**
     * r1 is an enabled writeback rule; r2 is disabled and inherited.
     */
    private static final String RULES = "[{\"Id\":\"r1\",\"RuleType\":\"writeback\",\"Key\":\"wb\",\"Name\":\"反写\",\"Enable\":true},"
            + "{\"Id\":\"r2\",\"RuleType\":\"autocode\",\"Key\":\"code\",\"Name\":\"编码\",\"Enable\":false,\"Inherit\":true}]";

    @BeforeEach
    void data() {
        // The lock is a special lock on the serverservice property of operation op_save in
        // ext_order, used by the lock test.
        Store.load("{'data':{'bos_opbizruletype':[{'id':'writeback','name':'反写','desc':'反写上游'},{'id':'autocode','name':'自动编码','desc':'生成编号'}],"
                + "'bos_extlock':[{'entityid':'ext_order','elementtype':'Operation','elementid':'op_save','property':'serverservice','locktype':'speciallock'}]}}");
    }

    @Test
    void editingARuleChecksDuplicateKeysAndTheListReturnsTheRules() {
        Host host = new Host();
        StandInView list = open(host, "ide_opbizrulelist", Map.of("MetaContext", context(), "OpBizRules", RULES));
        host.step("item:advcontoolbarap/btnedit");
        // Edit needs a selected row first.
        assertEquals(1, count(host, "tip: 请先选择一种服务。"));
        host.step("row:entryentity=0");
        host.step("item:advcontoolbarap/btnedit");
        // The edit form shows the desc of the writeback type from bos_opbizruletype.
        assertEquals("反写上游", host.active().getModel().getValue("fdesc"));
        // CODE clashes with r2's key code although the case differs, so keys are compared ignoring
        // case.
        host.step("set:frulekey=CODE");
        host.step("click:btnok");
        assertEquals(1, count(host, "tip: 服务标识不允许重复。"));
        host.step("set:frulekey=wb2");
        host.step("click:btnok");
        // An accepted edit is written back into row 0 of the list.
        assertEquals("wb2", list.getModel().getValue("fkey", 0));
        host.step("click:btnok");
        // The edited r1 gains an empty Precondition and PreconditionDesc, while r2 keeps exactly
        // its fields, Inherit included.
        assertEquals(JSON.parseArray("[{\"Enable\":true,\"Id\":\"r1\",\"Key\":\"wb2\",\"Name\":\"反写\",\"Precondition\":\"\",\"PreconditionDesc\":\"\",\"RuleType\":\"writeback\"},"
                + "{\"Enable\":false,\"Id\":\"r2\",\"Inherit\":true,\"Key\":\"code\",\"Name\":\"编码\",\"RuleType\":\"autocode\"}]"),
                JSON.parseArray(JSON.toJSONString(list.getReturnData())));
    }

    @Test
    void aNewRuleComesBackEnabled() {
        Host host = new Host();
        StandInView list = open(host, "ide_opbizrulelist", Map.of("MetaContext", context(), "OpBizRules", RULES));
        host.step("item:advcontoolbarap/btnadd");
        // Opens the type selection; the double click on row 0 picks a type.
        host.step("click:fruletypename");
        host.step("dblrow:entryentity=0");
        host.step("set:frulekey=wb2");
        host.step("set:frulename=反写二");
        // The first OK closes the rule edit form, the second closes the list.
        host.step("click:btnok");
        host.step("click:btnok");
        // The new rule is third, after r1 and r2, and Enable is true though it was never set.
        assertEquals(true, ((Map<?, ?>) ((List<?>) list.getReturnData()).get(2)).get("Enable"));
    }

    @Test
    void aSpecialLockKeepsInheritedRulesFromEditAndDelete() {
        Host host = new Host();
        // No MetaContext here; entityId and opId match the special lock in bos_extlock.
        open(host, "ide_opbizrulelist", Map.of("OpBizRules", RULES, "entityId", "ext_order", "opId", "op_save"));
        // On open, edit and delete are disabled once, and the enabled box of row 1, the inherited
        // r2, is locked.
        assertEquals(1, count(host, "enable [btnedit, btndel] = false"));
        assertEquals(1, count(host, "enable row 1 [fenabled] = false"));
        host.step("row:entryentity=0");
        host.step("row:entryentity=1");
        // Across the two row selections, the buttons are disabled exactly once more.
        assertEquals(2, count(host, "enable [btnedit, btndel] = false"));
    }

    @Test
    void theSelectionListOffersTheTypesOfTheMasterAppAndEntity() {
        // app2's master is app1, numbered demo_app; autocode is limited to demo_app and
        // demo_order, other to app x, and retired is disabled.
        Store.load("{'data':{'t_meta_bizapp':[{'fid':'app1','fnumber':'demo_app'},{'fid':'app2','fnumber':'demo_ext','fmasterid':'app1'}],"
                + "'bos_opbizruletype':[{'id':'writeback','name':'反写','desc':'反写上游'},{'id':'autocode','name':'自动编码','desc':'生成编号',"
                + "'appnumbers':'demo_app','entitynumbers':'demo_order'},{'id':'other','name':'其他','desc':'其他应用','appnumbers':'x'},"
                + "{'id':'retired','name':'停用','desc':'停用','disable':true}]}}");
        Host host = new Host();
        StandInView view = open(host, "ide_opbizruleselectlist", Map.of("isproformdesign", "true",
                "proEntityStr", JSON.toJSONString(((java.util.List<?>) context()).get(0)), "bizappid", "app2", "RuleTypeId", "autocode"));
        // Two rows: writeback, which has no limits, and autocode, allowed through app2's master
        // app; other and retired are left out.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        host.step("click:btnok");
        // OK with no row picked returns the type given as RuleTypeId.
        assertEquals("autocode", ((kd.bos.entity.operate.bizrule.OpBizRuleType) view.getReturnData()).getId());
    }

    @Test
    void ruleSetKeepsTheCheckedEntityOperationsAndSavesThemAsEntryRows() {
        // refresh's operation type is not marked entityoperation.
        Store.load("{'data':{'bos_opbizruletype':[{'id':'writeback','name':'反写'}],'bos_objecttype':[{'id':'demo_order','name':'订单'}],"
                + "'bos_operationtype':[{'id':'save','entityoperation':true},{'id':'submit','entityoperation':true},{'id':'refresh'}],"
                + "'bos_entityoperation':[{'entitynumber':'demo_order','key':'save','type':'save','name':{'zh_CN':'保存'}},"
                + "{'entitynumber':'demo_order','key':'submit','type':'submit','name':{'zh_CN':'提交'}},"
                + "{'entitynumber':'demo_order','key':'refresh','type':'refresh','name':{'zh_CN':'刷新'}}]}}");
        Host host = new Host();
        StandInView view = open(host, "opbizrulesetedit", Map.of("ruletype", "writeback"));
        // With ruletype passed in, the rule type field is disabled once.
        assertEquals(1, count(host, "enable [opbizrule] = false"));
        host.step("set:objecttype=demo_order");
        // Node 0 gets save and submit; refresh is left out.
        assertEquals(2, ((kd.bos.form.control.TreeView) view.getControl("optree")).findNode("0").getChildren().size());
        host.step("check:optree=save");
        host.step("check:optree=submit");
        host.step("remove:selectedoperations=submit");
        host.step("op:save");
        // The saved form data is the first row Store holds for opbizrulesetedit.
        kd.bos.dataentity.entity.DynamicObject saved = Store.get().rows("opbizrulesetedit").get(0);
        assertEquals("writeback", saved.getString("opbizrule"));
        // Only save becomes an entry row, since submit was removed from the selection before
        // saving.
        assertEquals(List.of("save"), saved.getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("operationkey")).toList());
    }
}
