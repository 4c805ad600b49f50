/*
 * Tests the query list form. Choosing an app node filters the list to that app, and new opens the
 * query editor for it. Saving and closing the editor refreshes the list, and delete asks for
 * confirmation first. Before each test Store is loaded from query.json and the list is opened.
 */
package kd.bos.designer.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Store;

class QueryTreeListPluginTest {

    private final Host host = new Host();

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/query.json"));
        host.open("cts_querydynsourcelist");
    }

    @Test
    void listsTheQueriesOfTheChosenAppAndCreatesOneThere() {
        host.step("node:treeview=a1");
        // Only the one query of app a1 is listed, and the row line prints its number, app, model
        // type, name and id.
        assertTrue(host.transcript().contains("[cts_querydynsourcelist] rows billlistap = 1 of 1"));
        assertTrue(host.transcript().contains("[cts_querydynsourcelist] row 0 billlistap = number=kdtest_salquery, bizappid=a1, modeltype=QueryListModel, name=销售查询, id=q1"));
        host.step("op:new");
        assertEquals("cts_querydynsource", host.active().getFormId());
        // The new editor receives the chosen app as currentBizAppId.
        assertEquals("a1", host.active().getFormShowParameter().getCustomParam("currentBizAppId"));
        host.step("set:number=kdtest_q2");
        host.step("set:name=客户查询");
        host.step("set:mainentityname=sal_order");
        host.step("item:advcontoolbarselectfield/btnqueryfieldimport");
        host.step("reply:\"sal_order.billno\"");
        host.step("item:toolbarap/barsave");
        host.step("close");
        // the saved query is listed under its app; deleted, the app's list stays filtered
        assertTrue(host.transcript().contains("[cts_querydynsourcelist] rows billlistap = 2 of 2"));
        // Clicking the number link on row 1 opens the new query, passing its number as
        // queryEntityNumber.
        host.step("listlink:number@1");
        assertEquals("kdtest_q2", host.active().getFormShowParameter().getCustomParam("queryEntityNumber"));
        host.step("close");
        // Selects row 1, the query just saved, for deletion.
        host.step("pick:1");
        host.step("item:toolbarap/tbldel");
        host.step("confirm:Yes");
        // The positions pin the order of the output after the delete. The app-filtered count is
        // printed fourth from the end and an unlabelled count second from the end, both at 1 of 1,
        // so the list stays filtered to a1.
        assertEquals("[cts_querydynsourcelist] rows 1 of 1", host.transcript().get(host.transcript().size() - 2));
        assertEquals("[cts_querydynsourcelist] rows billlistap = 1 of 1", host.transcript().get(host.transcript().size() - 4));
        // The deleted query is also gone from bos_entityobject, not just from the list.
        assertTrue(Store.get().rows("bos_entityobject").stream().noneMatch(r -> "kdtest_q2".equals(r.getString("number"))));
    }

    @Test
    void okOnTheDeleteConfirmDeletesTheQuery() throws Exception {
        // Loads other data over the data from BeforeEach and reopens the list. q3 must survive the
        // delete, which shows that only the picked row is removed.
        Store.load(Path.of("../data/query-delete.json"));
        host.open("cts_querydynsourcelist");
        host.step("node:treeview=a1");
        host.step("pick:0");
        host.step("item:toolbarap/tbldel");
        // Cancel on the confirmation leaves q1 in place.
        host.step("confirm:Cancel");
        assertNotNull(Store.get().find("bos_formmeta", "q1"));
        host.step("item:toolbarap/tbldel");
        host.step("confirm:OK");
        assertNull(Store.get().find("bos_formmeta", "q1"));
        assertNotNull(Store.get().find("bos_formmeta", "q3"));
    }

    @Test
    void aNewQueryNeedsAnAppNode() {
        host.step("node:treeview=-1");
        // Node -1 is not an app node, so new throws KDBizException out of the step rather than
        // opening the editor.
        KDBizException e = assertThrows(KDBizException.class, () -> host.step("item:toolbarap/tblnew"));
        assertEquals("请先选择左树业务云下的应用节点。", e.getMessage());
    }
}
