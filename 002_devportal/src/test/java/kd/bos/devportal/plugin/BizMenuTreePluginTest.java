/*
 * Opens the menu tree screen over devportal.json and checks what its confirm button returns or
 * refuses, depending on the tree node and the entry row chosen.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class BizMenuTreePluginTest {
    private Host host;

    @BeforeEach
    void open() throws Exception {
        Store.load(Path.of("../data/devportal.json"));
        host = new Host();
        host.open("bizmenutreeplugin");
    }

    /**
     * Counts the transcript lines that contain the given text.
     */
    private long count(String text) {
        return host.transcript().stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void returnsTheChosenAppAndItsFirstLevelMenu() {
        // With cloud node c1 chosen, row 0 of the entry is the app kdtest_sales, returned at
        // appnode level.
        host.step("node:menutreeview=c1_bizcldid");
        host.step("row:menuentryentity=0");
        host.step("click:confirm");
        assertEquals(1, count("returnData: {\"cloudnumber\":\"kdtest_cloud\",\"appname\":\"销售\",\"level\":\"appnode\""));

        // A fresh Host repeats the steps one level deeper: under app a1, row 0 is the first-level
        // menu 订单中心.
        host = new Host();
        host.open("bizmenutreeplugin");
        host.step("node:menutreeview=c1_bizcldid");
        host.step("node:menutreeview=a1_bizappid");
        host.step("row:menuentryentity=0");
        host.step("click:confirm");
        assertEquals(1, count("\"menuname\":\"订单中心\",\"level\":\"firmenunode\""));
    }

    @Test
    void refusesNoRowACloudRowAndAMenuBoundToAPage() {
        // With no row chosen, confirm asks for a row.
        host.step("click:confirm");
        assertEquals(1, count("tip: 请选择一行。"));
        // Row 0 with no tree node chosen is refused with the app-or-menu tip.
        host.step("row:menuentryentity=0");
        host.step("click:confirm");
        assertTrue(count("tip: 请选择应用或菜单节点。") >= 1);
        host.step("node:menutreeview=c1_bizcldid");
        host.step("node:menutreeview=a1_bizappid");
        host.step("node:menutreeview=m1_firmenunode");
        // the second-level menus in the app's order: 分析, then 订单列表 (bound to page f1)
        host.step("row:menuentryentity=1");
        host.step("click:confirm");
        // A second-level menu already bound to a page is refused with the unbind tip.
        assertTrue(count("tip: 请先解绑菜单绑定的页面后再发布轻分析菜单。") >= 1);
        assertEquals(0, count("returnData"));
    }
}
