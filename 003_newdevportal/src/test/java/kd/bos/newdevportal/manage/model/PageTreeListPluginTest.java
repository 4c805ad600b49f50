package kd.bos.newdevportal.manage.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** The registered page models: a tree of clouds and apps, the pages of the clicked node. */
class PageTreeListPluginTest {

    private static List<String> rows(Host host) {
        // Each listed page model is one transcript line with this prefix.
        return host.transcript().stream().filter(l -> l.startsWith("[pagetreelistplugin] row ")).collect(Collectors.toList());
    }

    @Test
    void listsThePageModelsOfTheNodeWithTypeClientUnitAndSourceAndAnAppTakesItsMasterFamily() throws Exception {
        Store.load(Path.of("../data/apps.json"));
        Host host = new Host();
        host.open("pagetreelistplugin");
        // the report form is no page model
        assertEquals(5, rows(host).size());
        assertTrue(rows(host).get(3).contains("name=移动凭证, type=移动单据, srcnum=kdtest_vouchermob, unit=凭证, app=总账, cloud=财务云"));
        assertTrue(rows(host).get(3).endsWith("client=移动"));

        // Clearing the transcript lets rows() count only the list of the next node.
        host.transcript().clear();
        host.step("node:treeview=app3");
        // the extension app lists its master's pages too; an extended page shows its master's number
        assertEquals(2, rows(host).size());
        // Row 1 is the extended page: its own number and its master's number (srcnum) differ.
        assertTrue(rows(host).get(1).contains("num=kdtest_po_ext, name=采购扩展单, type=单据, srcnum=kdtest_payable"));

        host.transcript().clear();
        host.step("node:treeview=cloud1");
        // cloud1 lists 4 of the 5 page models.
        assertEquals(4, rows(host).size());
        host.step("item:toolbarap/close");
        assertTrue(host.transcript().contains("[pagetreelistplugin] close"));
    }
}
