/*
 * Runs three wizards on apppages.json, reloaded before each test: inheriting a business object,
 * the extension guide and copying a layout. Results are checked in the Host transcript and in the
 * bos_formmeta and bos_devportal_unitrelform rows that the wizards write.
 */
package kd.bos.newdevportal.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** Inheriting a business object or copying a layout into a page of yours, and the guide to extend another developer's page. */
class PageWizardsTest {

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/apppages.json"));
    }

    /**
     * True only when a transcript line equals the given text exactly.
     */
    private static boolean shows(Host host, String line) {
        return host.transcript().contains(line);
    }

    @Test
    void inheritABusinessObjectIntoANewPage() {
        Host host = new Host();
        host.open("bos_devpn_inheritobj?bizAppId=app1");
        // app1 offers two business objects to inherit.
        assertEquals(2, host.active().getModel().getEntryRowCount("entryentity"));
        host.step("select:entryentity=0");
        host.step("click:next");
        host.step("click:ok");
        // OK before a group is chosen only shows this tip on the second wizard form.
        assertTrue(shows(host, "[bos_devpn_inheritbusobj2] tip: 请先选择功能分组。"));
        host.step("click:fungroup");
        // The reply hands back the group picker's choice, unit2.
        host.step("reply:{\"selectFunUnit\":{\"id\":\"unit2\",\"name\":\"账表\"}}");
        host.step("click:ok");
        // The inherited page's number ends in _inh; it must belong to app1 and be linked to unit2.
        DynamicObject page = Store.get().rows("bos_formmeta").stream()
                .filter(r -> r.getString("number").endsWith("_inh")).findFirst().orElseThrow();
        assertEquals("app1", page.getString("bizappid"));
        assertTrue(Store.get().rows("bos_devportal_unitrelform").stream()
                .anyMatch(r -> page.getPkValue().equals(r.get("form")) && "unit2".equals(r.get("bizunit"))));
    }

    @Test
    void theExtensionGuideListsAnotherAppsPagesAndNeedsARow() {
        Host host = new Host();
        host.open("bos_devpn_extguide?bizAppId=app1&pageType=0");
        // next with no row chosen only shows a tip.
        host.step("click:next");
        assertTrue(shows(host, "[bos_devpn_extguide] tip: 请选择一条数据。"));
        host.step("node:treeviewap=app3");
        // Clicking app3 lists that app's pages, with other_order first.
        assertEquals("other_order", host.active().getModel().getValue("number", 0));
        host.step("select:treeentryentity=0");
        host.step("click:next");
        // The chosen page f4 is passed on as the parent, with the current app app1 as the
        // extending app.
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[bos_devpn_extguide] showForm bos_devpn_extbusobj2 (Modal)")
                && l.contains("\"parentId\":\"f4\"") && l.contains("\"bizExtAppId\":\"app1\"")));
    }

    @Test
    void copyALayoutIntoANewPageOfTheSameGroup() {
        Host host = new Host();
        host.open("bos_devpn_copylayout?optype=copy&name=凭证&number=kdtest_voucher&app=app1&formid=f1&entityId=f1&modeltype=BillFormModel");
        host.step("click:ok");
        DynamicObject page = Store.get().rows("bos_formmeta").stream()
                .filter(r -> "kdtest_voucher_copy".equals(r.getString("number"))).findFirst().orElseThrow();
        assertEquals("凭证_复制", page.getString("name"));
        assertTrue(Store.get().rows("bos_devportal_unitrelform").stream()
                .anyMatch(r -> page.getPkValue().equals(r.get("form")) && "unit1".equals(r.get("bizunit"))));
    }
}
