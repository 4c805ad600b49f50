/*
 * Each test reloads ../data/entitydesigner.json into a new Host before opening the business rule
 * page for an entity. The first test reads entity E1's existing rule row, adds a second rule,
 * opens the service editor for its true-branch action and returns an action JSON to the page. The
 * second opens E2 and adds an action straight away, expecting the add-a-rule tip.
 */
package kd.bos.newdevportal.entity.designer.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandInView;
import standin.Store;

/** The business rules tab: an entity's rules with their actions; a new rule gets an action from the service editor. */
class BusinessRulesTest {

    /**
     * Replaced before each test, so every test starts with its own transcript and active page.
     */
    private Host host;

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/entitydesigner.json"));
        host = new Host();
    }

    @Test
    void aNewRuleTakesTheActionTheServiceEditorReturns() {
        StandInView view = host.open("bos_devpn_businessrule?entityId=E1");
        assertEquals("金额大于0", view.getModel().getValue("predescription", 0));
        assertEquals("清空签订日期", view.getModel().getValue("truerulename", 0));
        host.step("item:advcontoolbarap/add");
        host.step("row:entryentity=1");
        host.step("set:description=清空金额规则");
        host.step("item:advcontoolbarap1/trueadd");
        assertEquals("ide_serviceedit", host.active().getFormId());
        // Expression is JSON inside a string, hence the doubled escapes; its Fields names amount.
        host.step("return:{\"Description\":\"清空金额\",\"Id\":\"ClearValueAction\",\"RaiseEventType\":1,"
                + "\"Expression\":\"{\\\"_Type_\\\":\\\"ClearValueAction\\\",\\\"ActionType\\\":\\\"ClearValueAction\\\",\\\"Fields\\\":\\\"amount\\\"}\"}");
        // With rule row 1 focused, the action grid's row 0 now shows the returned Description, and
        // rule row 1's trueactions keeps the action with its Fields.
        assertEquals("清空金额", view.getModel().getValue("truerulename", 0));
        assertTrue(String.valueOf(view.getModel().getValue("trueactions", 1)).contains("\"Fields\":\"amount\""));
    }

    @Test
    void actionsNeedARule() {
        host.open("bos_devpn_businessrule?entityId=E2");
        host.step("item:advcontoolbarap1/trueadd");
        assertTrue(host.transcript().contains("[bos_devpn_businessrule] tip: 请添加规则条件。"));
    }
}
