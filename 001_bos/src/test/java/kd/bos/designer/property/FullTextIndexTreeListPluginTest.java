/*
 * Drives the full-text index list form through Host steps against the store loaded from
 * editors.json. It checks the messages the form shows, the list rows it lists and the monitor
 * values written under ft_monitor. Each test reloads the store and opens a new Host, so no monitor
 * entries carry over between tests.
 */
package kd.bos.designer.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.fulltext.MonitorValue;
import standin.Host;
import standin.Store;

/** The full-text index list: syncs or rebuilds the indexes after a confirm and shows each field's index state. */
class FullTextIndexTreeListPluginTest {
    private static final String FORM = "fulltextindextreelistplugin";
    private Host host;

    @BeforeEach
    void seed() throws Exception {
        Store.load(Path.of("../data/editors.json"));
        host = new Host();
        host.open(FORM);
    }

    @Test
    void syncDataOfTheSelectedIndexShowsItsFieldsAdded() {
        // Row 1 is picked so the sync covers only that index; the null check on pur_order below
        // shows the other entity got no monitor entry.
        host.step("pick:1");
        host.step("item:toolbarap/syncdata");
        host.step("confirm:Yes");
        assertTrue(host.transcript().contains("[" + FORM + "] message: 数据同步任务已启动，请刷新页面查看同步结果"));
        host.step("op:refresh");
        host.step("list:billlistap=ffieldname,fstatus");
        assertTrue(host.transcript().contains("[" + FORM + "] row 1 billlistap = ffieldname=number,name, fstatus=number,name新增索引完成 "));
        // only the selected index was synced
        assertNull(Store.get().findObject("ft_monitor", "pur_order"));
    }

    @Test
    void rebuildWithNothingSelectedCreatesAndSyncsEveryIndex() throws Exception {
        host.step("item:toolbarap/initorcreateindexes");
        host.step("confirm:Yes");
        assertTrue(host.transcript().contains("[" + FORM + "] message: 初始化任务已启动，请刷新页面查看同步结果"));
        // the rebuild runs on its own thread
        for (int i = 0; i < 100 && !"ADDED".equals(status("pur_order")); i++) Thread.sleep(20);
        assertEquals("ADDED", status("bd_material"));
        assertEquals("ADDED", status("pur_order"));
    }

    @SuppressWarnings("unchecked")
    private static String status(String entity) {
        List<MonitorValue> values = (List<MonitorValue>) Store.get().findObject("ft_monitor", entity);
        // Only the last monitor value of an entity counts as its current state; an entity with no
        // entry yields null, which fails the ADDED comparison.
        return values == null ? null : values.get(values.size() - 1).getStatus().name();
    }

    @Test
    void aSyncIsAskedForFirstAndNotAnsweredYesDoesNothing() {
        host.step("item:toolbarap/syncdata");
        assertTrue(host.transcript().contains("[" + FORM + "] confirm: 同步数据需要较长时间并影响现有搜索功能，确定需要进行同步数据吗？ [YesNo]"));
        // Answering No must leave ft_monitor without any objects, so no sync task was recorded.
        host.step("confirm:No");
        assertTrue(Store.get().objects("ft_monitor").isEmpty());
    }
}
